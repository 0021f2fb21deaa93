package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AllocationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.SlotMatchType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfileSlot;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwValidationValues;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.CurrentBandwidth;

import java.util.Optional;
import java.util.Set;

/**
 * Works out the bandwidth in force right now from a configuration. The percentage comes from the
 * allocation for all days, or from the slot of today's profile that holds the current minute, and
 * is 100 when control is disabled or nothing covers the current minute.
 */
public class CurrentBandwidthCalculator {

    /**
     * userProfiles may be null, which counts as no profile for today.
     */
    public static CurrentBandwidth calculate(BwValidationValues validationValues, BwConfiguration configuration, Set<BwUserProfile> userProfiles) {
        CurrentBandwidth currentBandwidth = new CurrentBandwidth();
        // 100 stays in force when control is disabled or when no slot covers the current minute.
        int percentage = 100;

        // Disabled control wins over the allocation type, whatever percentages are stored.
        if (!configuration.isBandwidthControlEnabled) {
            currentBandwidth.matchType = SlotMatchType.DISABLED;
        }
        else if (configuration.allocationType == AllocationType.ALL_DAYS) {
            percentage = configuration.allocatedBandwidthForAllDays;
            currentBandwidth.matchType = SlotMatchType.ALL_DAYS;
        }
        else {
            // Days are unique across profiles, so at most one profile holds today. Slot ends are
            // inclusive, so at a shared boundary minute either slot may be picked.
            CurrentDateTime now = new CurrentDateTime();
            // Empty when no profile holds today or when today's profile has no slot for this
            // minute. Both cases end in NO_SLOT_IN_SPECIFIC_DAYS.
            Optional<BwUserProfileSlot> slot = (userProfiles == null) ? Optional.empty() : userProfiles.stream()
                    .filter(p -> p.days.contains(now.weekday)).findAny()
                    .flatMap(p -> p.getTimeSlot(now.timeInMinutes));
            if (slot.isPresent()) {
                percentage = slot.get().bandwidth;
                currentBandwidth.matchType = SlotMatchType.SLOT_IN_SPECIFIC_DAYS;
                currentBandwidth.matchedSlotId = slot.get().slotId;
            }
            else {
                currentBandwidth.matchType = SlotMatchType.NO_SLOT_IN_SPECIFIC_DAYS;
            }
        }

        // Integer division, as in the alert check: 40 percent of 50 gives 20.
        currentBandwidth.bandwidth = percentage * configuration.outgoingBandwidth / 100;
        // The minimum is copied even when the bandwidth is sufficient, so the result always
        // carries both numbers.
        currentBandwidth.minimumRequiredBandwidth = validationValues.minimumBandwidth;
        // Equal counts as sufficient: 20 Mbps against a minimum of 20 raises no alert.
        currentBandwidth.isSufficient = currentBandwidth.bandwidth >= validationValues.minimumBandwidth;
        if (!currentBandwidth.isSufficient) {
            // alertMessage is set only here, so it stays unset when the bandwidth is sufficient.
            currentBandwidth.alertMessage = I18N.getMsg("ems.homePageAlerts.tech.low_bandwidth_message",
                    I18N.getMsg("ems.homePageAlerts.low_bandwidth_current"),
                    currentBandwidth.bandwidth + " Mbps",
                    currentBandwidth.minimumRequiredBandwidth + " Mbps");
        }
        return currentBandwidth;
    }
}
