/*
 * Collects the NginxMap objects produced while writing the nginx configuration. These cover
 * bandwidth maps per request group, maps that skip throttling, agent-to-group forwarding maps, and
 * connection and request-rate maps for others. The constructor hooks every StrictMap field so each
 * map put there is also added to allMaps. getSimilarMap then uses allMaps to reuse an equal map
 * already registered instead of a new duplicate.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import com.me.devicemanagement.framework.utility.anno.Nullable;
import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.map.NginxMap;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.RequestGroup;

import java.util.HashSet;
import java.util.Set;

class NgxConfMaps {
    public StrictMap<RequestGroup, NginxMap> bandwidthMaps = new StrictMap<>();

    public static class Skip {
        /**
         * None of the Skip maps, nor agentToGroupIdMap, are hooked into allMaps, so getSimilarMap
         * cannot match them unless they are added there directly.
         */
        @Nullable
        public NginxMap skipThrottlingPerAgentMap;

        @Nullable
        public NginxMap skipThrottlingOverallMap;

        @Nullable
        public NginxMap skipHeadMap;

        @Nullable
        public NginxMap groupIdSkipMap;
    }

    public Skip skip = new Skip();

    public static class Agent {
        @Nullable
        public NginxMap agentToGroupIdMap;

        @Nullable
        public StrictMap<AgentGroup, NginxMap> forward = new StrictMap<>();

        @Nullable
        public StrictMap<AgentGroup, NginxMap> forwardEachAgent = new StrictMap<>();
    }

    public Agent agent = new Agent();

    public static class Resource {
        public StrictMap<RequestGroup, NginxMap> othersAgent = new StrictMap<>();
        public StrictMap<RequestGroup, NginxMap> othersOverall = new StrictMap<>();
    }

    public Resource connection = new Resource();
    public Resource requestRate = new Resource();

    public Set<NginxMap> allMaps = new HashSet<>();

    /**
     * The hooks fire on each put, so they must be in place before any map is stored; that is why
     * they are registered in the constructor.
     */
    public NgxConfMaps() {
        bandwidthMaps.onPut(allMaps::add);
        agent.forwardEachAgent.onPut(allMaps::add);
        agent.forward.onPut(allMaps::add);
        connection.othersAgent.onPut(allMaps::add);
        connection.othersOverall.onPut(allMaps::add);
        requestRate.othersAgent.onPut(allMaps::add);
        requestRate.othersOverall.onPut(allMaps::add);
    }

    /**
     * Scans allMaps for a map equal to the argument by NginxMap.equals and returns it, or returns
     * the argument itself when none matches.
     */
    public NginxMap getSimilarMap(NginxMap requiredMap) {
        return allMaps.stream().filter(map -> map.equals(requiredMap)).findAny().orElse(requiredMap);
    }
}
