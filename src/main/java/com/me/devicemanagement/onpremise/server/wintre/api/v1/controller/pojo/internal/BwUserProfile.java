/*
 * Describes a named profile that applies time slots, each with a bandwidth percentage, to chosen
 * weekdays. validate checks the profile's own fields and then each slot against the
 * configuration's outgoing bandwidth. isSame matches its slots against another profile's, and
 * getTimeSlot(int) finds the slot that covers a given minute of the day for bandwidth lookups.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.me.devicemanagement.framework.utility.collections.StrictSet;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.Day;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class BwUserProfile {
    
    /**
     * Excluded from JSON; -1 when built by the no-argument constructor.
     */
    @JsonIgnore
    private final long profileId;
    @JsonIgnore
    public long configurationId;
    public String profileName;
    @JsonDeserialize(as = LinkedHashSet.class)
    public Set<Day> days;
    
    @JsonDeserialize(as = LinkedHashSet.class)
    public Set<BwUserProfileSlot> timeSlots;
    
    
    public BwUserProfile(long profileId, long configurationId) {
        this.profileId = profileId;
        this.configurationId = configurationId;
    }
    
    /**
     * Used for deserialization and leaves both IDs at -1.
     */
    public BwUserProfile() {
        this.profileId = -1;
        this.configurationId = -1;
    }
    
    /**
     * Returns the first failing check or VALID. Name, days and slots are checked for presence
     * before overlap, so isSlotsOverlaps and the slot checks never receive a null set.
     */
    @JsonIgnore
    public ValidationResponse validate(int outgoingBandwidth) {
        
        var event = WintreInstances.AppServerInstance.getEventLogger();
        
        //Profile name check
        if (this.profileName == null) {
            return event.api.validation.PROFILE_NAME_IS_MANDATORY();
        }
        
        //Days check
        if (this.days == null || this.days.isEmpty()) {
            return event.api.validation.EMPTY_DAYS_IN_PROFILE(this.profileName);
        }
        
        //Slot is not empty check
        if (this.timeSlots == null || this.timeSlots.isEmpty()) {
            return event.api.validation.EMPTY_TIME_IN_PROFILE(this.profileName);
        }
        
        //Slots not overlapping
        if (isSlotsOverlaps(this.timeSlots)) {
            return event.api.validation.SLOTS_OVERLAP(this.profileName);
        }
        
        //Slots bandwidth validation
        for (var slot : this.timeSlots) {
            
            var response = slot.validate(outgoingBandwidth, this.profileName);
            if (!response.isValid) {
                return response;
            }
            
        }
        
        return ValidationResponse.VALID();
        
    }
    
    @JsonIgnore
    private static boolean isSlotsOverlaps(Set<BwUserProfileSlot> slots) {
        for (var slot1 : slots) {
            for (var slot2 : slots) {
                if (slot1 != slot2) { // Only skips comparing the same instance; "equals" can't be used here as the elements may be distinct
                    if (slot1.isOverlap(slot2))  {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Precondition: both profiles have non-null days and timeSlots. Days are compared as sets.
     * Each of this profile's slots must find an equal slot (same from, to and bandwidth) in the
     * argument, and no argument slot may be matched twice. A slot count mismatch returns false
     * without logging an event.
     */
    @JsonIgnore
    public boolean isSame(BwUserProfile profile) {
        
        var event = WintreInstances.AppServerInstance.getEventLogger();
        
        if (!Objects.equals(this.profileName, profile.profileName)) {
            event.api.validation.PROFILE_NAME_NOT_SAME(this.profileName, profile.profileName);
            return false;
        }
        
        if (this.days.size() != profile.days.size() || !this.days.containsAll(profile.days)) {
            event.api.validation.DAYS_SIZE_NOT_SAME();
            return false;
        }
        
        if (this.timeSlots.size() != profile.timeSlots.size()) {
            return false;
        }
        
        var alreadyMatchedSlots = new StrictSet<BwUserProfileSlot>();
        
        for (var timeSlot : this.timeSlots) {
            
            Optional<BwUserProfileSlot> matchedSlot = profile.getTimeSlot(timeSlot);
            if (!matchedSlot.isPresent()) {
                event.api.validation.UNABLE_TO_MATCH_SLOT(timeSlot);
                return false;
            }
            if (alreadyMatchedSlots.contains(matchedSlot.get())) {
                event.api.validation.ALREADY_MATCHED_SLOT(timeSlot);
                return false;
            }
            
            alreadyMatchedSlots.add(matchedSlot.get());
            
        }
        
        return true;
        
    }
    
    //UTILITY
    @JsonIgnore
    private Optional<BwUserProfileSlot> getTimeSlot(BwUserProfileSlot slot) {
        return this.timeSlots.stream().filter(s -> s.isSame(slot)).findFirst();
    }
    
    /**
     * Bounds are inclusive, so minute 120 lies in both 01:00 to 02:00 and 02:00 to 03:00, and
     * findAny may return either.
     */
    public @JsonIgnore Optional<BwUserProfileSlot> getTimeSlot(int time) {
        return this.timeSlots.stream().filter(s -> s.isWithin(time)).findAny();
    }

}
