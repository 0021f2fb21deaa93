/*
 * Builds a small nginx.conf, module XML and main XML under ngx/ and runs a Wintre over them. It
 * checks the exact lines written between the header and location markers at five points: after the
 * start, after a default-profile apply at 10 Mbps, after applying "plain", after a repeated apply,
 * and without a skip condition. NginxCheckedWebserver runs "nginx -t" on each written file. The
 * steps share the same files, so each one reads what the previous step wrote. The helpers read the
 * conf back as normalized lines.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.WintreTestBase;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.Wintre;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.apply.ApplicableProfiles;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Bandwidth;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The text the throttler writes between the markers, each version checked by "nginx -t". Major
 * group agent: 200 connections (20 per agent), 12000 requests a minute (600 per agent); agent
 * group ds (loaded: 301): 25 percent, 40 connections (4), 3000 requests (300); agent group
 * fixed (static: 302): no limits. The profile "plain" has no agent group limits.
 */
public class NgxConfModifierTest extends WintreTestBase {

	/**
	 * Named in the main XML's variable element: its ids method supplies dsIds, and the ds group
	 * loads from it. Agent 301 therefore maps to group 1, while fixed's literal 302 maps to group
	 * 2.
	 */
	public static class LoadedAgents {
		public Set<String> ids() {
			return Set.of("301");
		}
	}

	@Test
	public void writesMapsZonesAndLimitsBetweenTheMarkers() throws Exception {
		write("ngx/nginx.conf", "events {\n}\nhttp {\n\tclient_body_temp_path t;\n\tproxy_temp_path t;\n\tfastcgi_temp_path t;\n\tuwsgi_temp_path t;\n\tscgi_temp_path t;\n"
				+ "\t#H_START\n\t#H_END\n\tserver {\n\t\tlisten 127.0.0.1:" + NGINX_PORT + ";\n\t\tlocation / {\n\t\t\t#L_START_api\n\t\t\t#L_END_api\n\t\t}\n\t}\n}\n");
		write("ngx/module.xml", "<wintre><groups><major_group name='agent'><minor_group name='all'><request name='api'/></minor_group></major_group></groups>"
				+ "<minor_profile><profile name='normal' major_group='agent' default='true'><minor_group name='all'/></profile></minor_profile></wintre>");
		// The first %s takes the ds connection limit and the second the ds request limit. The
		// plain profile passes empty strings, which leaves only the major group's limits.
		final String limits = "<connection max='200' max_per_agent='20'>%s</connection><request_per_minute max='12000' max_per_agent='600'>%s</request_per_minute>";
		write("ngx/main.xml", "<wintre_configuration><webserver_files><file>ngx/nginx.conf</file></webserver_files>"
				+ "<throttling_files><file>ngx/module.xml</file></throttling_files>"
				+ "<constants><switch bandwidth_limiting='ON' request_rate_limiting='ON'/><usable_bandwidth percentage='80'/><locations backup_folder_path='ngx/backup'/></constants>"
				+ "<markers><header start='#H_START' end='#H_END'/><location start='#L_START_' end='#L_END_'/></markers>"
				+ "<skip_throttling><condition>$http_x_skip</condition><equal>true</equal></skip_throttling>"
				+ "<variable><class name='" + LoadedAgents.class.getName() + "'><method name='ids' variable='dsIds'/></class></variable>"
				+ "<agent_groups><group name='ds' load_from='dsIds'/><group name='fixed'><id>302</id></group></agent_groups>"
				+ "<resource_sharing><major_profile name='normal' default='true'><major_group name='agent'><bandwidth percentage='100'><group name='ds' percentage='25'/></bandwidth>"
				+ String.format(limits, "<group name='ds' max='40' max_per_agent='4'/>", "<group name='ds' max='3000' max_per_agent='300'/>")
				+ "</major_group></major_profile><major_profile name='plain'><major_group name='agent'><bandwidth percentage='100'/>" + String.format(limits, "", "")
				+ "</major_group></major_profile></resource_sharing>"
				+ "<profile_bargainer>com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreProfileBargainer</profile_bargainer></wintre_configuration>");
		// The main XML path is resolved by FileX, and the conf check is the nginx -t override
		// below.
		final Wintre wintre = new Wintre(new LoggerX("WintreLogger"), new FileX("ngx/main.xml"), new NginxCheckedWebserver());
		final Bandwidth tenMbps = new Bandwidth(10, Bandwidth.UNIT.MBPS);

		// The start applies with bandwidth limiting off.
		assertTrue(wintre.initializeAndRestart().isThrottlingApplied);
		// The start gives no bandwidth, so only request limits are written. The next assertion
		// confirms there are no limit_conn or $bw_ lines.
		List<String> header = between("#H_START", "#H_END");
		// "'' -1;" sends skipped requests to group -1. The zone names carry the rates: 12000r/m
		// overall, 3000r/m for ds overall and 300r/m for each ds agent.
		assertTrue(header.containsAll(List.of("map $request_method $skip_head_var {", "map $http_x_skip $skip_throttling_overall {", "true '';",
				"map $skip_throttling_overall $skip_throttling_per_agent {", "map $http_x_wintre_agent_id $agent_group_id_temp {", "301 1;", "302 2;",
				"map $skip_throttling_overall $agent_group_id {", "'' -1;",
				"limit_req_zone $skip_throttling_overall zone=wz_req_ov_g1:10m rate=12000r/m;",
				"limit_req_zone $agentgroup_forward_1 zone=wz_req_ov_g1_ag1:10m rate=3000r/m;",
				"limit_req_zone $agentgroup_forward_each_1 zone=wz_req_pa_g1_ag1:10m rate=300r/m;")), header.toString());
		assertFalse(header.stream().anyMatch(line -> line.startsWith("limit_conn") || line.contains("$bw_")), header.toString());
		// Order in the location: overall, then per agent, for the major group first and then for
		// ds.
		assertEquals(List.of("limit_req zone=wz_req_ov_g1;", "limit_req zone=wz_req_pa_g1;", "limit_req zone=wz_req_ov_g1_ag1;", "limit_req zone=wz_req_pa_g1_ag1;"),
				between("#L_START_api", "#L_END_api"));

		// 80 percent of 10 Mbps in kilobytes a second: ds 25 percent over 40 connections, the others
		// 75 percent over 200.
		assertTrue(wintre.apply(ApplicableProfiles.getDefault(wintre.getConfiguration()), tenMbps, true, null).isThrottlingApplied);
		assertTrue(between("#H_START", "#H_END").containsAll(List.of("map $agent_group_id $bw_3 {", "default 3k;", "-1 0;", "1 6k;",
				"limit_conn_zone $skip_throttling_overall zone=wz_conn_ov_g1:10m;",
				"limit_conn_zone $agentgroup_forward_each_1 zone=wz_conn_pa_g1_ag1:10m;")));
		assertEquals(List.of("limit_rate $bw_3;", "limit_conn wz_conn_ov_g1 200;", "limit_conn wz_conn_pa_g1 20;", "limit_conn wz_conn_ov_g1_ag1 40;",
				"limit_conn wz_conn_pa_g1_ag1 4;", "limit_req zone=wz_req_ov_g1;", "limit_req zone=wz_req_pa_g1;", "limit_req zone=wz_req_ov_g1_ag1;",
				"limit_req zone=wz_req_pa_g1_ag1;"), between("#L_START_api", "#L_END_api"));

		// The others zone alone limits the rate directly: 100 percent over 200 connections.
		assertTrue(wintre.apply(new ApplicableProfiles(wintre.getConfiguration().getMajorProfile("plain"), Map.of()), tenMbps, true, null).isThrottlingApplied);
		assertEquals(List.of("limit_rate 5k;", "limit_conn wz_conn_ov_g1 200;", "limit_conn wz_conn_pa_g1 20;", "limit_req zone=wz_req_ov_g1;",
				"limit_req zone=wz_req_pa_g1;"), between("#L_START_api", "#L_END_api"));
		// No $bw_ map or ag1 zone survives from the previous apply, so the old text was replaced,
		// not added to.
		assertFalse(between("#H_START", "#H_END").stream().anyMatch(line -> line.contains("$bw_") || line.contains("_ag1")));

		// A rewrite replaces the text between the markers (the maps come in no fixed order).
		wintre.apply(ApplicableProfiles.getDefault(wintre.getConfiguration()), tenMbps, true, null);
		final List<String> once = sortedLines();
		assertTrue(wintre.apply(ApplicableProfiles.getDefault(wintre.getConfiguration()), tenMbps, true, null).isThrottlingApplied);
		assertEquals(once, sortedLines());
		// Each marker appears exactly once and in its original order after several rewrites.
		assertEquals(List.of("#H_START", "#H_END", "#L_START_api", "#L_END_api"), Arrays.stream(read("ngx/nginx.conf").split("\n"))
				.map(String::trim).filter(line -> line.matches("#[HL]_.*")).collect(Collectors.toList()));

		// Without a skip condition the group id still comes from the agent map.
		replaceInFile("ngx/main.xml", "<skip_throttling><condition>$http_x_skip</condition><equal>true</equal></skip_throttling>", "");
		assertTrue(new Wintre(new LoggerX("WintreLogger"), new FileX("ngx/main.xml"), new NginxCheckedWebserver()).initializeAndRestart().isThrottlingApplied);
		assertTrue(between("#H_START", "#H_END").containsAll(List.of("map overall $skip_throttling_overall {", "map $skip_throttling_overall $agent_group_id {",
				"default $agent_group_id_temp;")), between("#H_START", "#H_END").toString());
	}

