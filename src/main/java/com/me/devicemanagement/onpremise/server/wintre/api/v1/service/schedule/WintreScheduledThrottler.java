package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.CompleteDetail;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AppliedStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.ConfigurationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.Day;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfileSlot;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.alert.WintreAlerts;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WebserverStartedStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.Wintre;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.apply.ApplicableProfiles;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.BwThrottlingService;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Bandwidth;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The scheduled apply: reads the latest configuration, applies the bandwidth in force right now
 * through the throttler, records the applied status, refreshes the banners and schedules itself
 * again at the next time-slot boundary.
 */
public class WintreScheduledThrottler {

    /**
     * The pending run at the next slot boundary; a newly scheduled one replaces it.
     */
    private static ScheduledFuture<?> nextRun = null;

    /**
     * Runs on the scheduler thread. Every failure is logged and tracked, none is thrown.
     */
    public static void run(EventLogger event) {
        event.schedule.STARTED();
        WintreData.Tracker tracker = null;
        Long configurationId = null;
        // Set before updateAppliedStatus so that a later exception does not write the status again
        // as failed.
        boolean isStatusUpdated = false;
        try {
            if (!WintreInstances.AppServerInstance.hasInstance()) {
                event.schedule.NOT_INITIALIZED_SKIPPING_WINTRE_SCHEDULED_THROTTLER();
                // configurationId is still null, so no status is written.
                return;
            }
            Wintre throttler = WintreInstances.AppServerInstance.getInstance();

            event.schedule.FETCHING_DATA_FROM_DB();
            Optional<CompleteDetail> completeDetail;
            try {
                // This run is what ends the save's IN_PROGRESS, so it must not wait for it. The
                // view form brings the current bandwidth with its matched slot.
                CompleteDetail detail = BwThrottlingService.getCompleteDetail(true, true, false);
                // A default detail is treated as no configuration: bandwidth goes unlimited and no
                // status is written.
                completeDetail = detail.isDefault() ? Optional.empty() : Optional.of(detail);
            } catch (Exception ex) {
                tracker = event.schedule.ERROR_FETCHING_DATA_FROM_DB(ex);
                // Rethrown for the outer catch to log. configurationId is still null, so no status
                // is written.
                throw ex;
            }

            tracker = event.schedule.throttlingEnabled.APPLYING_PROFILE(completeDetail);

            BwConfiguration configuration = completeDetail.map(d -> d.bandwidthConfiguration).orElse(null);
            configurationId = (configuration == null) ? null : configuration.configurationId;
            // A missing configuration and a disabled one are handled alike: limiting is turned
            // off.
            boolean isEnabledInUI = configuration != null && configuration.isBandwidthControlEnabled;
            Bandwidth overallBandwidth;
            if (isEnabledInUI) {
                event.schedule.THROTTLING_ENABLED(configuration.allocationType);
                // The current bandwidth is read as Mbps, for example 20 becomes 20 Mbps.
                overallBandwidth = new Bandwidth(completeDetail.get().currentBandwidth.bandwidth, Bandwidth.UNIT.MBPS);
                event.schedule.ALLOCATING_BANDWIDTH(overallBandwidth);
            } else {
                event.schedule.TURNING_OFF_BANDWIDTH_LIMITING();
                // Turning off still goes through apply, with infinite bandwidth, so any earlier
                // limit is lifted.
                overallBandwidth = Bandwidth.INFINITE();
            }

            boolean isApplied = false;
            ApplicableProfiles profiles = null;
            event.schedule.throttlingEnabled.BARGAINING_PROFILE();
            try {
                WintreConfiguration wintreConfiguration = throttler.getConfiguration();
                // A new bargainer each run, built from the configured class. It needs an
                // accessible no-argument constructor.
                profiles = wintreConfiguration.getProfileBargainer().getDeclaredConstructor().newInstance().getProfile(wintreConfiguration);
            } catch (Exception ex) {
                // Not rethrown: profiles stays null, isApplied stays false, and the status is
                // still written as failed below.
                event.schedule.throttlingEnabled.PROFILE_BARGAINER_INSTANTIATION_FAILED(ex, tracker);
            }
            if (profiles != null) {
                try {
                    // A status that is not throttled has already been tracked by the throttler.
                    WebserverStartedStatus status = throttler.apply(profiles, overallBandwidth, isEnabledInUI, tracker);
                    isApplied = status.isThrottlingApplied;
                    if (isApplied) {
                        event.schedule.throttlingEnabled.APPLIED_PROFILE_SUCCESSFULLY(tracker);
                    }
                } catch (Exception ex) {
                    event.schedule.throttlingEnabled.ERROR_APPLYING_PROFILE(ex, tracker);
                }
            }

            // Written on success and on failure, so a save that is waiting always gets a final
            // status.
            if (configurationId != null) {
                isStatusUpdated = true;
                updateAppliedStatus(event, configurationId, isApplied);
            }
            WintreAlerts.showOrHideAlerts(event);

            // Rescheduling follows even a failed apply. An exception before this point ends the
            // chain until some other caller schedules again.
            event.schedule.throttlingEnabled.FINDING_NEXT_SCHEDULE();
            // Only an enabled configuration changes bandwidth at slot boundaries.
            scheduleNext(event, (configuration == null) ? ConfigurationType.DEFAULT : configuration.configurationType,
                    isEnabledInUI ? configuration.userProfiles : null);
        } catch (Exception ex) {
            event.schedule.FAILED_THROTTLING(ex, tracker);
            // A save waits for a final status, so a run that got the configuration never leaves it
            // in progress.
            if (configurationId != null && !isStatusUpdated) {
                updateAppliedStatus(event, configurationId, false);
            }
        } finally {
            event.schedule.ENDED();
        }
    }

