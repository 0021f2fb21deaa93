/*
 * Saves a known configuration through the API, lowers catchupAfterSeconds to 1, then changes
 * agents.direct.count in host_settings and calls modified(), polling the tracker table for rows
 * newer than the last LOG_ID. No change and a change of 20 must write no row; a jump to 1000 must
 * write one SUCCESS row and change the limit_conn lines in nginx.conf, and restoring the count
 * must apply again and bring those lines back. finally restores both properties whatever the
 * outcome.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule;

import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.WintreTestBase;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A change of the agent or distribution server counts beyond catchupThreshold re-applies
 * the throttling catchupAfterSeconds later; a smaller one does not.
 */
class ModificationJobTest extends WintreTestBase {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String DEFAULT_CONF = "conf/DeviceManagementOnpremise/Wintre/wintre_default_conf.properties";
	private static final String HOST_SETTINGS = "conf/host_settings.properties";

	/**
	 * Replaces the first "key=" line and returns the old value, trimmed; the assertion fails if
	 * the key is absent.
	 */
	private static String setProperty(String file, String key, String value) throws Exception {
		final Matcher old = Pattern.compile("(?m)^" + Pattern.quote(key) + "=(.*)$").matcher(read(file));
		assertTrue(old.find(), key);
		write(file, old.replaceFirst(key + "=" + value));
		return old.group(1).trim();
	}

	/**
	 * The limit_conn lines, joined, serve as a fingerprint of the applied limits.
	 */
	private static String connectionLimits() throws Exception {
		return read("nginx/conf/nginx.conf").lines().filter(line -> line.contains("limit_conn")).collect(Collectors.joining("\n"));
	}

	private static List<Row> trackerRows() throws Exception {
		final List<Row> rows = new ArrayList<>();
		WintreData.Tracker.consumeAllRows(rows::add);
		return rows;
	}

	/**
	 * The id of the last row consumed is the baseline; the tracker must hold at least one row, or
	 * get throws.
	 */
	private static long lastLogId(List<Row> rows) {
		return ((Number) rows.get(rows.size() - 1).get("LOG_ID")).longValue();
	}

	/**
	 * Calls modified() and returns the tracker rows written within the wait, stopping at the
	 * first ended one.
	 */
	private static List<Row> modifiedAndWait(long waitMillis) throws Exception {
		final long before = lastLogId(trackerRows());
		WintreInstances.AppServerInstance.modified();
		final long deadline = System.currentTimeMillis() + waitMillis;
		List<Row> rows;
		// The loop body runs at least once, sleeping 250 ms between reads, until the deadline
		// passes or a row has an APPLY_STATUS; an empty list means nothing was applied within the
		// wait.
		do {
			Thread.sleep(250);
			rows = trackerRows().stream().filter(row -> ((Number) row.get("LOG_ID")).longValue() > before).collect(Collectors.toList());
		} while (System.currentTimeMillis() < deadline && rows.stream().noneMatch(row -> row.get("APPLY_STATUS") != null));
		return rows;
	}

	@Test
	void countsChangedBeyondTheThresholdReapplyAfterCatchup() throws Exception {
		call("GET", "bandwidth-applied-status", null);
		final JsonNode latest = MAPPER.readTree(call("GET", "bandwidth-details?type=1", null).body()).get("bandwidthConfiguration");
		// Alternates between 60 and 70 so the save always differs from the stored value.
		final int allocation = latest.path("allocatedBandwidthForAllDays").asInt() == 60 ? 70 : 60;
		final HttpResponse<String> saved = call("PUT", "bandwidth-details", "{\"bandwidthConfiguration\":{\"configurationId\":" + latest.get("configurationId").asLong()
				+ ",\"isBandwidthControlEnabled\":true,\"outgoingBandwidth\":100,\"allocationType\":0,\"allocatedBandwidthForAllDays\":" + allocation + "},\"notification\":{\"isEnabled\":false}}");
		assertEquals(200, saved.statusCode(), saved.body());
		assertEquals(1, MAPPER.readTree(call("GET", "bandwidth-applied-status", null).body()).get("status").asInt());

		// One second of catchup lets the reapply land well inside the 15-second waits below.
		final String catchupAfter = setProperty(DEFAULT_CONF, "catchupAfterSeconds", "1");
		// 20 is the length of "agents.direct.count=", so the substring is the value alone.
		final String directAgents = read(HOST_SETTINGS).lines().filter(line -> line.startsWith("agents.direct.count=")).findFirst().orElseThrow().substring(20).trim();
		try {
			final String limitsBefore = connectionLimits();
			// With no count change, no row may appear.
			assertTrue(modifiedAndWait(3000).isEmpty());
			// An increase of 20 is expected to stay within catchupThreshold, so again no row.
			setProperty(HOST_SETTINGS, "agents.direct.count", String.valueOf(Integer.parseInt(directAgents) + 20));
			assertTrue(modifiedAndWait(3000).isEmpty());

			// 1000 is expected to exceed the threshold and trigger exactly one reapply.
			setProperty(HOST_SETTINGS, "agents.direct.count", "1000");
			final List<Row> reapplied = modifiedAndWait(15000);
			assertEquals(1, reapplied.size());
			assertEquals("SUCCESS", reapplied.get(0).get("APPLY_STATUS"));
			assertNotEquals(limitsBefore, connectionLimits());

			// Going back is again a large change, so it reapplies and the limits must match the
			// start.
			setProperty(HOST_SETTINGS, "agents.direct.count", directAgents);
			assertEquals("SUCCESS", modifiedAndWait(15000).get(0).get("APPLY_STATUS"));
			assertEquals(limitsBefore, connectionLimits());
		} finally {
			setProperty(HOST_SETTINGS, "agents.direct.count", directAgents);
			setProperty(DEFAULT_CONF, "catchupAfterSeconds", catchupAfter);
		}
	}
}
