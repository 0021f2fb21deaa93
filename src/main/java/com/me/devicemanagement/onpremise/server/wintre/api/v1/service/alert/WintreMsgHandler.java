/*
 * Rewrites the title, content and link attributes of three banners before display, choosing admin
 * or technician wording by whether the user holds the Common_Write role. For the low-bandwidth
 * banner it reads the warning value and type that WintreAlerts stores through WintreData, and
 * returns the localized map unchanged when either is missing. Admins get links to the
 * best-practice document and the network settings page, while technicians get the bandwidth
 * figures in the text.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.alert;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.framework.webclient.message.MsgHandler;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.MinBandwidthWarningType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwValidationValues;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.BwThrottlingService;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;

public class WintreMsgHandler implements MsgHandler
{
    @Override
    public Properties modifyMsgProperty(Properties msgProperties, Properties userDefined, HttpServletRequest request) {
        // Message properties are returned unchanged.
        return msgProperties;
    }

    /**
     * Starts from the framework's localized map. Names not matched below, and non-admin users on
     * the feature alert, keep that map's title and content.
     */
    @Override
    public Map modifyMessageContent(Row msgContentRow, Long userID, ArrayList<Long> customerID, MultivaluedMap<String, String> userDefinedAttributes) {
        final Map messageMap = MessageProvider.getInstance().getI18NMessageMap(msgContentRow);
        final String messageName = (String)msgContentRow.get("MSG_NAME");

        String title = (String)messageMap.get("title");
        String content = (String)messageMap.get("content");
        Map messageAttributes = (Map)messageMap.get("messageAttributes");

        final boolean isAdminUser = DMUserHandler.isUserInRole(userID, "Common_Write");

        if (messageName.equals("LOW_BANDWIDTH_ALERT")) {
            // The links are numbered after the attributes already present: with two existing
            // attributes the best-practice link is LINK_2 and the settings link is LINK_3. The two
            // getMessageAttributeMap calls below are made in that same order.
            final int bestPracticeDocIndex = messageAttributes.size();
            final int bandwidthSettingsIndex = bestPracticeDocIndex + 1;

            final EventLogger event = WintreInstances.AppServerInstance.getEventLogger();
            final BwValidationValues validationValues = WintreData.ValidationValues.get(event);

            // Returning here skips the write-back at the end, so the default text is shown.
            if (!validationValues.warningMinimumBandwidth.isPresent()) {
                event.alert.WARNING_MIN_BW_NOT_PRESENT();
                return messageMap;
            }
            else if (!validationValues.warningType.isPresent()) {
                event.alert.WARNING_MIN_BW_TYPE_NOT_PRESENT();
                return messageMap;
            }

            // The value shown is the some-day minimum or the current bandwidth, whichever
            // WintreAlerts stored last.
            final String currentBandwidth = validationValues.warningMinimumBandwidth.get() + " Mbps";
            final String minimumRequiredBandwidth = validationValues.minimumBandwidth + " Mbps";

            final MinBandwidthWarningType warningType = validationValues.warningType.get();
            // Any type other than CURRENT gets the any-day wording.
            final String alertType = warningType == MinBandwidthWarningType.CURRENT ? I18N.getMsg("ems.homePageAlerts.low_bandwidth_current") : I18N.getMsg("ems.homePageAlerts.low_bandwidth_any_day");

            // Admin text carries links but no figures, and technician text carries the figures but
            // no links.
            if (isAdminUser) {
                title = I18N.getMsg("ems.homePageAlerts.admin.low_bandwidth_title");
                content = I18N.getMsg(
                        "ems.homePageAlerts.admin.low_bandwidth_message",
                        alertType,
                        "#{LINK_" + bestPracticeDocIndex + "}",
                        "#{LINK_" + bandwidthSettingsIndex + "}"
                );

                messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("ems.homePageAlerts.best_practice_link"), "link", BwThrottlingService.getBestPracticeLink(), "_blank");
                messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("ems.homePageAlerts.settings_link"), "link", "/webclient#/uems/admin/network-settings", "_blank");
            }
            else {
                title = I18N.getMsg("ems.homePageAlerts.tech.low_bandwidth_title");
                content = I18N.getMsg("ems.homePageAlerts.tech.low_bandwidth_message", alertType, currentBandwidth, minimumRequiredBandwidth);
            }
        }
        else if (messageName.equals("WINTRE_FAILURE_ALERT")) {
            // The failure banner has no links for either role.
            if (isAdminUser) {
                title = I18N.getMsg("ems.homePageAlerts.admin.throttler_failure_title");
                content = I18N.getMsg("ems.homePageAlerts.admin.throttler_failure_message");
            }
            else {
                title = I18N.getMsg("ems.homePageAlerts.tech.throttler_failure_title");
                content = I18N.getMsg("ems.homePageAlerts.tech.throttler_failure_message");
            }
        }
        else if (messageName.equals("WINTRE_FEATURE_ALERT")) {
            if (isAdminUser) {
                final int bestPracticeDocIndex = messageAttributes.size();
                final int bandwidthSettingsIndex = bestPracticeDocIndex + 1;

                title = I18N.getMsg("ems.homePageAlerts.admin.new_feature_title");
                content = I18N.getMsg(
                        "ems.homePageAlerts.admin.new_feature_message",
                        "#{LINK_" + bestPracticeDocIndex + "}",
                        "#{LINK_" + bandwidthSettingsIndex + "}"
                );

                messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("ems.homePageAlerts.best_practice_link"), "link", BwThrottlingService.getBestPracticeLink(), "_blank");
                messageAttributes = MessageProvider.getInstance().getMessageAttributeMap(messageAttributes, I18N.getMsg("ems.homePageAlerts.settings_link"), "link", "/webclient#/uems/admin/network-settings", "_blank");
            }
        }

        // Also runs for unmatched names, writing back the same values that were read.
        messageMap.put("title", title);
        messageMap.put("content", content);
        messageMap.put("messageAttributes", messageAttributes);

        return messageMap;
    }
}
