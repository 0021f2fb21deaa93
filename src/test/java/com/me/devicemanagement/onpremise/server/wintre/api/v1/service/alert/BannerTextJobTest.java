/*
 * Shows the three banners with a chosen default conf, reads the shown messages for users 1 and 2,
 * and compares title and content with texts the test builds from I18N. withBanners writes the
 * conf, shows the banners, runs the checks and in finally hides only the banners it turned on and
 * restores the conf. User 1, read here as the administrator, gets texts carrying the best-practice
 * and settings links; user 2 gets the warning values filled in. Where no warning is recorded, and
 * for user 2's feature banner, the raw texts from home_page_messages.properties are expected.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.alert;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.WintreTestBase;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.BwThrottlingService;

import java.io.StringReader;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * WintreMsgHandler gives administrators (Common_Write) the text with the links and
 * technicians the plain text, as the host renders the shown banners.
 */
class BannerTextJobTest extends WintreTestBase {
	private static final String DEFAULT_CONF = "conf/DeviceManagementOnpremise/Wintre/wintre_default_conf.properties";
	/**
	 * Banner names; the index also selects the matching slot in withBanners' shown array.
	 */
	private static final String[] BANNERS = {"LOW_BANDWIDTH_ALERT", "WINTRE_FAILURE_ALERT", "WINTRE_FEATURE_ALERT"};
	private static final String SETTINGS_URL = "/webclient#/uems/admin/network-settings";

	/**
	 * Raw banner texts, keyed as name.title and name.content.
	 */
	private static Properties defaultTexts() throws Exception {
		final Properties table = new Properties();
		table.load(new StringReader(read("conf/home_page_messages.properties")));
		return table;
	}

	private static String defaultConfWith(String warnings) throws Exception {
		// Removes every line for the three keys, then appends minimumBandwidth=32 and the given
		// warnings, so each key appears once; for example
		// "warningMinimumBandwidth=7\nwarningType=CURRENT\n" gives a conf ending in
		// minimumBandwidth=32, warningMinimumBandwidth=7 and warningType=CURRENT.
		return read(DEFAULT_CONF).replaceAll("(?m)^(warningMinimumBandwidth|warningType|minimumBandwidth)=.*\\n", "") + "minimumBandwidth=32\n" + warnings;
	}

	/**
	 * Shown messages keyed by name; Collectors.toMap throws IllegalStateException if two shown
	 * messages share a name.
	 */
	private static Map<String, Map> shownFor(long userId) {
		final List<Map> messages = MessageProvider.getInstance().getShownMessages(userId);
		return messages.stream().collect(Collectors.toMap(message -> (String) message.get("name"), message -> message));
	}

	/**
	 * Builds the anchor the expected text must hold, opening in a new tab, with the localized link
	 * text.
	 */
	private static String link(String textKey, String url) {
		return "<a href=\"" + url + "\" target=\"_blank\">" + I18N.getMsg(textKey) + "</a>";
	}

	private static void assertText(Map message, String titleKey, String content) {
		assertEquals(I18N.getMsg(titleKey), message.get("title"));
		assertEquals(content, message.get("content"));
	}

	/**
	 * Shows the three banners with the given default conf text, runs the body, then puts the
	 * banners and the default conf back.
	 */
	private static void withBanners(String defaultConf, Runnable body) throws Exception {
		final MessageProvider messages = MessageProvider.getInstance();
		final String original = read(DEFAULT_CONF);
		// Records each banner's state before showing it, so finally hides only those this helper
		// turned on and leaves the rest as they were.
		final boolean[] shown = new boolean[BANNERS.length];
		try {
			// The conf is written before the banners are shown and restored in finally, so a
			// failed assertion does not leave the test conf in place.
			write(DEFAULT_CONF, defaultConf);
			for (int i = 0; i < BANNERS.length; i++) {
				shown[i] = messages.isMessageShown(BANNERS[i]);
				messages.showMessage(BANNERS[i]);
			}
			body.run();
		} finally {
			for (int i = 0; i < BANNERS.length; i++) {
				if (!shown[i]) {
					messages.hideMessage(BANNERS[i]);
				}
			}
			write(DEFAULT_CONF, original);
		}
	}

