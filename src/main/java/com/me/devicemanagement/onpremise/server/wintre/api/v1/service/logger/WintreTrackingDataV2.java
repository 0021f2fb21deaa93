package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger;

/**
 * Content of the tracking file under the server home. The fields of GeneralData are null until
 * their event first happens.
 */
public class WintreTrackingDataV2 {

    public GeneralData generalData = new GeneralData();

    public static class GeneralData {
        /**
         * Boxed, so null (not yet happened) stays distinct from a real value of zero.
         */
        public Long settingsIntroducedTime;
        public Long firstSettingsOpenedTime;
        public Long firstSettingsSavedTime;
        public Long lastBandwidthEnabledTime;
        public Long lastBandwidthDisabledTime;
        /**
         * "date , time" of the last planned scheduler run.
         */
        public String lastSchedulerNeedToRunTime;
        /**
         * Null before the first skip, not zero.
         */
        public Long schedulerSkippedCount;
        public Long schedulerLastSkippedTime;
        /**
         * Seconds from the planned run time to the time the missed run was noticed.
         */
        public Long schedulerLastSkippedDelay;
    }
}