    /**
     * Schedules the run at the nearest slot start or minute after a slot end, replacing a pending
     * run. Without profiles nothing is due and a pending run is dropped.
     */
    public static synchronized void scheduleNext(EventLogger event, ConfigurationType configurationType, Set<BwUserProfile> userProfiles) {
        BwUserProfile nearestProfile = null;
        Day nearestDay = null;
        BwUserProfileSlot nearestSlot = null;
        LocalDateTime nearestTime = null;
        // -1 marks nothing due in the log, as does a nearestDistance of -1.
        int nearestTimeInMinute = -1;

        if (userProfiles != null) {
            for (BwUserProfile profile : userProfiles) {
                for (Day day : profile.days) {
                    for (BwUserProfileSlot slot : profile.timeSlots) {
                        // The start of the slot, then the first second after its end minute.
                        LocalDateTime start = day.nextOccurrence(slot.fromTimeInMinute());
                        // The extra 60 seconds moves the end to the next minute. For example, a
                        // slot ending at minute 1079 (17:59) runs at 18:00:00 and logs minute
                        // 1080.
                        LocalDateTime end = day.nextOccurrence(slot.toTimeInMinute(), 60);
                        // An end before the start means now is inside this slot, so the next
                        // change is its end.
                        boolean isEndFirst = end.isBefore(start);
                        LocalDateTime time = isEndFirst ? end : start;
                        // Strictly earlier wins, so on a tie the first in Set order is kept. Which
                        // slot gets logged may vary, but the time does not.
                        if (nearestTime == null || time.isBefore(nearestTime)) {
                            nearestTime = time;
                            nearestTimeInMinute = isEndFirst ? slot.toTimeInMinute() + 1 : slot.fromTimeInMinute();
                            nearestProfile = profile;
                            nearestDay = day;
                            nearestSlot = slot;
                        }
                    }
                }
            }
        }

        long nearestDistance = (nearestTime == null) ? -1 : Duration.between(LocalDateTime.now(), nearestTime).toMillis();
        event.schedule.SCHEDULE_PROFILE_CHOOSED(nearestProfile, nearestDay, nearestSlot, nearestDistance, nearestTimeInMinute);

        // A run whose time has come is the one calling this (or about to run), so only a run still
        // waiting for its time is cancelled.
        if (nextRun != null && nextRun.getDelay(TimeUnit.MILLISECONDS) > 0 && nextRun.cancel(false)) {
            event.schedule.STOPPING_SCHEDULER(Scheduler.SLOT_CHANGE.getName());
        }
        // Cleared even when nothing was cancelled, so a run already due is no longer tracked.
        nextRun = null;
        if (nearestTime != null) {
            // Set under the class lock, so concurrent callers never leave two waiting slot runs.
            nextRun = BwScheduleUtil.scheduleAt(event, nearestTime, Scheduler.SLOT_CHANGE, () -> run(event));
        }
    }

    /**
     * Errors writing the status are logged only and never fail the run.
     */
    private static void updateAppliedStatus(EventLogger event, long configurationId, boolean isApplied) {
        try {
            if (isApplied) {
                event.confModify.SUCCESSFULLY_APPLIED_THROTTLING(configurationId);
                WintreData.Configuration.updateAppliedStatus(configurationId, AppliedStatus.SUCCESS);
            } else {
                event.confModify.FAILED_APPLYING_THROTTLING(configurationId);
                WintreData.Configuration.updateAppliedStatus(configurationId, AppliedStatus.FAILED);
            }
        } catch (Exception ex) {
            event.confModify.EXCEPTION_IN_UPDATING_STATUS(configurationId, ex);
        }
    }
}
