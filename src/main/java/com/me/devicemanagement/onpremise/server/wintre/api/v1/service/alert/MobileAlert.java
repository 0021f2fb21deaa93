/*
 * Builds and sends the low-bandwidth push for the users listed in a BwNotification. An absent or
 * empty id list ends the call as a success before anything is read. Otherwise the recorded warning
 * bandwidth and warning type come from WintreData.ValidationValues, each replaced by the caller's
 * current bandwidth or the CURRENT type when absent. With the required minimum they fill the
 * shared I18N message. Exceptions from reading the texts or from MobilePushSender land in the
 * catch, are logged and make the result false.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.alert;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.alerts.MobilePushSender;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.MinBandwidthWarningType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwNotification;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwValidationValues;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;

/**
 * Pushes the low-bandwidth alert to the notification's mobile users. Like the technician banner,
 * the text takes the recorded warning value and type; the given values stand in when either is
 * missing.
 */
public class MobileAlert {

    /**
     * Returns true when the push went out or there is nobody to notify. A failed push is logged
     * and gives false.
     */
    public static boolean sendMobileNotification(int currentBandwidth, int minimumRequiredBandwidth, BwNotification notification, EventLogger event) {
        // Null and empty lists take the same path and both count as a success.
        if (notification.mobileNotificationIds == null || notification.mobileNotificationIds.isEmpty()) {
            event.alert.SKIPPING_MOBILE_NOTIFICATION_SINCE_NO_IDS_PRESENT();
            return true;
        }
        event.alert.SENDING_MOBILE_PUSH(currentBandwidth, minimumRequiredBandwidth);
        try {
            // ValidationValues.get logs its own read errors and returns
            // BwValidationValues.DEFAULT(), so a missing or broken conf file still yields an
            // object here rather than reaching the catch.
            BwValidationValues validationValues = WintreData.ValidationValues.get(event);
            int warningBandwidth = currentBandwidth;
            MinBandwidthWarningType warningType = MinBandwidthWarningType.CURRENT;
            if (!validationValues.warningMinimumBandwidth.isPresent()) {
                event.alert.WARNING_MIN_BW_NOT_PRESENT_MOBILE();
            }
            else {
                warningBandwidth = validationValues.warningMinimumBandwidth.get();
            }
            if (!validationValues.warningType.isPresent()) {
                event.alert.WARNING_MIN_BW_TYPE_NOT_PRESENT_MOBILE();
            }
            else {
                warningType = validationValues.warningType.get();
            }

            // Any type other than CURRENT gets the any-day fragment. Example: recorded 5 with type
            // CURRENT and a required 10 give the current text, "5 Mbps" and "10 Mbps";
            // currentBandwidth appears only when no warning value is recorded.
            final String alertType = warningType == MinBandwidthWarningType.CURRENT ? I18N.getMsg("ems.homePageAlerts.low_bandwidth_current") : I18N.getMsg("ems.homePageAlerts.low_bandwidth_any_day");
            String title = I18N.getMsg("ems.homePageAlerts.tech.low_bandwidth_title");
            String message = I18N.getMsg("ems.homePageAlerts.tech.low_bandwidth_message", alertType, warningBandwidth + " Mbps", minimumRequiredBandwidth + " Mbps");
            MobilePushSender.send(notification.mobileNotificationIds, title, message);
            return true;
        } catch (Exception ex) {
            event.alert.FAILED_SENDING_MOBILE_PUSH(ex);
            return false;
        }
    }
}
