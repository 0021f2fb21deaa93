/*
 * Represents one time window within a profile, with from and to as "HH:mm" strings and a bandwidth
 * percentage. Times are turned into minutes since midnight by a shared UTC formatter, and
 * isOverlap, isWithin and the profile lookups all use those minutes. validate rejects a percentage
 * that leaves no bandwidth after integer division.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.UnexpectedUIDataException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class BwUserProfileSlot {
    /**
     * Excluded from JSON; -1 when created by the private constructor.
     */
    @JsonIgnore
    public final long slotId;
    @JsonIgnore
    public long profileId;
    public String from;
    public String to;
    public int bandwidth;
    
    public BwUserProfileSlot(long slotId, long profileId) {
        this.slotId = slotId;
        this.profileId = profileId;
    }
    
    /**
     * Leaves both IDs at -1; being private, it can only be called through reflection, such as
     * Jackson's deserialization.
     */
    private BwUserProfileSlot() {
        this.slotId = -1;
        this.profileId = -1;
    }
    
    /**
     * Two ranges overlap when the later start comes before the earlier end: 01:00 to 03:00 and
     * 02:00 to 04:00 give a latest start of 120 and an earliest end of 180, so the result is true.
     */
    @JsonIgnore
    public boolean isOverlap(BwUserProfileSlot slot) {
        
        int maximumStartTime = Math.max(fromTimeInMinute(), slot.fromTimeInMinute());
        int minimumEndTime = Math.min(toTimeInMinute(), slot.toTimeInMinute());
        
        return maximumStartTime < minimumEndTime;
        
    }
    
    @JsonIgnore
    public boolean isWithin(int time) {
        return this.fromTimeInMinute() <= time && time <= this.toTimeInMinute();
    }
    
    @Override
    public String toString() {
        return "From: " + from + " - To: " + to + " - Bandwidth: " + bandwidth;
    }
    
    @JsonIgnore
    public boolean isSame(BwUserProfileSlot slot) {
        
        if (!this.from.equals(slot.from)) {
            return false;
        }
        if (!this.to.equals(slot.to)) {
            return false;
        }
        if (this.bandwidth != slot.bandwidth) {
            return false;
        }
        
        return true;
        
    }
    
    public int fromTimeInMinute() {
        return timeToMinute(this.from);
    }
    public int toTimeInMinute() {
        return timeToMinute(this.to);
    }
    
    /**
     * UTC keeps "01:30" parsing to 90 minutes since the epoch with no zone offset.
     * SimpleDateFormat is not thread-safe and this instance is shared by all callers, so each use
     * holds the class lock.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("HH:mm");
    static {
        SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    
    /**
     * Parsing in UTC from the epoch gives minutes since midnight directly, so "23:59" becomes
     * 1439. Text that does not parse is rethrown as UnexpectedUIDataException naming the value.
     */
    private static synchronized int timeToMinute(String time) {
        try {
            var date = SDF.parse(time);
            long milliseconds = date.getTime();
            return (int) TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        }
        catch (ParseException ex) {
            throw new UnexpectedUIDataException("Time not in right format HH:mm [" + time + "]", ex);
        }
    }
    
    /**
     * HH wraps at 24 hours, so 1500 minutes formats as "01:00".
     */
    public static synchronized String minuteToTime(int minutes) {
        var date = new Date(java.util.concurrent.TimeUnit.MINUTES.toMillis(minutes));
        return SDF.format(date);
    }
    
    @JsonIgnore
    public ValidationResponse validate(int outgoingBandwidth, String profileName) {
        
        var event = WintreInstances.AppServerInstance.getEventLogger();
        
        // The same integer division as the all-days rule: outgoing bandwidth 5 at 10 percent gives
        // 50/100 = 0 and is rejected.
        if ((outgoingBandwidth * this.bandwidth)/100 == 0) {
            return event.api.validation.ALLOCATABLE_BANDWIDTH_IS_ZERO_SPECIFIC_DAYS(outgoingBandwidth, this.bandwidth, profileName);
        }
        
        return ValidationResponse.VALID();
        
    }
    
}
