package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.Day;

import java.time.LocalDateTime;

/**
 * Snapshot of the local wall-clock time taken at construction: the weekday and the minutes after
 * midnight, the same scale as BwUserProfileSlot's "HH:mm" minutes.
 */
public class CurrentDateTime {
    public final Day weekday;
    public final int timeInMinutes;

    public CurrentDateTime() {
        // Both fields come from one reading, so they cannot straddle midnight. Day's ordinals
        // follow java.time.DayOfWeek (Monday first).
        LocalDateTime now = LocalDateTime.now();
        this.weekday = Day.values()[now.getDayOfWeek().ordinal()];
        // Range 0 to 1439; 13:45 gives 13 * 60 + 45 = 825.
        this.timeInMinutes = now.getHour() * 60 + now.getMinute();
    }
}
