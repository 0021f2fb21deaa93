/*
 * Builds nginx variable names by prefixing "$" to a name. Each factory joins a fixed prefix, one
 * per kind of limit or forwarding, with the group's id. This keeps variables of different kinds
 * for the same group distinct: for a group whose getId gives 7, bandwidth yields "$bw_7" while
 * forwardAgent yields "$foragent_7". The two AgentGroup factories use getIdStr instead of getId,
 * and the others_ factories take a RequestGroup specifically.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.RequestGroup;

public class NgxVariable extends NgxString {
    public NgxVariable(String name) {
        // The "$" is added here, so callers pass the bare name and get a reference usable wherever
        // nginx expects a variable.
        super("$" + name);
    }

    public static NgxVariable bandwidth(ContainsId group) {
        return new NgxVariable("bw_" + group.getId());
    }

    public static NgxVariable forwardAgent(ContainsId group) {
        return new NgxVariable("foragent_" + group.getId());
    }

    public static NgxVariable reverseRequestRateAgent(ContainsId group) {
        return new NgxVariable("revreqagent_" + group.getId());
    }

    public static NgxVariable forwardOverall(ContainsId group) {
        return new NgxVariable("forov_" + group.getId());
    }

    public static NgxVariable reverseRequestRateOverall(ContainsId group) {
        return new NgxVariable("revreqov_" + group.getId());
    }

    public static NgxVariable reverseConnectionAgent(ContainsId group) {
        return new NgxVariable("revconagent_" + group.getId());
    }

    public static NgxVariable reverseConnectionOverall(ContainsId group) {
        return new NgxVariable("revconov_" + group.getId());
    }

    public static NgxVariable forwardConnectionAgent(ContainsId group) {
        return new NgxVariable("forconagent_" + group.getId());
    }

    public static NgxVariable forwardConnectionOverall(ContainsId group) {
        return new NgxVariable("forconov_" + group.getId());
    }

    /**
     * Uses the group's string id, so the name follows whatever getIdStr returns rather than getId.
     */
    public static NgxVariable forward(AgentGroup agentGroup) {
        return new NgxVariable("agentgroup_forward_" + agentGroup.getIdStr());
    }

    public static NgxVariable forwardEachAgent(AgentGroup agentGroup) {
        return new NgxVariable("agentgroup_forward_each_" + agentGroup.getIdStr());
    }

    /**
     * The others_ factories build names for the custom per-agent and overall limits of one request
     * group, split by connection and request rate.
     */
    public static NgxVariable others_conn_customPerAgent(RequestGroup requestGroup) {
        return new NgxVariable("others_conn_customPerAgent_" + requestGroup.getId());
    }

    public static NgxVariable others_conn_customOverall(RequestGroup requestGroup) {
        return new NgxVariable("others_conn_customOverall_" + requestGroup.getId());
    }

    public static NgxVariable others_req_customPerAgent(RequestGroup requestGroup) {
        return new NgxVariable("others_req_customPerAgent_" + requestGroup.getId());
    }

    public static NgxVariable others_req_customOverall(RequestGroup requestGroup) {
        return new NgxVariable("others_req_customOverall_" + requestGroup.getId());
    }
}
