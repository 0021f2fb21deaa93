/*
 * Represents weekdays with ids that count Sunday as 0 and Monday to Saturday as 1 to 6; JSON and
 * toString use these ids. The declaration order starts at Monday and matches java.time.DayOfWeek
 * ordinals. current reads today's date and next steps forward by id. The nextOccurrence methods
 * turn a day plus an offset in minutes from midnight into the next matching date-time.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.anno.NotNull;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.contains.ContainsId;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;

public enum Day implements ContainsId {
    MONDAY(1),
    TUESDAY(2),
    WEDNESDAY(3),
    THURSDAY(4),
    FRIDAY(5),
    SATURDAY(6),
    /**
     * Sunday is declared last so that ordinals line up with DayOfWeek, even though its id is 0;
     * reordering the constants would break nextOccurrence.
     */
    SUNDAY(0),
    ;

    public final int id;

    Day(int id) {
        this.id = id;
    }

    @JsonCreator
    public static Day convert(int id){
        return Objectz.throwIfNull(IFaceUtils.convert(values(), id), () -> new IllegalArgumentException("Illegal argument for Day : "+id));
    }

    @NotNull
    public static Day current() {
        LocalDate date = LocalDate.now();

        if (date.getDayOfWeek() ==  DayOfWeek.MONDAY)
            return MONDAY;
        else if (date.getDayOfWeek() == DayOfWeek.TUESDAY)
            return TUESDAY;
        else if (date.getDayOfWeek() == DayOfWeek.WEDNESDAY)
            return WEDNESDAY;
        else if (date.getDayOfWeek() == DayOfWeek.THURSDAY)
            return THURSDAY;
        else if (date.getDayOfWeek() == DayOfWeek.FRIDAY)
            return FRIDAY;
        else if (date.getDayOfWeek() == DayOfWeek.SATURDAY)
            return SATURDAY;
        else if (date.getDayOfWeek() == DayOfWeek.SUNDAY)
            return SUNDAY;

        return null;
    }

    public Day next() {
        // Wraps around the id cycle: SATURDAY 6 gives 0, SUNDAY, and SUNDAY 0 gives 1, MONDAY.
        return convert((id+1)%7);
    }

    public static Day nextOccurrenceDay(int inMinutes) {
        LocalDate date = LocalDate.now();
        LocalDateTime time = date.atStartOfDay().plusMinutes(inMinutes);
        // If the offset from today's midnight has already passed, the following day is returned;
        // for example, 480 minutes checked at 09:00 gives tomorrow.
        if(time.isBefore(LocalDateTime.now())) {
            return Day.current().next();
        }
        return Day.current();
    }
    public LocalDateTime nextOccurrence(int inMinutes, int inSeconds) {
        LocalDate date = LocalDate.now();
        int cur = date.getDayOfWeek().ordinal();
        // Ordinals, not ids, are compared so that both sides count Monday as 0. For example, today
        // Wednesday (2) and this MONDAY (0) give diff -2, which becomes 5 days ahead.
        int give = this.ordinal();
        int diff = give - cur;
        // On the same weekday the result moves a week ahead only once today's target time has
        // passed.
        if (diff == 0) {
            LocalDateTime time = date.atStartOfDay().plusMinutes(inMinutes).plusSeconds(inSeconds);
            if(time.isBefore(LocalDateTime.now())) {
                diff += 7;
            }
        } else if (diff < 0) {
            diff += 7;
        }
        return date.atStartOfDay().plusDays(diff).plusMinutes(inMinutes).plusSeconds(inSeconds);
    }

    public LocalDateTime nextOccurrence(int inMinutes) {
        return nextOccurrence(inMinutes, 0);
    }

    @JsonValue
    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String toString(){
        return id+"";
    }
}
