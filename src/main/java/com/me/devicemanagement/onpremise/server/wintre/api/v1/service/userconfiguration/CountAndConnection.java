package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration;

import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.number.Positive;

/**
 * A counted number of agents or distribution servers (-1 when the count could not be read) and
 * the connection limit worked out or forced for it.
 */
public class CountAndConnection {
    /**
     * -1 when the count could not be read. The connection limit is set either way.
     */
    public final int count;
    public final DontLimitable<Positive<Integer>> connection;

    public CountAndConnection(int count, DontLimitable<Positive<Integer>> connection) {
        this.count = count;
        this.connection = connection;
    }
}
