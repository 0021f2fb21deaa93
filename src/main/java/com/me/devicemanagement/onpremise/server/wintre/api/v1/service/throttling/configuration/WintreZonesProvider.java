package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration;

import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.RequestRate;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Zone;

/**
 * Creates the zones of request rate and connection limits. The zone name becomes the nginx zone
 * name, so it is built from the type, the group id and the agent group, which keeps it unique in
 * the whole conf, for example "wz_req_pa_g3" or "wz_conn_ov_g1_ag2".
 */
public class WintreZonesProvider {

	/**
	 * Each shortName is part of every zone name, so changing one renames the zones in the
	 * generated conf.
	 */
	public enum TYPE {
		OVERALL_REQUEST_RATE("req_ov"),
		REQUEST_RATE_PER_AGENT("req_pa"),
		OVERALL_CONNECTION("conn_ov"),
		CONNECTION_PER_AGENT("conn_pa");

		private final String shortName;

		TYPE(String shortName) {
			this.shortName = shortName;
		}
	}

	/**
	 * The agent group is null for the group's own (not per agent group) limit.
	 */
	public Zone<RequestRate> newRequestRateZone(Group<?> group, AgentGroup agentGroup, TYPE type, RequestRate value) {
		return new Zone<>(zoneName(group, agentGroup, type), value);
	}

	public Zone<Positive<Integer>> newConnectionZone(Group<?> group, AgentGroup agentGroup, TYPE type, Positive<Integer> value) {
		return new Zone<>(zoneName(group, agentGroup, type), value);
	}

	private static String zoneName(Group<?> group, AgentGroup agentGroup, TYPE type) {
		final String agentGroupPart;
		// Null gives no suffix: OVERALL_REQUEST_RATE on group 3 gives "wz_req_ov_g3".
		if (agentGroup == null) {
			agentGroupPart = "";
		} else if (agentGroup.isOthers()) {
			// The others group gets a fixed suffix instead of its id, for example
			// "wz_conn_pa_g2_others".
			agentGroupPart = "_others";
		} else {
			agentGroupPart = "_ag" + agentGroup.getId();
		}
		// REQUEST_RATE_PER_AGENT with group id 3 and agent group id 2 gives "wz_req_pa_g3_ag2".
		return "wz_" + type.shortName + "_g" + group.getId() + agentGroupPart;
	}
}
