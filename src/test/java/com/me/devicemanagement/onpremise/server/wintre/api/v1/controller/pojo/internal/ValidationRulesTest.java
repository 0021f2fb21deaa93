/*
 * Builds a save request that passes validation, applies one change to it through a consumer, runs
 * validate() and compares the outcome as a single string, either "VALID" or the response's
 * localized text. check fills the baseline request, configuration, notification and profiles
 * narrow a change to one part of it, and profile turns compact slot strings into slot objects.
 * Further tests check that slot time text converts back to the same minute under parallel calls,
 * and that validation values report a change only when a value differs. The first-save rule
 * depends on whether WintreData already holds a stored configuration.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.WintreTestBase;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.CompleteDetailToSave;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AllocationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.Day;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.MinBandwidthWarningType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The checks of a save request as the service runs them, on an enabled 50 Mbps request at 40
 * percent for all days, changed one rule at a time. The input limit is the default conf's 1048576.
 */
public class ValidationRulesTest extends WintreTestBase {

	/**
	 * Two days shared by the profile cases; Tuesday is also given to the second profile in the
	 * case where a day belongs to two profiles.
	 */
	private static final Set<Day> WEEKDAYS = Set.of(Day.MONDAY, Day.TUESDAY);

	/**
	 * The change runs after the baseline, so it can override or null any field; reducing the
	 * response to "VALID" or its text lets every assertion compare one string, including the exact
	 * message.
	 */
	private static String check(Consumer<CompleteDetailToSave> change) {
		final CompleteDetailToSave request = new CompleteDetailToSave();
		request.bandwidthConfiguration = new BwConfiguration();
		request.bandwidthConfiguration.isBandwidthControlEnabled = true;
		request.bandwidthConfiguration.outgoingBandwidth = 50;
		request.bandwidthConfiguration.allocationType = AllocationType.ALL_DAYS;
		request.bandwidthConfiguration.allocatedBandwidthForAllDays = 40;
		// Disabled with no recipients, so the notification rules pass unless a change enables it
		// or adds recipients.
		request.notification = BwNotification.disabled();
		change.accept(request);
		final ValidationResponse response = request.validate();
		return response.isValid ? "VALID" : response.getI18NText();
	}

	private static String configuration(Consumer<BwConfiguration> change) {
		return check(r -> change.accept(r.bandwidthConfiguration));
	}

	private static String notification(Consumer<BwNotification> change) {
		return check(r -> change.accept(r.notification));
	}

	/**
	 * Switches to specific days so the profile rules are checked; the LinkedHashSet keeps the
	 * argument order, and with no arguments the set is empty, which gives "Add at least one
	 * profile."
	 */
	private static String profiles(BwUserProfile... profiles) {
		return configuration(c -> {
			c.allocationType = AllocationType.SPECIFIC_DAYS;
			c.userProfiles = new LinkedHashSet<>(List.of(profiles));
		});
	}

	/**
	 * Slot text is cut at fixed positions, "HH:mm-HH:mm@percent": "09:00-10:00@50" gives from
	 * "09:00" (characters 0 to 4), to "10:00" (6 to 10) and bandwidth 50 (from 12 on); shorter
	 * text throws StringIndexOutOfBoundsException.
	 */
	private static BwUserProfile profile(String name, Set<Day> days, String... slots) {
		final BwUserProfile profile = new BwUserProfile();
		profile.profileName = name;
		profile.days = days;
		profile.timeSlots = new LinkedHashSet<>();
		for (String text : slots) { // HH:mm-HH:mm@percent
			final BwUserProfileSlot slot = new BwUserProfileSlot(-1, -1);
			slot.from = text.substring(0, 5);
			slot.to = text.substring(6, 11);
			slot.bandwidth = Integer.parseInt(text.substring(12));
			profile.timeSlots.add(slot);
		}
		return profile;
	}

	@Test
	public void configurationRules() throws Exception {
		// The upper bound is inclusive: 1048576 itself passes.
		assertEquals("VALID", configuration(c -> c.outgoingBandwidth = 1048576));
		// The expected text is the configuration message even though notification is null as well,
		// so that check is reported before the notification check.
		assertEquals("The bandwidth configuration is mandatory.", check(r -> {
			r.bandwidthConfiguration = null;
			r.notification = null;
		}));
		assertEquals("Invalid configuration id -2.", configuration(c -> c.configurationId = -2L));
		// Both bounds are tested just outside the range 1 to 1048576.
		assertEquals("The outgoing bandwidth 0 Mbps is invalid. Enter a value from 1 to 1048576 Mbps.", configuration(c -> c.outgoingBandwidth = 0));
		assertEquals("The outgoing bandwidth 1048577 Mbps is invalid. Enter a value from 1 to 1048576 Mbps.", configuration(c -> c.outgoingBandwidth = 1048577));
		// 100 percent is inclusive; 101 is the first rejected value.
		assertEquals("VALID", configuration(c -> c.allocatedBandwidthForAllDays = 100));
		assertEquals("The bandwidth percentage 101 is invalid. Enter a value from 1 to 100.", configuration(c -> c.allocatedBandwidthForAllDays = 101));
		// 40 percent of 1 Mbps is 0.4 Mbps, which the validator reports as nothing to allocate.
		assertEquals("40% of 1 Mbps leaves no bandwidth to allocate. Increase the percentage or the outgoing bandwidth.", configuration(c -> c.outgoingBandwidth = 1));
		assertEquals("Add at least one profile.", profiles());
		// Only a first save must enable the control.
		assertEquals(WintreData.Configuration.get().isPresent() ? "VALID" : "Enable bandwidth control to save the settings for the first time.",
				configuration(c -> c.isBandwidthControlEnabled = false));
	}

