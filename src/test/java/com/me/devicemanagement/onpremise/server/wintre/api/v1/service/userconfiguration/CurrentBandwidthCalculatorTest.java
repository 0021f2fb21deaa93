/*
 * Checks CurrentBandwidthCalculator.calculate against 50 Mbps outgoing and a 16 Mbps minimum. Each
 * result is flattened into one string, so a single assertEquals covers the match type, bandwidth,
 * sufficiency, slot id and any alert. The specific-days cases build their profiles from the
 * current weekday and minute, so they hold whenever the test runs.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.WintreTestBase;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AllocationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.Day;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfileSlot;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwValidationValues;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.CurrentBandwidth;
import org.junit.jupiter.api.Test;

import java.util.EnumSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The bandwidth in force for 50 Mbps with a minimum of 16 Mbps, as "match type, Mbps, sufficient,
 * slot id".
 */
public class CurrentBandwidthCalculatorTest extends WintreTestBase {

	private static String calculate(boolean isEnabled, AllocationType allocationType, Integer allDaysPercent, Set<BwUserProfile> profiles) {
		final BwValidationValues values = new BwValidationValues();
		values.minimumBandwidth = 16;
		final BwConfiguration configuration = new BwConfiguration();
		configuration.isBandwidthControlEnabled = isEnabled;
		configuration.outgoingBandwidth = 50;
		configuration.allocationType = allocationType;
		configuration.allocatedBandwidthForAllDays = allDaysPercent;
		final CurrentBandwidth current = CurrentBandwidthCalculator.calculate(values, configuration, profiles);
		// Every case must report the configured minimum of 16 unchanged, whatever the match type.
		assertEquals(16, current.minimumRequiredBandwidth);
		// The alert is appended after ": " only when present, so the expected text of a sufficient
		// case ends at the slot id.
		return current.matchType + " " + current.bandwidth + " " + current.isSufficient + " " + current.matchedSlotId + (current.alertMessage == null ? "" : ": " + current.alertMessage);
	}

	/**
	 * Each profile holds exactly one slot, and its name comes from the slot id, so names differ
	 * within a case.
	 */
	private static BwUserProfile profile(Set<Day> days, long slotId, String from, String to, int percent) {
		final BwUserProfile profile = new BwUserProfile();
		profile.profileName = "p" + slotId;
		profile.days = days;
		final BwUserProfileSlot slot = new BwUserProfileSlot(slotId, -1);
		slot.from = from;
		slot.to = to;
		slot.bandwidth = percent;
		profile.timeSlots = Set.of(slot);
		return profile;
	}

	@Test
	public void allDaysAndDisabled() {
		// 40 percent of 50 gives 20; 32 percent gives 16, which equals the minimum and still
		// counts as sufficient.
		assertEquals("ALL_DAYS 20 true null", calculate(true, AllocationType.ALL_DAYS, 40, null));
		assertEquals("ALL_DAYS 16 true null", calculate(true, AllocationType.ALL_DAYS, 32, null));
		// 31 percent of 50 is 15.5, reported as 15, which is below 16, so the result is
		// insufficient and carries the alert.
		assertEquals("ALL_DAYS 15 false null: The bandwidth allocated to agent communication is currently 15 Mbps, below the minimum required 16 Mbps."
				+ " Contact your administrator.", calculate(true, AllocationType.ALL_DAYS, 31, null));
		// With control disabled, the 20 percent is ignored and the full 50 applies.
		assertEquals("DISABLED 50 true null", calculate(false, AllocationType.ALL_DAYS, 20, null));
	}

	@Test
	public void specificDaysTakeTheSlotOfTodayHoldingNow() {
		final CurrentDateTime now = new CurrentDateTime();
		final Set<Day> otherDays = EnumSet.complementOf(EnumSet.of(now.weekday));
		// Only today's profile matches, so its 40 percent gives 20 and slot 7; the other days' 70
		// percent plays no part.
		assertEquals("SLOT_IN_SPECIFIC_DAYS 20 true 7", calculate(true, AllocationType.SPECIFIC_DAYS, null,
				Set.of(profile(EnumSet.of(now.weekday), 7, "00:00", "23:59", 40), profile(otherDays, 8, "00:00", "23:59", 70))));
		// Today's slot lies wholly before or after now.
		final boolean isMorning = now.timeInMinutes < 10 * 60;
		// Before 10:00 the slot is 12:00-13:00, still ahead; from 10:00 on it is 01:00-02:00,
		// already past. With no slot in force, the full 50 applies and no slot id is reported.
		assertEquals("NO_SLOT_IN_SPECIFIC_DAYS 50 true null", calculate(true, AllocationType.SPECIFIC_DAYS, null,
				Set.of(profile(EnumSet.of(now.weekday), 7, isMorning ? "12:00" : "01:00", isMorning ? "13:00" : "02:00", 10), profile(otherDays, 8, "00:00", "23:59", 10))));
		// A null profile set gives the same result as no matching slot.
		assertEquals("NO_SLOT_IN_SPECIFIC_DAYS 50 true null", calculate(true, AllocationType.SPECIFIC_DAYS, null, null));
	}
}
