package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.alert;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.alerts.MailSender;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.BwThrottlingService;

/**
 * Mails the low-bandwidth alert. Only the current bandwidth triggers a send, so the text always
 * uses the "current" fragment.
 */
public class EmailAlert {

    /**
     * Returns true when the mail went out or there is nobody to mail, so a notification with only
     * mobile ids still counts as sent. A failed send is logged and gives false.
     */
    public static boolean sendLowBandwidthAlertMail(int currentBandwidth, int minimumRequiredBandwidth, String commaSeparatedEmailIds, EventLogger event) {
        // Null and empty both mean nobody to mail. A list of only commas or spaces is not caught
        // here and goes on to the sender.
        if (commaSeparatedEmailIds == null || commaSeparatedEmailIds.isEmpty()) {
            event.alert.SKIPPING_MAIL_SINCE_NO_EMAIL_PRESENT();
            return true;
        }
        // Logged before the text is built, so the values are on record even when building or
        // sending fails.
        event.alert.SENDING_MAIL(currentBandwidth, minimumRequiredBandwidth);
        try {
            String subject = I18N.getMsg("ems.homePageAlerts.tech.low_bandwidth_title");
            // The "current" fragment is fixed here, and the current bandwidth fills the value
            // slot. For example, 3 and 10 give "3 Mbps" against "10 Mbps".
            String body = I18N.getMsg("ems.homePageAlerts.tech.low_bandwidth_message",
                    I18N.getMsg("ems.homePageAlerts.low_bandwidth_current"),
                    currentBandwidth + " Mbps",
                    minimumRequiredBandwidth + " Mbps")
                    + "\n\n" + I18N.getMsg("ems.homePageAlerts.best_practice_link") + " : " + BwThrottlingService.getBestPracticeLink();
            MailSender.send(commaSeparatedEmailIds, subject, body);
            return true;
        } catch (Exception ex) {
            event.alert.FAILED_SENDING_MAIL(ex);
            return false;
        }
    }
}
