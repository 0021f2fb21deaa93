/*
 * Checks that a bandwidth schedule saved for today through the API switches the nginx limits when
 * its second time slot begins. The main test first waits so the run stays clear of midnight and of
 * the end of a minute. It then saves a two-slot profile and records the generated conf sections
 * and the last tracker row. Finally it polls both until they show the later slot. The second test
 * checks Day weekday numbering and next-occurrence times, and how BwUserProfileSlot handles
 * overlap and containment at slot edges.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule;

import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.WintreTestBase;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.Day;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfileSlot;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * At a slot boundary of a SPECIFIC_DAYS configuration the scheduled apply changes the
 * bandwidth in force.
 */
class ScheduleJobTest extends WintreTestBase {
	/**
	 * One mapper parses every JSON response body in this class.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Formats slot boundaries as the "HH:mm" strings the API takes in "from" and "to".
	 */
	private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

	/**
	 * Joins the header section and the api location section, each from its start marker (kept) up
	 * to its end marker (dropped). Comparing two results detects any change in the generated
	 * limits.
	 */
	private static String wintreSections() throws Exception {
		final String conf = read("nginx/conf/nginx.conf");
		return conf.substring(conf.indexOf("#WINTRE_HEADER_START"), conf.indexOf("#WINTRE_HEADER_END"))
				+ conf.substring(conf.indexOf("#WINTRE_LOCATION_START_api"), conf.indexOf("#WINTRE_LOCATION_END_api"));
	}

	/**
	 * Keeps the tracker rows whose LOG_ID is above logId. The test passes -1 to take every row
	 * with a non-negative id.
	 */
	private static List<Row> trackerRowsAfter(long logId) throws Exception {
		final List<Row> rows = new ArrayList<>();
		WintreData.Tracker.consumeAllRows(row -> {
			if (((Number) row.get("LOG_ID")).longValue() > logId) {
				rows.add(row);
			}
		});
		return rows;
	}

	/**
	 * True when some row records a successful SLOT apply of this configuration with exactly this
	 * bandwidth.
	 */
	private static boolean hasSuccessfulSlotRow(List<Row> rows, long configurationId, int bandwidth) {
		return rows.stream().anyMatch(row -> "SLOT".equals(row.get("APPLY_TYPE")) && "SUCCESS".equals(row.get("APPLY_STATUS"))
				&& ((Number) row.get("CONFIGURATION_ID")).longValue() == configurationId && ((Number) row.get("BANDWIDTH")).intValue() == bandwidth);
	}

	@Test
	void nextSlotChangesTheBandwidthInForceAtItsBoundary() throws Exception {
		call("GET", "bandwidth-applied-status", null);
		LocalDateTime now = LocalDateTime.now();
		// In the last three minutes of the day, sleeps until 00:00:05 tomorrow. The weekday and
		// both slots must then fall on one day. For example, at 23:58:10 it sleeps about 1 min 55
		// s.
		if (now.toLocalTime().isAfter(LocalTime.of(23, 57))) {
			Thread.sleep(ChronoUnit.MILLIS.between(now, now.toLocalDate().plusDays(1).atTime(0, 0, 5)));
		}
		now = LocalDateTime.now();
		// From second 45 on, waits until one second past the next minute, so the save and the
		// first-slot checks finish before the boundary. For example, 10:15:50 sleeps 11 s to
		// 10:16:01.
		if (now.getSecond() >= 45) {
			Thread.sleep(ChronoUnit.MILLIS.between(now, now.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1).plusSeconds(1)));
		}
		now = LocalDateTime.now();
		// The first slot ends at this minute and the second starts one minute later. At 10:16:01
		// the slots are 00:00–10:16 at 50 and 10:17–23:59 at 80, so the boundary is under a minute
		// away.
		final LocalTime currentMinute = now.toLocalTime().truncatedTo(ChronoUnit.MINUTES);
		// The id of the current configuration, sent back in the body so the save edits it.
		final long latestId = MAPPER.readTree(call("GET", "bandwidth-details?type=1", null).body()).get("bandwidthConfiguration").get("configurationId").asLong();
		// getValue() % 7 maps Monday..Saturday to 1..6 and Sunday to 0. This is the numbering the
		// second test asserts for Day.current().id.
		final String body = "{\"bandwidthConfiguration\":{\"configurationId\":" + latestId + ",\"isBandwidthControlEnabled\":true,\"outgoingBandwidth\":100,"
				+ "\"allocationType\":1,\"userProfiles\":[{\"profileName\":\"today\",\"days\":[" + now.getDayOfWeek().getValue() % 7 + "],\"timeSlots\":["
				+ "{\"from\":\"00:00\",\"to\":\"" + currentMinute.format(HH_MM) + "\",\"bandwidth\":50},"
				+ "{\"from\":\"" + currentMinute.plusMinutes(1).format(HH_MM) + "\",\"to\":\"23:59\",\"bandwidth\":80}]}]},\"notification\":{\"isEnabled\":false}}";