	@Test
	public void profileRules() {
		// Slots that meet at 10:00 do not count as overlapping; 2 percent of 50 Mbps is 1 Mbps and
		// passes, and 00:00-23:59 is accepted as a full day.
		assertEquals("VALID", profiles(profile("Work", WEEKDAYS, "09:00-10:00@50", "10:00-11:00@2"), profile("Rest", Set.of(Day.SUNDAY), "00:00-23:59@100")));
		assertEquals("The profile name is mandatory.", profiles(profile(null, WEEKDAYS, "09:00-10:00@50")));
		assertEquals("Select at least one day in the profile Work.", profiles(profile("Work", Set.of(), "09:00-10:00@50")));
		assertEquals("Add at least one time slot in the profile Work.", profiles(profile("Work", WEEKDAYS)));
		// The slots share one minute, 10:59 to 11:00, which is enough to count as an overlap.
		assertEquals("The time slots of the profile Work overlap.", profiles(profile("Work", WEEKDAYS, "09:00-11:00@50", "10:59-12:00@50")));
		// 1 percent of 50 Mbps is 0.5 Mbps, under the 1 Mbps that passes in the valid case.
		assertEquals("In the profile Work, 1% of 50 Mbps leaves no bandwidth to allocate. Increase the percentage or the outgoing bandwidth.",
				profiles(profile("Work", WEEKDAYS, "09:00-10:00@1")));
		// Names clash even though the days differ.
		assertEquals("Profile names must be unique.", profiles(profile("Work", WEEKDAYS, "09:00-10:00@50"), profile("Work", Set.of(Day.SUNDAY), "09:00-10:00@50")));
		// Tuesday is in both profiles.
		assertEquals("A day can belong to only one profile.",
				profiles(profile("Work", WEEKDAYS, "09:00-10:00@50"), profile("Rest", Set.of(Day.TUESDAY, Day.SUNDAY), "09:00-10:00@50")));
	}

	@Test
	public void notificationRules() {
		// An empty email set is accepted while disabled; only a non-empty set is rejected.
		assertEquals("VALID", notification(n -> n.emailIds = Set.of()));
		// One mobile recipient alone satisfies an enabled notification.
		assertEquals("VALID", notification(n -> {
			n.isEnabled = true;
			n.mobileNotificationIds = Set.of(1L);
		}));
		assertEquals("The notification settings are mandatory.", check(r -> r.notification = null));
		// Mobile ids stay as the disabled baseline left them, so no recipient remains.
		assertEquals("Add at least one email address or mobile user to notify.", notification(n -> {
			n.isEnabled = true;
			n.emailIds = Set.of();
		}));
		assertEquals("Email addresses cannot be set while notification is disabled.", notification(n -> n.emailIds = Set.of("admin@example.com")));
		assertEquals("Mobile users cannot be set while notification is disabled.", notification(n -> n.mobileNotificationIds = Set.of(1L)));
	}

	@Test
	public void slotTimesReadAlikeOnParallelRequests() {
		// Each i maps to a minute of the day from 0 to 1439 (for example 1500 gives 60); the text
		// from minuteToTime must read back to the same minute, and running 20000 conversions in
		// parallel makes any state shared between calls show up as a mismatch.
		assertTrue(IntStream.range(0, 20000).parallel().allMatch(i -> {
			final BwUserProfileSlot slot = new BwUserProfileSlot(-1, -1);
			slot.from = BwUserProfileSlot.minuteToTime(i % 1440);
			return slot.fromTimeInMinute() == i % 1440;
		}));
	}

	@Test
	public void warningValuesCountAsChangedOnlyWhenTheyDiffer() {
		// Fresh Optional instances with equal contents must count as unchanged, so isChanged
		// compares values and not references.
		final BwValidationValues values = BwValidationValues.DEFAULT();
		values.warningMinimumBandwidth = Optional.of(20);
		values.warningType = Optional.of(MinBandwidthWarningType.CURRENT);
		assertFalse(values.isChanged(v -> {
			v.warningMinimumBandwidth = Optional.of(20);
			v.warningType = Optional.of(MinBandwidthWarningType.CURRENT);
		}));
		// 24 differs from the stored 20.
		assertTrue(values.isChanged(v -> v.warningMinimumBandwidth = Optional.of(24)));
	}
}
