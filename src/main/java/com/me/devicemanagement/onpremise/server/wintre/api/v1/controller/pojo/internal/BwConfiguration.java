/*
 * Holds the bandwidth control settings that travel as JSON. Outgoing bandwidth is allocated either
 * as one percentage for every day or through named user profiles bound to weekdays. validate
 * checks the ID, the bandwidth range and the allocation-specific fields, handing each profile and
 * its slots to their own validate, and then whether a stored configuration exists. isSame compares
 * this configuration with another field by field and logs the first difference, while
 * isRestartableDiff compares only the settings and the bandwidth that apply at the current weekday
 * and minute. Results and differences are reported through the app server's event logger.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.me.devicemanagement.framework.utility.collections.StrictSet;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AllocationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.ConfigurationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.Day;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.CurrentDateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class BwConfiguration {
    
    /**
     * -1 is the value getDefault uses and the lowest ID that validate accepts.
     */
    public Long configurationId = -1L;
    public boolean isBandwidthControlEnabled;
    /**
     * Excluded from JSON, so a deserialized configuration keeps MANUAL unless code sets it;
     * getDefault sets DEFAULT.
     */
    @JsonIgnore
    public ConfigurationType configurationType = ConfigurationType.MANUAL;
    public int outgoingBandwidth;
    /**
     * Epoch milliseconds; 0 means never updated and is shown as "-".
     */
    private long lastUpdatedTime = 0L;
    public AllocationType allocationType;
    /**
     * Omitted from JSON when null; only read when allocationType is ALL_DAYS.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer allocatedBandwidthForAllDays = null;
    /**
     * Omitted from JSON when null, and deserialized into a LinkedHashSet so profiles keep the
     * order of the request; only read when allocationType is SPECIFIC_DAYS.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonDeserialize(as = LinkedHashSet.class)
    public Set<BwUserProfile> userProfiles = null;
    
    /**
     * Builds the configuration used when none is stored: control disabled, outgoing bandwidth 100,
     * 100 percent for all days, and no profiles.
     */
    public static BwConfiguration getDefault() {
        var c = new BwConfiguration();
        
        c.configurationId = -1L;
        c.isBandwidthControlEnabled = false;
        c.configurationType = ConfigurationType.DEFAULT;
        c.outgoingBandwidth = 100;
        c.lastUpdatedTime = 0L;
        c.allocationType = AllocationType.DEFAULT;
        c.allocatedBandwidthForAllDays = 100;
        c.userProfiles = null;
        
        return c;
    }
    
    /**
     * Serialized as the JSON property lastUpdatedTime and formatted in the JVM's default time
     * zone; a new SimpleDateFormat is created on each call, so no instance is shared between
     * threads.
     */
    public String getLastUpdatedTime() {
        if (lastUpdatedTime != 0) {
            return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(lastUpdatedTime));
        }
        return "-";
    }
    
    /**
     * Returns this so the call can be chained.
     */
    public BwConfiguration setLastUpdatedTime(long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
        return this;
    }
    
    /**
     * Raw epoch milliseconds, hidden from JSON, which carries the formatted string instead.
     */
    @JsonIgnore
    public long getLastUpdatedMilli() {
        return lastUpdatedTime;
    }
    
    /**
     * Returns the first failing check as its ValidationResponse, or VALID. Checks run in this
     * order: ID, outgoing bandwidth range, the fields of the chosen allocation type, then the
     * stored-configuration rule; any other allocation type skips the allocation checks.
     */
    @JsonIgnore
    public ValidationResponse validate() {
        
        var event = WintreInstances.AppServerInstance.getEventLogger();
        
        // ID
        if (configurationId < -1) {
            return event.api.validation.INVALID_CONFIGURATION_ID(configurationId);
        }
        
        // BANDWIDTH RANGE
        if (this.outgoingBandwidth > WintreData.ValidationValues.get(event).maximumInputBandwidthLimit || this.outgoingBandwidth < 1) {
            return event.api.validation.INVALID_OUTGOING_BANDWIDTH(this.outgoingBandwidth, WintreData.ValidationValues.get(event).maximumInputBandwidthLimit);
        }
        
        // ALLOCT_ALL_DAY TYPE
        if (this.allocationType == AllocationType.ALL_DAYS) {
            if (this.allocatedBandwidthForAllDays == null || this.allocatedBandwidthForAllDays <= 0 || this.allocatedBandwidthForAllDays > 100) {
                return event.api.validation.INVALID_BANDWIDTH_PERCENTAGE(this.allocatedBandwidthForAllDays);
            }
            //check whether allocatable bandwidth is zero
            if ((this.outgoingBandwidth * this.allocatedBandwidthForAllDays)/100 == 0) {
                return event.api.validation.ALLOCATABLE_BANDWIDTH_IS_ZERO_ALL_DAYS(this.outgoingBandwidth, this.allocatedBandwidthForAllDays);
            }
        }
        // ALLOCT_SPECIFIC_DAY TYPE
        else if (this.allocationType == AllocationType.SPECIFIC_DAYS) {
            
            if (userProfiles == null || userProfiles.isEmpty()) {
                return event.api.validation.EMPTY_USER_PROFILE();
            }
            
            // Each profile is checked on its own first, so the cross-profile check below only sees
            // profiles with non-null names and non-empty days.
            for (var userProfile : userProfiles) {
                
                var response = userProfile.validate(this.outgoingBandwidth);
                if (!response.isValid) {
                    return response;
                }
                
            }
            var response = validate(userProfiles);
            if (!response.isValid) {
                return response;
            }
            
        }
        
        // A first save must enable bandwidth control: if nothing is stored yet and the request
        // leaves control disabled, it is rejected.
        try {
            var oldConfiguration = WintreData.Configuration.get();
            if (!oldConfiguration.isPresent() && !this.isBandwidthControlEnabled) {
                return event.api.validation.SHOULD_ENABLE_AND_SAVE();
            }
        }
        catch (Exception ex) {
            event.api.validation.EXCEPTION_WHILE_FETCHING_OLD_CONFIGURATION(ex);
        }
        
        return ValidationResponse.VALID();
        
    }
    
    /**
     * Requires each profile name to be unique and each weekday to appear in at most one profile.
     */
    @JsonIgnore
    private static ValidationResponse validate(Set<BwUserProfile> profiles) {
        
        var event = WintreInstances.AppServerInstance.getEventLogger();
        
        Set<Day> days = new HashSet<>();
        Set<String> names = new HashSet<>();
        
        for (var profile : profiles) {

            //Unique profile name check
            if (names.contains(profile.profileName)) {
                return event.api.validation.PROFILE_NAME_NOT_UNIQUE(profile.profileName);
            }
            names.add(profile.profileName);

            //Unique day check
            int bSize = days.size() + profile.days.size();
            days.addAll(profile.days);
            if (days.size() < bSize) {
                return event.api.validation.UNIQUE_DAYS_REQUIRED(profile.profileName); //should be unique
            }
            
        }
        
        return ValidationResponse.VALID();
        
    }
    
    /**
     * Returns true only when nothing differs; each difference is logged with its own event before
     * returning false, so only the first one found is reported. Allocation fields are compared
     * only for the argument's allocation type, which equals this one's by that point.
     */
    @JsonIgnore
    public boolean isSame(BwConfiguration configuration) {
        
        var event = WintreInstances.AppServerInstance.getEventLogger();
        
        //is bandwidth control enabled
        if (this.isBandwidthControlEnabled != configuration.isBandwidthControlEnabled) {
            event.api.validation.CONFIGURATION_ENABLED_NOT_SAME();
            return false;
        }
        
        //configuration type
        if (this.configurationType != configuration.configurationType) {
            event.api.validation.CONFIGURATION_TYPE_NOT_SAME();
            return false;
        }
        
        //outgoingBandwidth
        if (this.outgoingBandwidth != configuration.outgoingBandwidth) {
            event.api.validation.OUTGOING_BANDWIDTH_NOT_SAME();
            return false;
        }
        
        //allocation type
        if (this.allocationType != configuration.allocationType) {
            event.api.validation.ALLOCATION_TYPE_NOT_SAME();
            return false;
        }
        
        //bandwidth allocation check
        if (configuration.allocationType == AllocationType.ALL_DAYS) {
            if (!Objects.equals(this.allocatedBandwidthForAllDays, configuration.allocatedBandwidthForAllDays)) {
                event.api.validation.BANDWIDTH_FOR_ALL_DAYS_NOT_SAME();
                return false;
            }
        }
        else if (configuration.allocationType == AllocationType.SPECIFIC_DAYS) {
            
            // Two configurations without profiles count as equal and return before
            // BW_CONFIGURATION_IS_SAME is logged.
            if (this.userProfiles == null && configuration.userProfiles == null) {
                return true;
            }
            if (this.userProfiles == null || configuration.userProfiles == null) {
                event.api.validation.USER_PROFILE_SIZE_NOT_SAME();
                return false;
            }
            if (this.userProfiles.size() != configuration.userProfiles.size()) {
                event.api.validation.USER_PROFILE_SIZE_NOT_SAME();
                return false;
            }
            
            // Marks the profiles already matched, so the same profile is not matched twice.
            var alreadyMatched = new StrictSet<BwUserProfile>();
            
            for (var thisProfile : this.userProfiles) {
                
                Optional<BwUserProfile> matchedProfile = configuration.getProfile(thisProfile.profileName);
                if (!matchedProfile.isPresent()) {
                    event.api.validation.UNABLE_TO_MATCH_PROFILE(thisProfile.profileName);
                    return false;
                }
                if (alreadyMatched.contains(matchedProfile.get())) {
                    event.api.validation.ALREADY_MATCHED_PROFILE(thisProfile.profileName);
                    return false;
                }
                
                if (!thisProfile.isSame(matchedProfile.get())) {
                    event.api.validation.PROFILE_CONTENT_NOT_SAME(thisProfile.profileName);
                    return false;
                }
                
                alreadyMatched.add(matchedProfile.get());
                
            }
            
        }
        
        event.api.validation.BW_CONFIGURATION_IS_SAME();
        
        return true;
        
    }
    
    /**
     * Returns true when the change matters for what is in effect now. For SPECIFIC_DAYS only the
     * bandwidth at the current weekday and minute is compared, so profiles or slots for other days
     * or times can differ without a true result.
     */
    @JsonIgnore
    public boolean isRestartableDiff(BwConfiguration configuration) {
        
        if (this.isBandwidthControlEnabled != configuration.isBandwidthControlEnabled) {
            return true;
        }
        if (this.configurationType != configuration.configurationType) {
            return true;
        }
        if (this.outgoingBandwidth != configuration.outgoingBandwidth) {
            return true;
        }
        if (this.allocationType != configuration.allocationType) {
            return true;
        }
        
        if (configuration.allocationType == AllocationType.ALL_DAYS) {
            if (!Objects.equals(this.allocatedBandwidthForAllDays, configuration.allocatedBandwidthForAllDays)) {
                return true;
            }
        }
        else if (configuration.allocationType == AllocationType.SPECIFIC_DAYS) {
            
            // If no profile covers today or no slot covers the current minute, that side counts as
            // 100. Example: Monday 10:00, this side has Monday 09:00 to 11:00 at 50, the argument
            // has no Monday profile, so 50 differs from 100 and the result is true.
            var now = new CurrentDateTime();
            int currentBandwidth = 100;
            int oldBandwidth = 100;
            // findAny picks a profile containing today; for configurations that passed validate,
            // the unique-day rule leaves at most one.
            Optional<BwUserProfile> currentMatchedProfile = (this.userProfiles == null) ? Optional.empty() : this.userProfiles.stream().filter(p -> p.days.contains(now.weekday)).findAny();
            Optional<BwUserProfile> oldMatchedProfile = (configuration.userProfiles== null) ? Optional.empty() : configuration.userProfiles.stream().filter(p -> p.days.contains(now.weekday)).findAny();
            if (!currentMatchedProfile.isPresent() && !oldMatchedProfile.isPresent()) {
                return false;
            }
            
            if (currentMatchedProfile.isPresent()) {
                currentBandwidth = currentMatchedProfile.get().getTimeSlot(now.timeInMinutes).map(s -> s.bandwidth).orElse(100);
            }
            if (oldMatchedProfile.isPresent()) {
                oldBandwidth = oldMatchedProfile.get().getTimeSlot(now.timeInMinutes).map(s -> s.bandwidth).orElse(100);
            }
            
            if (currentBandwidth != oldBandwidth) {
                return true;
            }
            
            
        }
        
        return false;
        
    }
    
    //UTILITY
    @JsonIgnore
    private Optional<BwUserProfile> getProfile(String name) {
        return this.userProfiles.stream().filter(p -> Objects.equals(p.profileName, name)).findFirst();
    }
    
}