		final HttpResponse<String> saved = call("PUT", "bandwidth-details", body);
		assertEquals(200, saved.statusCode(), saved.body());
		// The saved id, used to match the tracker rows of this configuration.
		final long configurationId = MAPPER.readTree(saved.body()).get("configurationId").asLong();
		assertEquals(1, MAPPER.readTree(call("GET", "bandwidth-applied-status", null).body()).get("status").asInt());
		// Snapshot taken while the 50 slot is in force; the loop below waits for this text to
		// change.
		final String firstSlotLimits = wintreSections();
		assertTrue(firstSlotLimits.contains("limit_rate"), firstSlotLimits);
		final List<Row> earlierRows = trackerRowsAfter(-1);
		// The last row's LOG_ID is the baseline, so later polls look only at rows above it. The
		// list must not be empty, because get(-1) would throw.
		final long lastLogId = ((Number) earlierRows.get(earlierRows.size() - 1).get("LOG_ID")).longValue();
		assertTrue(hasSuccessfulSlotRow(earlierRows, configurationId, 50));

		// Polls once a second for up to 90 s. It stops only when the sections differ from the
		// snapshot and a new successful SLOT row at 80 exists.
		final long deadline = System.currentTimeMillis() + 90_000;
		while (System.currentTimeMillis() < deadline && (wintreSections().equals(firstSlotLimits) || !hasSuccessfulSlotRow(trackerRowsAfter(lastLogId), configurationId, 80))) {
			Thread.sleep(1000);
		}
		// The loop may also end by deadline, so each condition is asserted again here.
		final String secondSlotLimits = wintreSections();
		assertNotEquals(firstSlotLimits, secondSlotLimits);
		assertTrue(secondSlotLimits.contains("limit_rate"), secondSlotLimits);
		assertTrue(hasSuccessfulSlotRow(trackerRowsAfter(lastLogId), configurationId, 80));
		assertEquals(1, MAPPER.readTree(call("GET", "bandwidth-applied-status", null).body()).get("status").asInt());
	}

	@Test
	void slotBoundariesFallOnTheirWeekdayAndMinute() {
		final LocalDate today = LocalDate.now();
		assertEquals(today.getDayOfWeek().getValue() % 7, Day.current().id);
		assertEquals(Day.SUNDAY, Day.SATURDAY.next());
		for (Day day : Day.values()) {
			// Minute-of-day 0 asks for the next midnight that falls on this weekday.
			final LocalDateTime midnight = day.nextOccurrence(0);
			assertEquals(day.id, midnight.getDayOfWeek().getValue() % 7);
			assertEquals(LocalTime.MIDNIGHT, midnight.toLocalTime());
			final long daysAhead = ChronoUnit.DAYS.between(today, midnight.toLocalDate());
			// For today's weekday the next midnight is a week away (7). Other days accept any
			// distance, and the next line bounds it to 1..7. Run on a Wednesday, THURSDAY gives 1.
			assertEquals(day == Day.current() ? 7 : daysAhead, daysAhead);
			assertTrue(daysAhead >= 1 && daysAhead <= 7);
		}
		// 23 * 60 + 59 = 1439 minutes plus 59 seconds is 23:59:59. That time is still ahead today,
		// so it resolves to today rather than next week.
		assertEquals(today.atTime(23, 59, 59), Day.current().nextOccurrence(23 * 60 + 59, 59));

		final BwUserProfileSlot nine = slot("09:00", "10:00");
		final BwUserProfileSlot ten = slot("10:00", "11:00");
		// Slots that only share the 10:00 edge do not overlap; sharing 10:00–10:30 does.
		assertFalse(nine.isOverlap(ten));
		assertTrue(slot("09:30", "10:30").isOverlap(ten));
		// 600 minutes is 10:00, which counts as within both 09:00–10:00 and 10:00–11:00. 599
		// (09:59) is outside 10:00–11:00.
		assertTrue(nine.isWithin(600) && ten.isWithin(600));
		assertFalse(ten.isWithin(599));
	}

	private static BwUserProfileSlot slot(String from, String to) {
		// Placeholder arguments of -1; only the from and to times matter to these checks.
		final BwUserProfileSlot slot = new BwUserProfileSlot(-1, -1);
		slot.from = from;
		slot.to = to;
		return slot;
	}
}
