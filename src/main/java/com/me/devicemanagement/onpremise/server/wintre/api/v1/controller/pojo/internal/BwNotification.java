/*
 * Holds who receives bandwidth notifications: email addresses and mobile notification IDs, plus an
 * enabled flag. The comma-separated getters and setters convert the two sets to and from single
 * strings for storage. validate requires enabled notifications to have at least one recipient and
 * disabled ones to have none, and isSame compares this object with another and logs the first
 * difference.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.me.devicemanagement.framework.utility.anno.NotNull;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class BwNotification {

    /**
     * Omitted from JSON when null; the LinkedHashSet keeps arrival order and collapses duplicate
     * addresses.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonDeserialize(as = LinkedHashSet.class)
    public Set<String> emailIds;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonDeserialize(as = LinkedHashSet.class)
    public Set<Long> mobileNotificationIds;
    
    public boolean isEnabled;

    /**
     * Database Utility methods
     */
    @JsonIgnore
    public String getCommaSeparatedEmailIds() {
        return emailIds == null ? null : String.join(",", emailIds);
    }

    @JsonIgnore
    public void setCommaSeparatedEmailIds(String emailIds) {
        this.emailIds = emailIds == null || emailIds.isEmpty() ? null : Arrays.stream(emailIds.split(",")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @JsonIgnore
    public String getCommaSeparatedMobileNotificationIds() {
        return mobileNotificationIds == null ? null : mobileNotificationIds.stream().map(id -> ""+id).collect(Collectors.joining(","));
    }

    @JsonIgnore
    public void setCommaSeparatedMobileNotificationIds(String mobileNotificationIds) {
        this.mobileNotificationIds = mobileNotificationIds == null || mobileNotificationIds.isEmpty() ? null : Arrays.stream(mobileNotificationIds.split(",")).map(Long::parseLong).collect(Collectors.toCollection(LinkedHashSet::new));
    }
    
    /**
     * Recipients stay null, which validate accepts for a disabled notification.
     */
    public static BwNotification disabled() {
        var notification = new BwNotification();
        notification.isEnabled = false;
        return notification;
    }
    
    @JsonIgnore
    public ValidationResponse validate() {
        
        var event = WintreInstances.AppServerInstance.getEventLogger();
        
        if (this.isEnabled) {
            if ((this.emailIds == null || this.emailIds.isEmpty()) && (this.mobileNotificationIds == null || this.mobileNotificationIds.isEmpty())) {
                return event.api.validation.ATLEAST_1_NOTIFICATION_SHOULD_BE_PRESENT();
            }
        }
        else {
            if (this.emailIds != null && !this.emailIds.isEmpty()) {
                return event.api.validation.EMAIL_IDS_SHOULD_NOT_PRESENT_IF_NOTIFICATION_DISABLED();
            }
            if (this.mobileNotificationIds != null && !this.mobileNotificationIds.isEmpty()) {
                return event.api.validation.MOBILE_NOTIFICATION_IDS_SHOULD_NOT_PRESENT_IF_NOTIFICATION_DISABLED();
            }
        }
        
        return ValidationResponse.VALID();
        
    }
    
    /**
     * Each set is compared by size and then by containment; for sets, equal size plus containsAll
     * means equal contents. For example, {a,b} against {b,a} matches, while {a,b} against {a,c}
     * fails the containment step. Null and empty are treated alike.
     */
    @JsonIgnore
    public boolean isSame(@NotNull BwNotification notification) {
        
        var event = WintreInstances.AppServerInstance.getEventLogger();
        
        if (this.isEnabled != notification.isEnabled) {
            event.api.validation.NOTIFICATION_IN_DIFFERENT_STATE(this.isEnabled);
            return false;
        }
        
        int curEmailLength = this.emailIds == null ? 0 : this.emailIds.size();
        int oldEmailLength = notification.emailIds == null ? 0 : notification.emailIds.size();
        if (curEmailLength != oldEmailLength) {
            event.api.validation.CURRENT_AND_OLD_EMAIL_COUNT_NOT_MATCH(curEmailLength, oldEmailLength);
            return false;
        }
        
        if (!Objectz.getOrDefault(this.emailIds, new HashSet<>()).containsAll(Objectz.getOrDefault(notification.emailIds, new HashSet<>()))) {
            event.api.validation.CURRENT_AND_OLD_EMAIL_LIST_NOT_MATCH();
            return false;
        }
        
        
        int curMobLength = this.mobileNotificationIds == null ? 0 : this.mobileNotificationIds.size();
        int oldMobLength = notification.mobileNotificationIds == null ? 0 : notification.mobileNotificationIds.size();
        if (curMobLength != oldMobLength) {
            event.api.validation.CURRENT_AND_OLD_MOB_COUNT_NOT_MATCH(curMobLength, oldMobLength);
            return false;
        }
        
        if (!Objectz.getOrDefault(this.mobileNotificationIds, new HashSet<>()).containsAll( Objectz.getOrDefault(notification.mobileNotificationIds, new HashSet<>()) ) ) {
            event.api.validation.CURRENT_AND_OLD_MOB_LIST_NOT_MATCH();
            return false;
        }
        
        return true;
        
    }
    
    /**
     * Kept out of JSON and not compared by isSame.
     */
    @JsonIgnore
    public boolean isLowBandwidthAlertSent = false;
    
}
