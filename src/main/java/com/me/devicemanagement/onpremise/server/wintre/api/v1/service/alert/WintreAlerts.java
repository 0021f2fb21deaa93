/*
 * Decides which home-page banners to show for bandwidth throttling, and sends low-bandwidth mail
 * and mobile alerts. showOrHideAlerts runs its checks in a fixed order: legacy settings or tool on
 * disk, the configuration-file switch, the UI switch, a running throttler instance, then the
 * applied status. The first check that fires sets the banners and returns. Past those checks, it
 * finds the lowest bandwidth configured for any day, compares it with the required minimum and
 * stores a warning value that WintreMsgHandler later reads. A persisted sent flag keeps a mail
 * from being repeated while bandwidth stays low; any exception is logged and swallowed.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.alert;

import com.me.devicemanagement.framework.utility.datatype.Wrapper;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AppliedStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.MinBandwidthWarningType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwNotification;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwValidationValues;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.CurrentBandwidth;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.CurrentBandwidthCalculator;

import java.util.Optional;

public class WintreAlerts {
    public static void showOrHideAlerts(EventLogger event) {
        try {
            // The || short-circuits, so when the server-limitation marker exists the legacy tool
            // check, and its file deletion, does not run on this call. Other banners are left as
            // they were while the new-feature banner shows.
            if (isOldServerLimitationSettingsExists(event) || isOldBandwidthLimitationToolExists(event)) {
                MessageBanner.NEW_FEATURE_ALERT.show();
                return;
            }
            MessageBanner.NEW_FEATURE_ALERT.hide();

            BwValidationValues validationValues = WintreData.ValidationValues.get(event);
            // Disabled in the configuration file hides every banner, the new-feature one included.
            if (!validationValues.isBandwidthSettingsEnabled) {
                event.alert.HIDING_ALL_BECAUSE_BANDWIDTH_SETTINGS_DISABLED_IN_CONF();
                MessageBanner.hideAll();
                return;
            }

            Optional<BwConfiguration> configuration = WintreData.Configuration.get();
            // A missing configuration is treated the same as control switched off in the UI.
            if (!configuration.isPresent() || !configuration.get().isBandwidthControlEnabled) {
                event.alert.HIDING_ALL_BECAUSE_BANDWIDTH_SETTINGS_DISABLED_IN_UI();
                MessageBanner.hideAll();
                return;
            }

            // Without a running instance only the failure banner is shown, and the low-bandwidth
            // banner keeps its previous state.
            if (!WintreInstances.AppServerInstance.hasInstance()) {
                event.alert.NO_WINTRE_INSTANCE();
                MessageBanner.WINTRE_FAILURE_ALERT.show();
                return;
            }

            AppliedStatus appliedStatus = WintreData.Configuration.getAppliedStatus();
            // Only FAILED and SKIPPED count as failure; every other status goes on to the
            // bandwidth check.
            if (appliedStatus == AppliedStatus.FAILED || appliedStatus == AppliedStatus.SKIPPED) {
                event.alert.FAILED_APPLIED_STATUS();
                MessageBanner.WINTRE_FAILURE_ALERT.show();
                return;
            }
            MessageBanner.WINTRE_FAILURE_ALERT.hide();

            // Lowest bandwidth allocation configured on any day, in percent; 100 where no slot
            // covers the time, as in CurrentBandwidthCalculator.
            Wrapper<Integer> minimumOfAll = new Wrapper<>(100);
            // Any allocation type other than these two leaves the minimum at 100.
            switch (configuration.get().allocationType) {
            case ALL_DAYS:
                minimumOfAll.val = configuration.get().allocatedBandwidthForAllDays;
                break;
            case SPECIFIC_DAYS:
                // The filter keeps only slot values below the running minimum, so the result is
                // the lowest slot over all days, capped at 100; slots of 80 and 40 on one day and
                // 60 on another give 40. If no profile is stored it stays 100.
                WintreData.UserProfile.get(configuration.get().configurationId).ifPresent(profile -> profile.forEach(bwUserProfile -> {
                    bwUserProfile.timeSlots.stream().mapToInt(t -> t.bandwidth)
                    .filter(bw -> minimumOfAll.val == null || bw < minimumOfAll.val).min().ifPresent(minimumOfAll::set);
                }));
                break;
            }

            // Integer arithmetic truncates: 30 percent of 25 gives 750 / 100 = 7.
            int minBw = minimumOfAll.val * configuration.get().outgoingBandwidth / 100;
            boolean isLowBandwidth = minBw < validationValues.minimumBandwidth;
            event.alert.CHECKING_IS_LOW_BANDWIDTH_ANY_DAY(minBw, validationValues.minimumBandwidth, isLowBandwidth);

            BwNotification notification = WintreData.Notification.get();
            // Clearing the sent flag once bandwidth is no longer low lets a later drop send a
            // fresh alert.
            if (!isLowBandwidth) {
                event.alert.HIDING_LOW_BANDWIDTH_ALERT_IF_SHOWN(notification.isLowBandwidthAlertSent);
                MessageBanner.LOW_BANDWIDTH_ALERT.hide();
                if (notification.isLowBandwidthAlertSent) {
                    event.alert.SETTING_LOW_BANDWIDTH_NOTIFICATION_SENT_TO_FALSE();
                    WintreData.Notification.toggleNotificationSent(configuration.get().configurationId, false);
                }
                return;
            }

            event.alert.SHOW_LOW_BANDWIDTH_ALERT(minBw, validationValues.minimumBandwidth);
            // The SOME_DAY value is written first so that the CURRENT write below, when the
            // current slot is insufficient, replaces it.
            WintreData.ValidationValues.updateWarnMinimumBandwidth(event, minBw, MinBandwidthWarningType.SOME_DAY);
            MessageBanner.LOW_BANDWIDTH_ALERT.show();

            CurrentBandwidth currentBandwidth = CurrentBandwidthCalculator.calculate(validationValues, configuration.get(),
                    WintreData.UserProfile.get(configuration.get().configurationId).orElse(null));

            if (!currentBandwidth.isSufficient) {
                WintreData.ValidationValues.updateWarnMinimumBandwidth(event, currentBandwidth.bandwidth, MinBandwidthWarningType.CURRENT);
            }

            // Banner and warning values are already updated at this point; disabled notifications
            // only skip the mail, mobile and sent-flag handling.
            if (!notification.isEnabled) {
                return;
            }

            if (!currentBandwidth.isSufficient) {
                if (!notification.isLowBandwidthAlertSent) {
                    boolean isMailSuccess = EmailAlert.sendLowBandwidthAlertMail(currentBandwidth.bandwidth,
                            currentBandwidth.minimumRequiredBandwidth, notification.getCommaSeparatedEmailIds(), event);
                    boolean isMobileSuccess = MobileAlert.sendMobileNotification(currentBandwidth.bandwidth,
                            currentBandwidth.minimumRequiredBandwidth, notification, event);
                    event.alert.ALERT_SENT_STATUS(isMailSuccess, isMobileSuccess);
                    // The flag is set only when both channels succeed, so if either fails both are
                    // tried again on the next call.
                    if (isMailSuccess && isMobileSuccess) {
                        event.alert.SETTING_LOW_BANDWIDTH_NOTIFICATION_SENT_TO_TRUE();
                        WintreData.Notification.toggleNotificationSent(configuration.get().configurationId, true);
                    }
                }
            }
            else {
                if (notification.isLowBandwidthAlertSent) {
                    event.alert.SETTING_LOW_BANDWIDTH_NOTIFICATION_SENT_TO_FALSE_AS_SUFFICIENT();
                    WintreData.Notification.toggleNotificationSent(configuration.get().configurationId, false);
                }
            }
        }
        catch (Exception ex) {
            event.alert.EXCEPTION_IN_SHOWING_ALERTS(ex);
        }
    }

    /**
     * Hides every banner without running any of the checks above.
     */
    public static void hideAll(EventLogger event) {
        event.alert.HIDING_ALL_BECAUSE_PRODUCT_NOT_ALLOWED();
        MessageBanner.hideAll();
    }

    private static boolean isOldServerLimitationSettingsExists(EventLogger event) {
        // Only the presence of this marker file in conf is checked; its content is not read.
        final FileX serverLimitingSettingsFile = FolderX.SERVER_HOME().cd("conf").file("old_serverlimitation_exists");
        if (!serverLimitingSettingsFile.exists()) {
            return false;
        }
        event.alert.SERVER_LIMITING_SETTINGS_CONFIGURED();
        return true;
    }

    /**
     * Deletes the legacy jar, run.bat and connection.rules but keeps the folder. It returns true
     * only when the jar was found, so later calls return false and the new-feature banner is
     * hidden again.
     */
    private static boolean isOldBandwidthLimitationToolExists(EventLogger event) {
        final FolderX bandwidthFolder = FolderX.SERVER_HOME().cd("bandwidth");
        if (!bandwidthFolder.exists()) {
            return false;
        }
        event.alert.OLD_BANDWIDTH_FOLDER_EXISTS(bandwidthFolder);

        final FileX bandwidthJar = bandwidthFolder.file("NginxBandwidth.jar");
        final FileX runBat = bandwidthFolder.file("run.bat");
        final FileX connectionRules = bandwidthFolder.file("connection.rules");

        if (!bandwidthJar.exists()) {
            return false;
        }
        event.alert.OLD_BANDWIDTH_JAR_EXISTS(bandwidthJar);

        bandwidthJar.deleteIfExists();
        runBat.deleteIfExists();
        connectionRules.deleteIfExists();

        event.alert.OLD_BANDWIDTH_TOOL_DELETED(bandwidthJar, runBat, connectionRules);

        return true;
    }
}
