/*
 * Walks the network-settings HTTP API through one stored configuration, with test methods ordered
 * so each builds on the state earlier ones left in the database, the copied conf files and
 * nginx.conf. It saves and applies a configuration, measures the rates nginx enforces, checks each
 * refusal code, and tests how reinitialize, the fault bridge flag, another product code, disabled
 * settings and a broken main XML change the throttler. Tests that edit a file restore it and
 * reinitialize in a finally block, so a failure does not leak into later tests.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller;

import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.WintreTestBase;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.alert.WintreAlerts;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.faultbridge.FaultBridgeFetcher;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WebserverStartedStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HTTP jobs of BwThrottlingController, in the order a user meets them, starting on an empty
 * database; the key-guarded jobs run what lies behind the key check directly.
 */
@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ApiJobsTest extends WintreTestBase {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final String NGINX_CONF = "nginx/conf/nginx.conf";
	private static final String HOST_SETTINGS = "conf/host_settings.properties";
	private static final String FAULT_BRIDGE = "conf/DeviceManagementOnpremise/Wintre/wintre_fault_bridge.properties";
	/**
	 * Message keys shown by hand in otherProductGetsNothing, so their hiding can be observed.
	 */
	private static final String[] BANNERS = {"LOW_BANDWIDTH_ALERT", "WINTRE_FAILURE_ALERT", "WINTRE_FEATURE_ALERT"};

	/**
	 * Static because JUnit makes a new instance per test method; set by
	 * savesAndAppliesConfiguration and read by the tests ordered after it.
	 */
	private static long savedId;

	/**
	 * The body is the assertion message, so a wrong status shows the server's error text.
	 */
	private static JsonNode ok(HttpResponse<String> response) throws Exception {
		assertEquals(200, response.statusCode(), response.body());
		return MAPPER.readTree(response.body());
	}

	/**
	 * Checks both the status and the errorCode field, and returns the body so callers can also
	 * check errorMessage.
	 */
	private static JsonNode error(HttpResponse<String> response, int status, String code) throws Exception {
		assertEquals(status, response.statusCode(), response.body());
		final JsonNode body = MAPPER.readTree(response.body());
		assertEquals(code, body.get("errorCode").asText());
		return body;
	}

	/**
	 * allocationType 0 with 50 for all days gives 50 percent of the outgoing value, so outgoing
	 * 100 shows a current bandwidth of 50; a null notification leaves the key out entirely.
	 */
	private static String save(long id, int outgoing, String notification) {
		return "{\"bandwidthConfiguration\":{\"configurationId\":" + id + ",\"isBandwidthControlEnabled\":true,\"outgoingBandwidth\":" + outgoing
				+ ",\"allocationType\":0,\"allocatedBandwidthForAllDays\":50}" + (notification == null ? "" : ",\"notification\":" + notification) + "}";
	}

	/**
	 * Keeps the start marker and drops the end marker; if either is missing, indexOf gives -1 and
	 * substring throws.
	 */
	private static String locationLimits() throws Exception {
		final String conf = read(NGINX_CONF);
		return conf.substring(conf.indexOf("#WINTRE_LOCATION_START_api"), conf.indexOf("#WINTRE_LOCATION_END_api"));
	}

	@Test
	@Order(1)
	void viewsDefaultsAndEditForm() throws Exception {
		final JsonNode view = ok(call("GET", "bandwidth-details?type=0", null));
		// With nothing saved, the view reports configuration id -1.
		assertEquals(-1, view.get("bandwidthConfiguration").get("configurationId").asLong());
		assertEquals(1048576, view.get("validationValues").get("maximumInputBandwidthLimit").asInt());
		assertFalse(view.get("notification").get("isEnabled").asBoolean());

		final JsonNode edit = ok(call("GET", "bandwidth-details?type=1", null));
		assertEquals(-1, edit.get("bandwidthConfiguration").get("configurationId").asLong());
		// The edit form (type 1) carries no current bandwidth.
		assertFalse(edit.has("currentBandwidth"));

		final JsonNode wrongType = error(call("GET", "bandwidth-details?type=7", null), 400, "BW_SETTINGS_1003");
		assertEquals("Invalid type.", wrongType.get("errorMessage").asText());
	}

	@Test
	@Order(2)
	void appliedStatusWithoutConfigurationIsRefused() throws Exception {
		// Before any save there is no configuration, so the applied status is refused.
		error(call("GET", "bandwidth-applied-status", null), 400, "BW_SETTINGS_1002");
	}

	@Test
	@Order(3)
	void savesAndAppliesConfiguration() throws Exception {
		// Id -1 asks for a new configuration; the returned id is kept for the later tests.
		final JsonNode saved = ok(call("PUT", "bandwidth-details", save(-1, 100, "{\"isEnabled\":false}")));
		savedId = saved.get("configurationId").asLong();
		assertTrue(savedId > -1);
		assertEquals(20, saved.get("maxTimeToSaveInSeconds").asInt());

		assertEquals(1, ok(call("GET", "bandwidth-applied-status", null)).get("status").asInt());
		// Applying wrote a limit_rate directive into the api location block of nginx.conf.
		assertTrue(locationLimits().contains("limit_rate "), locationLimits());

		final JsonNode view = ok(call("GET", "bandwidth-details?type=0", null));
		assertEquals(savedId, view.get("bandwidthConfiguration").get("configurationId").asLong());
		// 50 percent of 100 Mbps, by the integer formula percentage times outgoing divided by 100.
		assertEquals(50, view.get("currentBandwidth").get("bandwidth").asInt());
	}

	@Test
	@Order(4)
	void distributionServerGetsItsGroupRate() throws Exception {
		// Finds the map from agent group id to rate: group 1 is the default (direct agent) rate in
		// k and group 2 the rate for group id 1; times 1024 gives bytes per second, so "256k"
		// gives 262144.
		final Matcher rates = Pattern.compile("map \\$agent_group_id \\$bw_\\d+ \\{\\s*default\\s+(\\d+)k;\\s*-1\\s+0;\\s*1\\s+(\\d+)k;").matcher(read(NGINX_CONF));
		assertTrue(rates.find(), read(NGINX_CONF));
		final long directRate = Long.parseLong(rates.group(1)) * 1024;
		final long dsRate = Long.parseLong(rates.group(2)) * 1024;
		// Four seconds of data at the distribution server rate, so that read is still running when
		// its two-second window closes.
		write("nginx/html/large.bin", "x".repeat((int) (4 * dsRate)));
		// 301 is a distribution server of conf/host_settings.properties; a request without the header is a direct agent's.
		assertRate(dsRate, bytesInTwoSeconds("301"));
		assertRate(directRate, bytesInTwoSeconds(null));
	}

	/**
	 * Bytes of nginx/html/large.bin read in two seconds, sent with the agent id header when one is given.
	 */
	private static long bytesInTwoSeconds(String agentId) throws Exception {
		final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + NGINX_PORT + "/large.bin"));
		if (agentId != null) {
			request.header("X-Wintre-Agent-Id", agentId);
		}
		// The window starts before send, so connection time counts against the two seconds.
		final long endTime = System.currentTimeMillis() + 2000;
		long count = 0;
		try (InputStream body = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofInputStream()).body()) {
			final byte[] buffer = new byte[8192];
			// The first pass adds 0; the loop stops at end of file (-1) before adding it, or when
			// the window closes.
			for (int read = 0; read != -1 && System.currentTimeMillis() < endTime; read = body.read(buffer)) {
				count += read;
			}
		}
		return count;
	}

	private static void assertRate(long bytesPerSecond, long bytesInTwoSeconds) {
		// Accepts 1.5 to 3 times the rate: at 100000 B/s, between 150000 and 300000 bytes.
		assertTrue(bytesInTwoSeconds > 1.5 * bytesPerSecond && bytesInTwoSeconds < 3 * bytesPerSecond, bytesInTwoSeconds + " bytes in 2 s at " + bytesPerSecond + " B/s");
	}

	@Test
	@Order(4)
	void saveRefusesInvalidStaleAndUnchanged() throws Exception {
		// Outgoing 0 is outside the range 1 to 1048576 Mbps.
		final JsonNode zero = error(call("PUT", "bandwidth-details", save(savedId, 0, "{\"isEnabled\":false}")), 400, "BW_SETTINGS_1003");
		assertEquals("The outgoing bandwidth 0 Mbps is invalid. Enter a value from 1 to 1048576 Mbps.", zero.get("errorMessage").asText());
		final JsonNode noNotification = error(call("PUT", "bandwidth-details", save(savedId, 100, null)), 400, "BW_SETTINGS_1003");
		assertEquals("The notification settings are mandatory.", noNotification.get("errorMessage").asText());

		// Id -1 once a configuration exists is refused with BW_SETTINGS_1000; resending the saved
		// values with the saved id is refused with BW_SETTINGS_1014.
		error(call("PUT", "bandwidth-details", save(-1, 200, "{\"isEnabled\":false}")), 400, "BW_SETTINGS_1000");
		error(call("PUT", "bandwidth-details", save(savedId, 100, "{\"isEnabled\":false}")), 400, "BW_SETTINGS_1014");
	}

	@Test
	@Order(5)
	void reinitializeRebuildsThrottlerWithSavedLimits() throws Exception {
		// Taken before reinitialize so the rebuilt block can be compared with it.
		final String savedLimits = locationLimits();
		final WebserverStartedStatus status = WintreInstances.AppServerInstance.reinitialize();
		assertTrue(status.isThrottlingApplied, status.toString());
		// The rebuilt throttler starts unlimited; the stored configuration is applied again on the scheduler thread.
		final long deadline = System.currentTimeMillis() + 20_000;
		// Polls every 200 ms for up to 20 seconds and stops as soon as the saved block is back.
		while (System.currentTimeMillis() < deadline && read(NGINX_CONF).contains(savedLimits) == false) {
			Thread.sleep(200);
		}
		// If the deadline passed, this fails and shows both blocks.
		assertEquals(savedLimits, locationLimits());
		assertTrue(savedLimits.contains("limit_rate ") && savedLimits.contains("limit_conn "), savedLimits);
		assertEquals(200, nginxGet());
		assertEquals(1, ok(call("GET", "bandwidth-applied-status", null)).get("status").asInt());
	}

	@Test
	@Order(6)
	void togglesOff() throws Exception {
		final JsonNode saved = ok(call("PUT", "toggle-bandwidth", "{\"enable\":false}"));
		// A toggle stores a new configuration with a larger id.
		assertTrue(saved.get("configurationId").asLong() > savedId);
		assertFalse(ok(call("GET", "bandwidth-details?type=0", null)).get("bandwidthConfiguration").get("isBandwidthControlEnabled").asBoolean());

		// Toggling to the state already stored is refused.
		error(call("PUT", "toggle-bandwidth", "{\"enable\":false}"), 400, "BW_SETTINGS_1012");
	}

	@Test
	@Order(7)
	void autoDetectIsNotAllowed() throws Exception {
		error(call("GET", "auto-detect-bandwidth", null), 400, "BW_SETTINGS_1017");
	}

	@Test
	@Order(8)
	void calculatesBandwidthAndConnections() throws Exception {
		final String input = "{\"totalDirectAgent\":500,\"totalDistributionServer\":2,\"totalAgentsUnderDistributionServer\":100}";
		final JsonNode simple = ok(call("POST", "calculate-bandwidth-connection?type=SIMPLE", input));
		assertTrue(simple.get("recommendedBandwidthInMbps").asInt() > 0);
		assertFalse(simple.has("directAgentConnectionCount"));

		final JsonNode detailed = ok(call("POST", "calculate-bandwidth-connection?type=DETAILED", input));
		assertEquals(simple.get("recommendedBandwidthInMbps"), detailed.get("recommendedBandwidthInMbps"));
		assertTrue(detailed.has("directAgentConnectionCount") && detailed.has("distributionServerConnectionCount"));
		// A negative distribution server percent counts as 0, so the direct agent percent alone
		// must then be 100.
		assertEquals(100, detailed.get("totalDirectAgentBandwidthPercent").asInt() + Math.max(0, detailed.get("totalDistributionServerBandwidthPercent").asInt()));

		// Without the type parameter the calculation is refused.
		error(call("POST", "calculate-bandwidth-connection", input), 400, "BW_SETTINGS_1003");
	}

	@Test
	@Order(9)
	void keyGuardedEndpointsRefuseKeys() throws Exception {
		// Runs once with a key and once with none; both are refused.
		for (String key : new String[] {"?key=anything", ""}) {
			error(call("GET", "reinitialize-wintre" + key, null), 403, "BW_SETTINGS_1007");
			error(call("GET", "reload-faultbridge" + key, null), 400, "BW_SETTINGS_1006");
			error(call("GET", "create-debug-logs" + key, null), 400, "BW_SETTINGS_1016");
		}
	}

	@Test
	@Order(10)
	void reloadsFaultBridgeFlags() throws Exception {
		// With no fault bridge file the flag is absent.
		assertEquals(Optional.empty(), FaultBridgeFetcher.get().noTraceForWintre);
		try {
			write(FAULT_BRIDGE, "noTraceForWintre=true\n");
			FaultBridgeFetcher.reload();
			assertEquals(Optional.of(true), FaultBridgeFetcher.get().noTraceForWintre);
			assertTrue(WintreInstances.AppServerInstance.reinitialize().isStarted);
			assertFalse(WintreInstances.AppServerInstance.hasInstance());
			// With the flag set, reinitialize starts without a throttler instance and nginx.conf
			// keeps no limit directives.
			assertFalse(locationLimits().contains("limit_"), locationLimits());
			assertEquals(200, nginxGet());
		} finally {
			// Deleting the file and reloading clears the flag, and reinitialize restores the
			// throttler for the later tests.
			Files.deleteIfExists(HOME.resolve(FAULT_BRIDGE));
			FaultBridgeFetcher.reload();
			WintreInstances.AppServerInstance.reinitialize();
		}
		assertTrue(locationLimits().contains("limit_req zone="), locationLimits());
	}

	@Test
	@Order(11)
	void dumpsTrackerRows() throws Exception {
		final List<Row> rows = new ArrayList<>();
		WintreData.Tracker.consumeAllRows(rows::add);
		assertFalse(rows.isEmpty());
		// Checks only the first row, which exists by the assertion above.
		assertEquals(rows.get(0).getColumns().size(), rows.get(0).getValues().size());
	}

	@Test
	@Order(12)
	void otherProductGetsNothing() throws Exception {
		try {
			replaceInFile(HOST_SETTINGS, "productcode=DCEE", "productcode=XYZ");
			final String[][] endpoints = {{"GET", "bandwidth-details?type=0"}, {"PUT", "bandwidth-details"}, {"GET", "bandwidth-applied-status"},
					{"PUT", "toggle-bandwidth"}, {"GET", "auto-detect-bandwidth"}, {"POST", "calculate-bandwidth-connection?type=SIMPLE"},
					{"GET", "reinitialize-wintre"}, {"GET", "reload-faultbridge"}, {"GET", "create-debug-logs"}};
			for (String[] endpoint : endpoints) {
				// "{}" is sent as body for every method, GET included, since call attaches any
				// non-null body.
				assertEquals(403, call(endpoint[0], endpoint[1], "{}").statusCode(), endpoint[1]);
			}

			for (String banner : BANNERS) {
				MessageProvider.getInstance().showMessage(banner);
			}
			// initialize is refused for another product and hides the banners shown above.
			assertFalse(WintreInstances.AppServerInstance.initialize().isStarted);
			for (String banner : BANNERS) {
				assertFalse(MessageProvider.getInstance().isMessageShown(banner), banner);
			}
		} finally {
			replaceInFile(HOST_SETTINGS, "productcode=XYZ", "productcode=DCEE");
			// Refused initialize() keeps the running throttler and only hides the banners.
			WintreAlerts.showOrHideAlerts(WintreInstances.AppServerInstance.getEventLogger());
		}
		// The refused initialize did not remove the running throttler.
		assertTrue(WintreInstances.AppServerInstance.hasInstance());
	}
	@Test
	@Order(13)
	void refusesWhileDisabledOrNotInitialized() throws Exception {
		final String defaultConf = "conf/DeviceManagementOnpremise/Wintre/wintre_default_conf.properties";
		final String mainXml = "conf/DeviceManagementOnpremise/Wintre/wintre_main_configuration.xml";
		final String xml = read(mainXml);
		try {
			// Bandwidth settings switched off give BW_SETTINGS_1008.
			replaceInFile(defaultConf, "isBandwidthSettingsEnabled=true", "isBandwidthSettingsEnabled=false");
			error(call("GET", "bandwidth-details?type=0", null), 400, "BW_SETTINGS_1008");
			replaceInFile(defaultConf, "isBandwidthSettingsEnabled=false", "isBandwidthSettingsEnabled=true");

			// With limiting OFF in the main XML, reinitialize still reports throttling applied,
			// yet the details job refuses with BW_SETTINGS_1009.
			write(mainXml, xml.replace("bandwidth_limiting=\"ON\"", "bandwidth_limiting=\"OFF\""));
			assertTrue(WintreInstances.AppServerInstance.reinitialize().isThrottlingApplied);
			error(call("GET", "bandwidth-details?type=0", null), 400, "BW_SETTINGS_1009");

			// Dropping the closing bracket of the markers tag breaks the XML, so reinitialize
			// applies nothing and toggling is refused.
			write(mainXml, xml.replace("<markers>", "<markers"));
			assertFalse(WintreInstances.AppServerInstance.reinitialize().isThrottlingApplied);
			error(call("PUT", "toggle-bandwidth", "{\"enable\":true}"), 400, "BW_SETTINGS_1010");
		} finally {
			// Does nothing if the flag is already true, so it is safe to run after either path.
			replaceInFile(defaultConf, "isBandwidthSettingsEnabled=false", "isBandwidthSettingsEnabled=true");
			write(mainXml, xml);
			WintreInstances.AppServerInstance.reinitialize();
		}
		// After restoring both files, the throttler is back and nginx serves again.
		assertTrue(WintreInstances.AppServerInstance.hasInstance());
		assertEquals(200, nginxGet());
	}
}
