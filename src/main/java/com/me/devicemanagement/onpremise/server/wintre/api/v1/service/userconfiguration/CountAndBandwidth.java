package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration;

import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;

/**
 * The counts behind the distribution server group's share and the share itself. A count of -1
 * means it was not counted (noCount) or could not be read (error).
 */
public class CountAndBandwidth {
    /**
     * A count of -1 is a marker, not a number, so check for it before adding or dividing counts.
     */
    public final int directAgentCount;
    public final int dsCount;
    public final int dsAgentCount;
    /**
     * Not final: it stays null until bandwidth() is called. Both factories call it.
     */
    public DontLimitable<Percentage_0_100> bandwidth;

    public CountAndBandwidth(int directAgentCount, int dsCount, int dsAgentCount) {
        this.directAgentCount = directAgentCount;
        this.dsCount = dsCount;
        this.dsAgentCount = dsAgentCount;
    }

    /**
     * The share was decided without counting, by the fault bridge flags.
     */
    public static CountAndBandwidth noCount(DontLimitable<Percentage_0_100> bandwidth) {
        return new CountAndBandwidth(-1, -1, -1).bandwidth(bandwidth);
    }

    /**
     * A count could not be read, so the share is a fallback.
     */
    public static CountAndBandwidth error(DontLimitable<Percentage_0_100> bandwidth) {
        // Same fields as noCount; only the factory used at the call site tells the two cases
        // apart.
        return new CountAndBandwidth(-1, -1, -1).bandwidth(bandwidth);
    }

    /**
     * Sets the share and returns this, so it can end a return statement.
     */
    public CountAndBandwidth bandwidth(DontLimitable<Percentage_0_100> bandwidth) {
        this.bandwidth = bandwidth;
        return this;
    }
}
