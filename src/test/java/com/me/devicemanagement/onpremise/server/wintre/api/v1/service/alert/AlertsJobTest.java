/*
 * Drives the bandwidth-details API through the base's call() to save configurations, then checks
 * the low-bandwidth banner and counts entries in the mail and mobile push logs, so a notification
 * can be seen to go out once per low period. save sends back the latest configuration id and
 * requires status 1 from bandwidth-applied-status afterwards. Another test creates legacy marker
 * files and flips the default conf switch to see WintreAlerts.showOrHideAlerts show or hide the
 * banners and remove the legacy files, restoring everything in finally.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.alert;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.WintreTestBase;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The banners, and the low-bandwidth mail and mobile notification sent once per low
 * period.
 */
class AlertsJobTest extends WintreTestBase {
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Enabled with one email and one mobile id, so a notification should add one entry to each
	 * log.
	 */
	private static final String NOTIFICATION = "{\"isEnabled\":true,\"emailIds\":[\"admin@example.com\"],\"mobileNotificationIds\":[1]}";

	/**
	 * Counts lines starting with "----- " as one entry each; the tests compare counts before and
	 * after an action, since the logs keep entries from earlier runs.
	 */
	private static long entries(String log) throws Exception {
		return read(log).lines().filter(line -> line.startsWith("----- ")).count();
	}

	private static void saveAllDays(int outgoingBandwidth, int percentage) throws Exception {
		save(outgoingBandwidth, "\"allocationType\":0,\"allocatedBandwidthForAllDays\":" + percentage);
	}

	private static void save(int outgoingBandwidth, String allocation) throws Exception {
		call("GET", "bandwidth-applied-status", null);
		// The configurationId from the type=1 details is sent in the PUT, so the save updates the
		// latest stored configuration.
		final long latestId = MAPPER.readTree(call("GET", "bandwidth-details?type=1", null).body()).get("bandwidthConfiguration").get("configurationId").asLong();
		final HttpResponse<String> saved = call("PUT", "bandwidth-details", "{\"bandwidthConfiguration\":{\"configurationId\":" + latestId + ",\"isBandwidthControlEnabled\":true,\"outgoingBandwidth\":"
				+ outgoingBandwidth + "," + allocation + "},\"notification\":" + NOTIFICATION + "}");
		// The body is the failure message, so a rejected save shows its validation text.
		assertEquals(200, saved.statusCode(), saved.body());
		assertEquals(1, MAPPER.readTree(call("GET", "bandwidth-applied-status", null).body()).get("status").asInt());
	}

	@Test
	void lowBandwidthShowsTheBannerAndNotifiesOnce() throws Exception {
		final long mails = entries("logs/mail.log");
		final long pushes = entries("logs/mobile_push.log");
		// 50 percent of 11 Mbps is 5.5 Mbps, which this test expects to be low enough to raise the
		// banner and notify.
		saveAllDays(11, 50);
		assertTrue(MessageProvider.getInstance().isMessageShown("LOW_BANDWIDTH_ALERT"));
		assertEquals(mails + 1, entries("logs/mail.log"));
		assertEquals(pushes + 1, entries("logs/mobile_push.log"));
		assertTrue(read("logs/mail.log").contains("To: admin@example.com"));

		// Running the job again while still low keeps the banner but must not notify again: both
		// counts stay one above the start.
		WintreAlerts.showOrHideAlerts(WintreInstances.AppServerInstance.getEventLogger());
		assertTrue(MessageProvider.getInstance().isMessageShown("LOW_BANDWIDTH_ALERT"));
		assertEquals(mails + 1, entries("logs/mail.log"));
		assertEquals(pushes + 1, entries("logs/mobile_push.log"));

		// 100 percent of 100 Mbps clears the banner, and recovery sends no mail.
		saveAllDays(100, 100);
		assertFalse(MessageProvider.getInstance().isMessageShown("LOW_BANDWIDTH_ALERT"));
		assertEquals(mails + 1, entries("logs/mail.log"));
	}