	@Test
	void adminTextHasTheLinksAndTechnicianTextTheValues() throws Exception {
		final Properties table = defaultTexts();
		// Warning 7 of type CURRENT: user 2's text must hold "7 Mbps" and the minimum "32 Mbps"
		// set by defaultConfWith.
		withBanners(defaultConfWith("warningMinimumBandwidth=7\nwarningType=CURRENT\n"), () -> {
			final String bestPractice = link("ems.homePageAlerts.best_practice_link", BwThrottlingService.getBestPracticeLink());
			final String settings = link("ems.homePageAlerts.settings_link", SETTINGS_URL);
			final String current = I18N.getMsg("ems.homePageAlerts.low_bandwidth_current");

			final Map<String, Map> admin = shownFor(1L);
			assertText(admin.get("LOW_BANDWIDTH_ALERT"), "ems.homePageAlerts.admin.low_bandwidth_title",
					I18N.getMsg("ems.homePageAlerts.admin.low_bandwidth_message", current, bestPractice, settings));
			assertText(admin.get("WINTRE_FAILURE_ALERT"), "ems.homePageAlerts.admin.throttler_failure_title",
					I18N.getMsg("ems.homePageAlerts.admin.throttler_failure_message"));
			assertText(admin.get("WINTRE_FEATURE_ALERT"), "ems.homePageAlerts.admin.new_feature_title",
					I18N.getMsg("ems.homePageAlerts.admin.new_feature_message", bestPractice, settings));

			final Map<String, Map> technician = shownFor(2L);
			assertText(technician.get("LOW_BANDWIDTH_ALERT"), "ems.homePageAlerts.tech.low_bandwidth_title",
					I18N.getMsg("ems.homePageAlerts.tech.low_bandwidth_message", current, "7 Mbps", "32 Mbps"));
			assertText(technician.get("WINTRE_FAILURE_ALERT"), "ems.homePageAlerts.tech.throttler_failure_title",
					I18N.getMsg("ems.homePageAlerts.tech.throttler_failure_message"));
			// The feature banner has no user 2 variant here; it keeps the raw table text.
			assertEquals(table.getProperty("WINTRE_FEATURE_ALERT.title"), technician.get("WINTRE_FEATURE_ALERT").get("title"));
			assertEquals(table.getProperty("WINTRE_FEATURE_ALERT.content"), technician.get("WINTRE_FEATURE_ALERT").get("content"));
		});
	}

	@Test
	void lowBandwidthTextFollowsTheRecordedWarning() throws Exception {
		final Properties table = defaultTexts();
		// SOME_DAY selects the any-day wording instead of the current one.
		withBanners(defaultConfWith("warningMinimumBandwidth=9\nwarningType=SOME_DAY\n"), () -> assertEquals(
				I18N.getMsg("ems.homePageAlerts.tech.low_bandwidth_message", I18N.getMsg("ems.homePageAlerts.low_bandwidth_any_day"), "9 Mbps", "32 Mbps"),
				shownFor(2L).get("LOW_BANDWIDTH_ALERT").get("content")));
		// With no warning values recorded, both users get the raw table text for the low-bandwidth
		// banner.
		withBanners(defaultConfWith(""), () -> {
			for (long userId : new long[] {1L, 2L}) {
				final Map low = shownFor(userId).get("LOW_BANDWIDTH_ALERT");
				assertEquals(table.getProperty("LOW_BANDWIDTH_ALERT.title"), low.get("title"));
				assertEquals(table.getProperty("LOW_BANDWIDTH_ALERT.content"), low.get("content"));
			}
		});
	}
}