	/**
	 * The lines between two marker lines, trimmed, blanks made one space.
	 */
	private static List<String> between(String start, String end) throws Exception {
		// Lines are trimmed and runs of whitespace collapsed, so the expected strings ignore
		// indentation and tabs.
		final List<String> lines = Arrays.stream(read("ngx/nginx.conf").split("\n")).map(line -> line.trim().replaceAll("\\s+", " ")).collect(Collectors.toList());
		// Uses the first line equal to each marker, so a marker must sit alone on its line. Blank
		// lines are dropped.
		return lines.subList(lines.indexOf(start) + 1, lines.indexOf(end)).stream().filter(line -> !line.isEmpty()).collect(Collectors.toList());
	}

	private static List<String> sortedLines() throws Exception {
		// Every line of the file sorted, for order-insensitive comparison of whole rewrites.
		return Arrays.stream(read("ngx/nginx.conf").split("\n")).sorted().collect(Collectors.toList());
	}

	/**
	 * A running nginx whose conf check is "nginx -t" on the written file.
	 */
	private static class NginxCheckedWebserver extends RunningWebserver {
		@Override
		public boolean isNginxConfValid() throws Exception {
			// Quiet "nginx -t" with prefix ngx/ on the file the throttler wrote; exit code 0
			// counts as valid. inheritIO shows nginx's output in the test log.
			return new ProcessBuilder("/usr/sbin/nginx", "-t", "-q", "-p", HOME.resolve("ngx") + "/", "-c", "nginx.conf", "-e", "error.log").inheritIO().start().waitFor() == 0;
		}
	}
}
