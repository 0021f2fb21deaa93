// Stand-in for the app server's agent inventory: agent and distribution server (DS) counts and DS ids, read from
// conf/host_settings.properties (agents.direct.count, agents.through.ds.count, ds.ids) on every call.
package com.adventnet.sym.server.wintre;

import com.me.devicemanagement.framework.server.util.HostSettings;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.WintreRequiredValues;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class DCWintreRequiredValues extends WintreRequiredValues {

    /**
     * Agents that contact the server directly plus agents behind a DS.
     */
    @Override
    public int getAllAgentCount() throws Exception {
        return getDirectCommunicationCount() + getAgentCommunicationCountThroughDS();
    }

    @Override
    protected int getDSCount() throws Exception {
        return getDistributionServerIds().size();
    }

    @Override
    protected int getDirectCommunicationCount() throws Exception {
        return Integer.parseInt(HostSettings.get("agents.direct.count").trim());
    }

    @Override
    protected int getAgentCommunicationCountThroughDS() throws Exception {
        return Integer.parseInt(HostSettings.get("agents.through.ds.count").trim());
    }

    /**
     * The comma-separated resource ids of ds.ids; empty when there is no DS.
     */
    @Override
    protected Set<Long> getDistributionServerIds() throws Exception {
        return Arrays.stream(HostSettings.get("ds.ids").split(",")).map(String::trim).filter(id -> !id.isEmpty())
                .map(Long::valueOf).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