	/**
	 * The lowest slot is a percentage of the outgoing bandwidth: 99 percent of two above the minimum
	 * is enough.
	 */
	@Test
	void specificDaysSlotsArePercentagesOfTheOutgoingBandwidth() throws Exception {
		// The minimum is read from the server's validation values rather than fixed in the test.
		final int minimum = MAPPER.readTree(call("GET", "bandwidth-details?type=1", null).body()).get("validationValues").get("minimumBandwidth").asInt();
		// Days 0 to 6 with one slot for the whole day; with a minimum of 32, for example, 99
		// percent of 34 Mbps is 33.66 Mbps, above 32.
		save(minimum + 2, "\"allocationType\":1,\"userProfiles\":[{\"profileName\":\"week\",\"days\":[0,1,2,3,4,5,6],\"timeSlots\":[{\"from\":\"00:00\",\"to\":\"23:59\",\"bandwidth\":99}]}]");
		assertFalse(MessageProvider.getInstance().isMessageShown("LOW_BANDWIDTH_ALERT"));
	}

	@Test
	void legacyLimitersAndTheDefaultConfSwitchDecideFirst() throws Exception {
		startServer();
		final MessageProvider messages = MessageProvider.getInstance();
		try {
			// An empty marker file is enough for the job to show the feature banner.
			write("conf/old_serverlimitation_exists", "");
			WintreAlerts.showOrHideAlerts(WintreInstances.AppServerInstance.getEventLogger());
			assertTrue(messages.isMessageShown("WINTRE_FEATURE_ALERT"));
			// Deleted before the next step, so that step is decided by the bandwidth files alone.
			Files.delete(HOME.resolve("conf/old_serverlimitation_exists"));

			// With both files present the job shows the banner and deletes the two files but keeps
			// the bandwidth directory.
			write("bandwidth/NginxBandwidth.jar", "");
			write("bandwidth/run.bat", "");
			WintreAlerts.showOrHideAlerts(WintreInstances.AppServerInstance.getEventLogger());
			assertTrue(messages.isMessageShown("WINTRE_FEATURE_ALERT"));
			assertFalse(Files.exists(HOME.resolve("bandwidth/NginxBandwidth.jar")));
			assertFalse(Files.exists(HOME.resolve("bandwidth/run.bat")));
			assertTrue(Files.isDirectory(HOME.resolve("bandwidth")));

			// With neither marker nor files left, the banner is hidden.
			WintreAlerts.showOrHideAlerts(WintreInstances.AppServerInstance.getEventLogger());
			assertFalse(messages.isMessageShown("WINTRE_FEATURE_ALERT"));

			// Both banners are shown by hand so the switch alone can be seen to hide them.
			messages.showMessage("WINTRE_FAILURE_ALERT");
			messages.showMessage("LOW_BANDWIDTH_ALERT");
			replaceInFile("conf/DeviceManagementOnpremise/Wintre/wintre_default_conf.properties", "isBandwidthSettingsEnabled=true", "isBandwidthSettingsEnabled=false");
			WintreAlerts.showOrHideAlerts(WintreInstances.AppServerInstance.getEventLogger());
			assertFalse(messages.isMessageShown("WINTRE_FAILURE_ALERT"));
			assertFalse(messages.isMessageShown("LOW_BANDWIDTH_ALERT"));
		} finally {
			// The directory is deleted after the files because deleteIfExists throws on a
			// non-empty directory; the job then runs once more so the banners match the restored
			// switch.
			Files.deleteIfExists(HOME.resolve("conf/old_serverlimitation_exists"));
			Files.deleteIfExists(HOME.resolve("bandwidth/NginxBandwidth.jar"));
			Files.deleteIfExists(HOME.resolve("bandwidth/run.bat"));
			Files.deleteIfExists(HOME.resolve("bandwidth"));
			replaceInFile("conf/DeviceManagementOnpremise/Wintre/wintre_default_conf.properties", "isBandwidthSettingsEnabled=false", "isBandwidthSettingsEnabled=true");
			WintreAlerts.showOrHideAlerts(WintreInstances.AppServerInstance.getEventLogger());
		}
	}
}
