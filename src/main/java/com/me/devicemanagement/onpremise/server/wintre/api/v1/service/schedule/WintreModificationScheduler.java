package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwValidationValues;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.BW_LIMITING_SWITCH;

import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Re-applies the throttling some time after the agents or distribution servers changed enough to
 * move the limits worked out from them.
 */
public class WintreModificationScheduler {

    /**
     * The pending catch-up run; while it waits, further changes are left to it.
     */
    private static ScheduledFuture<?> pendingRun = null;

    /**
     * True only when throttling is running and enabled everywhere, and the counts moved by at
     * least catchupThreshold percent from the values last applied. Any failure gives false.
     */
    public static boolean isModified() {
        // Fetched before the try so the catch can log with it.
        EventLogger event = WintreInstances.AppServerInstance.getEventLogger();
        try {
            // Each gate logs its own reason, so the log shows which one stopped the check.
            if (!WintreInstances.AppServerInstance.hasInstance()) {
                event.modified.INSTANCE_NOT_PRESENT();
                return false;
            }
            BwValidationValues validationValues = WintreData.ValidationValues.get(event);
            if (!validationValues.isBandwidthSettingsEnabled) {
                event.modified.DISABLED_MANUALLY_DEFAULT_CONF();
                return false;
            }
            // The main conf switch can turn limiting off even when the default conf and the UI
            // have it on.
            if (WintreInstances.AppServerInstance.getInstance().getConfiguration().getConstants().getBandwidthLimiting() == BW_LIMITING_SWITCH.OFF) {
                event.modified.DISABLED_MANUALLY_MAIN_CONF_XML();
                return false;
            }
            Optional<BwConfiguration> configuration = WintreData.Configuration.get();
            // No stored configuration counts as disabled in the UI.
            if (!configuration.isPresent() || !configuration.get().isBandwidthControlEnabled) {
                event.modified.DISABLED_IN_UI();
                return false;
            }
            // catchupThreshold is a percentage of movement from the last applied counts.
            if (!validationValues.requiredValuesClass.isDSorAgentChanged(event, validationValues.catchupThreshold)) {
                event.modified.NO_MAJOR_CHANGE_IN_AGENT_OR_DS();
                return false;
            }
            return true;
        } catch (Exception ex) {
            event.modified.EXCEPTION_WHILE_CHECKING_MODIFICATION(ex);
            return false;
        }
    }

    /**
     * Schedules the scheduled apply catchupAfterSeconds from now, unless one is still waiting for
     * its time. A run that has already started may have read the counts before this change.
     */
    public static synchronized void schedule() {
        EventLogger event = WintreInstances.AppServerInstance.getEventLogger();
        // A delay above zero means the run is still waiting. A run that has started or finished
        // has a delay at or below zero and gets replaced.
        if (pendingRun != null && pendingRun.getDelay(TimeUnit.MILLISECONDS) > 0) {
            event.modified.MODIFICATION_SCHEDULER_SKIPPED();
            return;
        }
        // For example, catchupAfterSeconds of 300 at 10:00:00 plans the run for 10:05:00. Later
        // changes do not push a waiting run further out.
        LocalDateTime runAt = LocalDateTime.now().plusSeconds(WintreData.ValidationValues.get(event).catchupAfterSeconds);
        // Stored under the class lock, so a concurrent call sees it and skips.
        pendingRun = BwScheduleUtil.scheduleAt(event, runAt, Scheduler.MODIFICATION, () -> WintreScheduledThrottler.run(event));
    }
}
