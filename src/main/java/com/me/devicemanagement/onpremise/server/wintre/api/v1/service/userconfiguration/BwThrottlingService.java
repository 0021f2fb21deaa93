/*
 * Serves the bandwidth-throttling settings API: it checks that throttling is enabled, gathers the
 * stored configuration, notification settings and validation values into one detail object, saves
 * new configurations and schedules their application, and offers calculators plus maintenance
 * actions that require a secret key. The nested API class is the entry point, and most of its
 * methods run the matching outer method inside a user transaction that skips the customer filter,
 * turning unexpected exceptions into APIExceptions through the event logger. Saves are serialized
 * by a lock and publish a running flag and a start time, which reads use to detect, and retry
 * around, data a save may be changing. toggleBandwidth builds its save request from the read path,
 * so a toggle passes the same checks as a full save.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.datatype.Wrapper;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.AppliedResponse;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.BandwidthAndConnectionInput;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.BandwidthAndConnectionOutput;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.CompleteDetail;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.CompleteDetailToSave;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.ReinitializedResponse;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.SavedResponse;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.ToggleData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AppliedStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.CalculationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwNotification;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwWarnings;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.ValidationResponse;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.alert.WintreAlerts;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.faultbridge.FaultBridgeFetcher;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule.BwScheduleUtil;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule.WintreScheduledThrottler;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.secretkey.SecretKeyValidator;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WebserverStartedStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.Wintre;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.BW_LIMITING_SWITCH;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.UnexpectedDBDataException;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

public class BwThrottlingService {
    /**
     * Logger used by the static methods; getCompleteDetail and saveCompleteDetails shadow it with
     * the throttler's own logger once the instance is known to exist.
     */
    private static final EventLogger event = WintreInstances.AppServerInstance.getEventLogger();
    /**
     * True while saveCompleteDetails holds the save lock. getCompleteDetail reads it to flag a
     * possible data mismatch, and saveCompleteDetails reads it to refuse an overlapping save; the
     * finally block always resets it.
     */
    public static final AtomicBoolean IS_SAVE_COMPLETE_DETAIL_API_RUNNING = new AtomicBoolean(false);
    /**
     * Epoch millis at which the latest save started, 0 before any save. It is never reset, so the
     * elapsed time computed from it keeps growing after the save ends.
     */
    public static final AtomicLong SAVE_COMPLETE_DETAIL_API_START_TIME = new AtomicLong(0);
    //Serializes concurrent save operations.
    private static final Object SAVE_API_LOCK = new Object();

    /**
     * Passes skipFailedAppliedResponse as false, so the failed, skipped and in-progress warnings
     * are evaluated.
     */
    public static CompleteDetail getCompleteDetail(boolean isView, boolean waitForInprogress) throws UnexpectedDBDataException, DataAccessException, APIException, InterruptedException {
        return getCompleteDetail(isView, false, waitForInprogress);
    }

    /**
     * Three checks in a fixed order, each throwing its own APIException: the enabled flag in
     * validation values, then the existence of the app server instance, then the main
     * configuration switch. The instance check must come before getInstance is called.
     */
    public static void checkBandwidthEnabled() throws APIException {
        if(!WintreData.ValidationValues.get(event).isBandwidthSettingsEnabled) {
            throw event.api.DISABLED_MANUALLY_DEFAULT_CONF();
        }
        if (!WintreInstances.AppServerInstance.hasInstance())
        {
            throw event.api.INTERNAL_ERROR_NOT_INITIALIZED();
        }

        Wintre throttler = WintreInstances.AppServerInstance.getInstance();
        if(throttler.getConfiguration().getConstants().getBandwidthLimiting() == BW_LIMITING_SWITCH.OFF)
        {
            throw event.api.DISABLED_MANUALLY_MAIN_CONF_XML();
        }
    }

    /**
     * Builds the detail returned for viewing or editing. isView adds the current-bandwidth
     * calculation, skipFailedAppliedResponse suppresses all applied-status warnings, and
     * waitForInprogress makes an in-progress status resolve to its final response before the
     * warnings are chosen.
     */
    public static CompleteDetail getCompleteDetail(boolean isView, boolean skipFailedAppliedResponse, boolean waitForInprogress) throws UnexpectedDBDataException, DataAccessException, APIException, InterruptedException {
        checkBandwidthEnabled();

        Wintre throttler = WintreInstances.AppServerInstance.getInstance();
        // Captured at the start, so it records whether a save was running when this read began,
        // not whether one is running now.
        boolean isDataMismatchDueToTransaction = IS_SAVE_COMPLETE_DETAIL_API_RUNNING.get();
        if(isDataMismatchDueToTransaction) {
            event.api.getCompeteDetails.SAVE_COMPLETE_DETAIL_API_RUNNING(SAVE_COMPLETE_DETAIL_API_START_TIME.get(), TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - SAVE_COMPLETE_DETAIL_API_START_TIME.get()));
        }
        CompleteDetail completeDetail = new CompleteDetail();
        EventLogger event = throttler.getEventLogger();

        // Refreshes the minimum bandwidth before validation values are read below, so the returned
        // values include the new minimum.
        updateMinimumBandwidth(event);

        Optional<BwConfiguration> configuration = WintreData.Configuration.get();
        if(!skipFailedAppliedResponse && configuration.isPresent())
        {
            // FAILED or SKIPPED adds the failed warning at once. IN_PROGRESS adds a warning only
            // when waiting is requested, and any other status adds none.
            AppliedStatus appliedStatus = WintreData.Configuration.getAppliedStatus();
            if(appliedStatus == AppliedStatus.FAILED || appliedStatus == AppliedStatus.SKIPPED)
            {
                event.api.getCompeteDetails.PREVIOUS_CONF_FAILED(configuration.get().configurationId);
                completeDetail.warnings = BwWarnings.PREVIOUS_CONF_FAILED.add(completeDetail.warnings);
            }
            else if(appliedStatus == AppliedStatus.IN_PROGRESS)
            {
                event.api.getCompeteDetails.SAVING_IN_PROGRESS(waitForInprogress);
                if(waitForInprogress)
                {
                    // Obtains the final applied response for the configuration; this call can
                    // throw InterruptedException.
                    AppliedResponse appliedResponse = WintreData.Configuration.getFinalAppliedResponse();
                    event.api.getCompeteDetails.FINAL_STATUS_RECEIVED(appliedResponse.status);
                    //A save that was running when this request started may have changed the data; fetch again if it finished soon enough
                    if(isDataMismatchDueToTransaction) {
                        long duration = System.currentTimeMillis() - SAVE_COMPLETE_DETAIL_API_START_TIME.get();
                        int thresholdSeconds =20;
                        // Example: a save started 5 s ago gives 5 < 20, so the whole read restarts
                        // with waitForInprogress true and skipFailedAppliedResponse false. A save
                        // started 25 s ago gives no retry, and the code falls through to the
                        // warnings. Each retry reads the flag again, so retrying can repeat until
                        // the save finishes or 20 s pass.
                        if(TimeUnit.MILLISECONDS.toSeconds(duration) < thresholdSeconds) {
                            event.api.getCompeteDetails.RE_REQUESTING_API_DUE_TO_DATA_MISMATCH(duration, thresholdSeconds);
                            return getCompleteDetail(isView, false, true);
                        }
                        event.api.getCompeteDetails.NOT_RE_REQUESTING_API_DUE_TO_DATA_MISMATCH(duration, thresholdSeconds);
                    }
                    // Only a still-in-progress or failed/skipped final status adds a warning;
                    // SUCCESS adds none.
                    if(appliedResponse.status == AppliedStatus.IN_PROGRESS)
                    {
                        completeDetail.warnings = BwWarnings.PREVIOUS_CONF_SAVING.add(completeDetail.warnings);
                    }
                    else if(appliedResponse.status == AppliedStatus.FAILED || appliedResponse.status == AppliedStatus.SKIPPED)
                    {
                        completeDetail.warnings = BwWarnings.PREVIOUS_CONF_FAILED.add(completeDetail.warnings);
                    }
                }
            }
        }
        completeDetail.validationValues = WintreData.ValidationValues.get(event);
        completeDetail.notification = WintreData.Notification.get();

        if(configuration.isPresent())
        {

            completeDetail.bandwidthConfiguration = configuration.get();
            // The current bandwidth is computed only for the view request and only while bandwidth
            // control is enabled; otherwise the field stays unset.
            if(isView && completeDetail.bandwidthConfiguration.isBandwidthControlEnabled)
                completeDetail.currentBandwidth = CurrentBandwidthCalculator.calculate(completeDetail.validationValues, completeDetail.bandwidthConfiguration, configuration.get().userProfiles);
            // Example: a minimumConfChangeInterval of 300 and a last update 120 s ago give 120 <
            // 300, so the frequently-fetched warning is added. The elapsed time is truncated to
            // whole seconds.
            if(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - completeDetail.bandwidthConfiguration.getLastUpdatedMilli()) < completeDetail.validationValues.minimumConfChangeInterval)
            {
                completeDetail.warnings = BwWarnings.FREQUENTLY_FETCHED.add(completeDetail.warnings);
            }
            event.api.getCompeteDetails.RETURNING_CONF(completeDetail);
        }
        else
        {
            // With no stored configuration, the defaults are returned without a current-bandwidth
            // value or a frequently-fetched warning.
            completeDetail.bandwidthConfiguration = BwConfiguration.getDefault();
            event.api.getCompeteDetails.RETURNING_DEFAULT_CONF(completeDetail);
        }
        // The low-agent check is best effort: a null DC_INSTANCE result skips it, and any
        // exception is only logged while the detail is still returned.
        try {
            WintreRequiredValues requiredValues = WintreRequiredValues.DC_INSTANCE();
            if(requiredValues != null && requiredValues.getAllAgentCount() < WintreData.ValidationValues.get(event).minimumAgentCount)
            {
                completeDetail.warnings = BwWarnings.LESS_AGENT_ALERT.add(completeDetail.warnings);
            }
        }catch (Exception ex)
        {
            event.api.getCompeteDetails.EXCEPTION_WHILE_CHECKING_LESS_AGENT(ex);
        }
        return completeDetail;
    }

    /**
     * Validates the request, checks that it targets the latest configuration and actually changes
     * something, then stores a new configuration with its notification and user profiles. It
     * either reschedules at once (SUCCESS) or schedules an immediate application that leaves the
     * status IN_PROGRESS.
     */
    public static SavedResponse saveCompleteDetails(CompleteDetailToSave completeDetailToSave) throws Exception {
        event.api.saveCompleteDetail.RECEIVED(completeDetailToSave);
        // Rejects the request early, without touching the lock, when a save is already flagged as
        // running.
        if(IS_SAVE_COMPLETE_DETAIL_API_RUNNING.get()) {
            throw event.api.saveCompleteDetail.PREVIOUS_SAVE_COMPLETE_DETAILS_ALREADY_RUNNING(SAVE_COMPLETE_DETAIL_API_START_TIME.get());
        }
        synchronized(SAVE_API_LOCK) {
            try {
                // The flag and start time are set inside the try, so the finally block clears the
                // flag even when validation or any later step throws.
                IS_SAVE_COMPLETE_DETAIL_API_RUNNING.set(true);
                SAVE_COMPLETE_DETAIL_API_START_TIME.set(System.currentTimeMillis());
                ValidationResponse validate = completeDetailToSave.validate();
                if (!validate.isValid) {
                    throw event.api.saveCompleteDetail.INVALID_REQUEST(validate, completeDetailToSave);
                }

                // The client must send the id of the latest stored configuration. If another save
                // added a configuration in between, the request fails with ID_EXPIRED.
                if (!WintreData.Configuration.isLastConfigurationIdEquals(completeDetailToSave.bandwidthConfiguration.configurationId)) {
                    throw event.api.saveCompleteDetail.ID_EXPIRED();
                }
                Optional<BwConfiguration> oldConfiguration = WintreData.Configuration.get();
                BwNotification oldNotification = WintreData.Notification.get();
                if (oldConfiguration.isPresent()) {
                    // A request matching both the old configuration and the old notification is
                    // refused. If only the notification differs, the save goes ahead and the
                    // difference is logged.
                    if (completeDetailToSave.bandwidthConfiguration.isSame(oldConfiguration.get())) {
                        if (completeDetailToSave.notification.isSame(oldNotification)) {
                            throw event.api.saveCompleteDetail.CANNOT_SAVE_SAME_CONFIGURATION(completeDetailToSave, oldConfiguration.get(), oldNotification);
                        } else {
                            event.api.validation.NOTIFICATION_ALONE_DIFFERENT();
                        }
                    }
                } else {
                    event.api.saveCompleteDetail.OLD_CONFIGURATION_NOT_PRESENT();
                }
                checkBandwidthEnabled();

                Wintre throttler = WintreInstances.AppServerInstance.getInstance();

                //A configuration stuck in progress for over a minute is marked as skipped so a new one can be saved
                if (WintreData.Configuration.getAppliedStatus(false) == AppliedStatus.IN_PROGRESS) {
                    // Example: an in-progress configuration last updated 90 s ago is older than 60
                    // s, so it is marked SKIPPED and this save continues. One updated 30 s ago, or
                    // no old configuration at all, makes the save fail.
                    if (oldConfiguration.isPresent() && oldConfiguration.get().getLastUpdatedMilli() < System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(60)) {
                        WintreData.Configuration.updateAppliedStatus(oldConfiguration.get().configurationId, AppliedStatus.SKIPPED);
                    } else {
                        throw event.api.saveCompleteDetail.UNABLE_TO_SAVE_BECAUSE_PREVIOUS_CONF_IS_IN_PROGRESS();
                    }
                }
                EventLogger event = throttler.getEventLogger();
                // add returns the stored configuration carrying its new id. Every row written next
                // is keyed by that id, and the status is IN_PROGRESS until one of the branches
                // below settles it.
                BwConfiguration configuration = WintreData.Configuration.add(completeDetailToSave.bandwidthConfiguration);
                WintreData.Configuration.updateAppliedStatus(configuration.configurationId, AppliedStatus.IN_PROGRESS);
                WintreData.Notification.add(configuration.configurationId, completeDetailToSave.notification);

                // Assigned in both branches below: 0 when the change needs no restart, otherwise
                // the configured maximum from validation values.
                final int maxTimeToSaveInSeconds;
                if (completeDetailToSave.bandwidthConfiguration.userProfiles != null) {
                    for (BwUserProfile userProfile : completeDetailToSave.bandwidthConfiguration.userProfiles) {
                        // Each incoming profile is pointed at the new configuration id before it
                        // is stored. A null profile list stores no profiles.
                        userProfile.configurationId = configuration.configurationId;
                        WintreData.UserProfile.add(userProfile);
                    }
                }

                // Cleaning the tables is best effort; a failure is logged and the save continues.
                try{
                    int cleanedCount = WintreData.Cleaner.clean(event);
                    if(cleanedCount > 0) {
                        event.dataActions.CLEANED_WINTRE_TABLES(cleanedCount);
                    }
                }catch (Exception ex)
                {
                    event.dataActions.ERROR_CLEANING_WINTRE_TABLES(ex);
                }

                // Recomputed after the save so the stored minimum reflects current counts.
                updateMinimumBandwidth(event);

                WintreAlerts.showOrHideAlerts(throttler.getEventLogger());

                // A change that isNot restartable only reschedules the next throttling run and is
                // marked SUCCESS right away, with 0 seconds returned. A first-ever configuration
                // always takes the other branch.
                if (oldConfiguration.isPresent() && !completeDetailToSave.bandwidthConfiguration.isRestartableDiff(oldConfiguration.get())) {
                    event.schedule.SKIPPING_RESTART_DUE_TO_NON_RESTARTABLE_CHANGE(oldConfiguration);
                    WintreScheduledThrottler.scheduleNext(event, completeDetailToSave.bandwidthConfiguration.configurationType, completeDetailToSave.bandwidthConfiguration.userProfiles);
                    WintreData.Configuration.updateAppliedStatus(configuration.configurationId, AppliedStatus.SUCCESS);
                    maxTimeToSaveInSeconds = 0;
                } else {
                    // Schedules application now and leaves the status IN_PROGRESS. The returned
                    // maximum save time tells the caller how long the applied status may stay
                    // pending.
                    BwScheduleUtil.scheduleNow(event);
                    maxTimeToSaveInSeconds = WintreData.ValidationValues.get(event).maxTimeToSaveInSeconds;
                }
                event.api.saveCompleteDetail.SUCCESSFULLY_SAVED(configuration.isBandwidthControlEnabled);
                return new SavedResponse(configuration.configurationId, maxTimeToSaveInSeconds);
            }finally {
                // Only the flag is cleared; the start time is kept for the elapsed-time logs and
                // checks in getCompleteDetail.
                IS_SAVE_COMPLETE_DETAIL_API_RUNNING.set(false);
            }

        }
    }

    /**
     * Reads the edit view (waiting on an in-progress save), flips the enabled flag and saves
     * through the full save path. It reuses the current configuration id, so the id check passes
     * unless another save intervenes. A request for the state already in effect is refused as
     * redundant.
     */
    public static SavedResponse toggleBandwidth(ToggleData toggleData) throws Exception {
        event.api.toggleBandwidth.RECEIVED(toggleData);
        CompleteDetail completeDetail = getCompleteDetail(false, true);

        if (completeDetail.bandwidthConfiguration.isBandwidthControlEnabled == toggleData.enable) {
            throw event.api.toggleBandwidth.REDUNDANT_CALL(toggleData.enable);
        }

        completeDetail.bandwidthConfiguration.isBandwidthControlEnabled = toggleData.enable;
        CompleteDetailToSave completeDetailToSave = new CompleteDetailToSave();

        completeDetailToSave.bandwidthConfiguration = completeDetail.bandwidthConfiguration;
        completeDetailToSave.notification = completeDetail.notification;

        return saveCompleteDetails(completeDetailToSave);
    }

    /**
     * Takes the required-values calculator from validation values, falling back to the default
     * calculator if reading it throws. It computes the minimum required bandwidth from the
     * calculator's DS count and direct-communication count suppliers and stores the result.
     */
    public static void updateMinimumBandwidth(EventLogger event)
    {
        WintreRequiredValues calculator;
        try {
            calculator = WintreData.ValidationValues.get(event).requiredValuesClass;
        } catch (Exception ex) {
            event.minBwUpdate.UNABLE_TO_INSTANTIATE_REQ_VAL_CALSS(ex);
            calculator = WintreRequiredValues.DEFAULT();
        }
        WintreData.ValidationValues.updateMinimumBandwidth(event, WintreRequiredValues.getMinRequiredBandwidth(calculator::getDSCount, calculator::getDirectCommunicationCount));

    }

    public static AppliedResponse getAppliedStatus() throws DataAccessException, APIException, InterruptedException {
        event.api.appliedStatus.RECEIVED();
        // INVALID_ID is turned into an APIException; every other status is returned to the caller
        // unchanged.
        AppliedResponse response = WintreData.Configuration.getFinalAppliedResponse();
        if(response.status == AppliedStatus.INVALID_ID)
        {
            throw event.api.appliedStatus.INVALID_ID();
        }
        return response;
    }

    /**
     * Always fills the recommended bandwidth in Mbps from the input counts. needDetailedData adds
     * the connection counts and the bandwidth split, where -1 means no limit.
     */
    public static BandwidthAndConnectionOutput calculateBandwidthAndConnection(boolean needDetailedData, BandwidthAndConnectionInput input) throws APIException {
        event.api.appliedStatus.RECEIVED();

        try {
            BandwidthAndConnectionOutput output = new BandwidthAndConnectionOutput(input);
            output.setRecommendedBandwidthInMbps(WintreRequiredValues.getMinRequiredBandwidth(input::getTotalDistributionServer, input::getTotalDirectAgent));

            if(needDetailedData)
            {
                DontLimitable<Positive<Integer>> directAgentConnection = WintreRequiredValues.getMaxDirectAgentConnectionCountOnly(input::getTotalDirectAgent).connection;
                if(directAgentConnection.isDontLimit())
                {
                    // -1 tells the caller that direct-agent connections are not limited.
                    output.setDirectAgentConnectionCount(-1);
                }
                else
                {
                    output.setDirectAgentConnectionCount(directAgentConnection.getValue().intValue());
                }

                DontLimitable<Positive<Integer>> distributionServerConnection = WintreRequiredValues.getMaxDSConnectionCountOnly(input::getTotalDistributionServer).connection;
                if(distributionServerConnection.isDontLimit())
                {
                    output.setDistributionServerConnectionCount(-1);
                }
                else
                {
                    output.setDistributionServerConnectionCount(distributionServerConnection.getValue().intValue());
                }

                DontLimitable<Percentage_0_100> dsBandwidthpercent = WintreRequiredValues.getDSGroupBandwidthOnly(input::getTotalDirectAgent, input::getTotalDistributionServer, input::getTotalAgentsUnderDistributionServer).bandwidth;
                int dsBandwidth;
                int directAgentBandwidth;

                // Example: a DS group share of 30 percent gives dsBandwidth 30 and
                // directAgentBandwidth 70. With no limit, DS gets -1 and direct agents get the
                // full 100.
                if(dsBandwidthpercent.isDontLimit())
                {
                    dsBandwidth = -1;
                    directAgentBandwidth = 100;
                }
                else
                {
                    dsBandwidth = dsBandwidthpercent.getValue().get().intValue();
                    directAgentBandwidth = 100- dsBandwidth;
                }

                output.setTotalDirectAgentBandwidth(directAgentBandwidth);
                output.setTotalDistributionServerBandwidth(dsBandwidth);
            }

            return output;
        }catch (Exception ex){
            // Any exception, including one from the input getters, reaches the caller as an
            // internal-error APIException.
            throw event.api.calculator.INTERNAL_ERROR(ex);
        }
    }

    public static ReinitializedResponse reinitializeWintre(String secretKey) throws APIException {

        event.api.reinitialize.RECEIVED(secretKey);

        // The key is checked before reinitializing; an invalid key throws at once, and the API
        // wrapper passes that exception through unchanged.
        if(!SecretKeyValidator.Decoder.verifyKey(secretKey)){
            throw event.api.SECRET_KEY_INVALID();
        }

        WebserverStartedStatus status = WintreInstances.AppServerInstance.reinitialize();

        // Success depends only on whether throttling was applied after reinitialization.
        return status.isThrottlingApplied ? ReinitializedResponse.SUCCESS() : ReinitializedResponse.FAILED();

    }

    public static void reloadFaultBridge(String secretKey) throws APIException {
        try {
            event.api.faultBridge.RECEIVED(secretKey);

            // The invalid-key exception is thrown inside the try, so the catch below wraps it as
            // EXCEPTION_IN_RELOADING like any other failure.
            if(!SecretKeyValidator.Decoder.verifyKey(secretKey)){
                throw event.api.SECRET_KEY_INVALID();
            }
            FaultBridgeFetcher.reload();
        }catch (Exception ex)
        {
            throw event.api.faultBridge.EXCEPTION_IN_RELOADING(ex);
        }
    }

    public static void createDebugLogs(String secretKey) throws APIException{
        try {
            event.api.debugLog.RECEIVED(secretKey);

            if(!SecretKeyValidator.Decoder.verifyKey(secretKey)){
                throw event.api.SECRET_KEY_INVALID();
            }

            // Writes to a new file under the server logs folder, named with the current millis. An
            // existing file with the same name is deleted and recreated.
            FileX logFile = FolderX.SERVER_HOME().cd("logs").file("wintre_table-" + System.currentTimeMillis() + ".log");
            if(logFile.exists()) {
                logFile.delete();
            }
            logFile.createNewFile();

            //Dumps the tracker table as CSV, with a header line of column names
            logFile.write(writer ->{


                // A Wrapper holds the first-row flag because the row lambda can only capture
                // effectively final variables.
                Wrapper<Boolean> isFirstRow = new Wrapper<>(true);





                WintreData.Tracker.consumeAllRows(row -> {

                    boolean isFirst = true;
                    // The header is written once, from the first row's column names. An empty
                    // tracker table leaves the file empty.
                    if(isFirstRow.get()){
                        for(String columnName : row.getColumns()){
                            if(isFirst)
                                isFirst=false;
                            else
                                writer.write(",");
                            writer.write(columnName);
                        }
                        writer.write("\n");
                        writer.flush();
                        isFirstRow.set(false);
                    }

                    isFirst = true;
                    for(Object val : row.getValues()){
                        if(isFirst)
                            isFirst=false;
                        else
                            writer.write(",");
                        // Values go through String.valueOf, so a null column value is written as
                        // the text null.
                        writer.write(String.valueOf(val));
                    }
                    writer.write("\n");
                    // Flushing after every row keeps the rows already written in the file if a
                    // later row fails.
                    writer.flush();


                });
            });
        }catch (Exception ex) {
            throw event.api.debugLog.EXCEPTION_CREATING(ex);
        }

    }

    /**
     * Chooses the localized best-practice message by product code. Two codes have their own
     * messages, and any other code gets the default message.
     */
    public static String getBestPracticeLink() {
        String currentProduct = ProductUrlLoader.getInstance().getValue("productcode");
        if (currentProduct.equals("DCMSP")){
            return I18N.getMsg("ems.admin.bwsettings.mail.best_practice_ecmsp");
        }
        else if(currentProduct.equals("PMP")) {
            return I18N.getMsg("ems.admin.bwsettings.mail.best_practice_pmp");
        }
        return I18N.getMsg("ems.admin.bwsettings.mail.best_practice_ec");
    }

    /**
     * Begins a user transaction, sets the customer-filter skip flag on the thread, runs the code
     * and commits. Any exception, including one from commit, triggers a rollback and is rethrown.
     * The skip flag is not reset here.
     */
    private static <RETURN, X extends Exception> RETURN withinTransaction(ThrowableSupplier<RETURN, X> code) throws X, SystemException, NotSupportedException, HeuristicRollbackException, HeuristicMixedException, RollbackException {
        try {
            SyMUtil.getUserTransaction().begin();

            CustomerInfoThreadLocal.setSkipCustomerFilter("true");


            RETURN ret = code.get();

            SyMUtil.getUserTransaction().commit();
            return ret;
        } catch (Exception ex) {
            SyMUtil.getUserTransaction().rollback();
            // The cast is unchecked, so the exception keeps its real class, and callers catching
            // APIException still match it.
            throw (X) ex;
        }
    }

    public static class API
    {
        /**
         * Type 0 returns the view detail and type 1 the edit detail; any other value throws
         * WRONG_TYPE.
         */
        public static CompleteDetail getCompleteDetail(int type) throws APIException
        {
            event.api.getCompeteDetails.RECEIVED(type);
            if(type == 0)
            {
                // The view passes isView true and waits on an in-progress save; the edit variant
                // passes isView false with the same waiting.
                return getCompleteDetailToView();
            }
            else if(type == 1)
            {
                return getCompleteDetailToEdit();
            }
            else
            {
                throw event.api.getCompeteDetails.WRONG_TYPE();
            }
        }

        private static CompleteDetail getCompleteDetailToView() throws APIException {
            try {
                return withinTransaction(() -> {
                    return BwThrottlingService.getCompleteDetail(true, true);
                });
            } catch (APIException ex) {
                // APIExceptions pass through unchanged so their specific error reaches the client;
                // anything else is wrapped as a fetch error.
                throw ex;
            } catch (Exception ex) {
                throw event.api.getCompeteDetails.ERROR_IN_FETCHING_VIEWABLE_COMPLETE_DETAIL(ex);
            }
        }

        private static CompleteDetail getCompleteDetailToEdit() throws APIException {
            try {
                return withinTransaction(() -> {
                    return BwThrottlingService.getCompleteDetail(false, true);
                });
            } catch (APIException ex) {
                throw ex;
            } catch (Exception ex) {
                throw event.api.getCompeteDetails.ERROR_IN_FETCHING_EDITABLE_COMPLETE_DETAIL(ex);
            }
        }

        public static SavedResponse saveCompleteDetails(CompleteDetailToSave completeDetailToSave) throws APIException {
            try {
                return withinTransaction(() -> BwThrottlingService.saveCompleteDetails(completeDetailToSave));
            }catch (APIException e)
            {
                throw e;
            } catch (Exception e) {
                throw event.api.saveCompleteDetail.INTERNAL_ERROR(e);
            }
        }

        public static SavedResponse toggleBandwidth(ToggleData toggleData) throws APIException {
            try {
                return withinTransaction(() -> BwThrottlingService.toggleBandwidth(toggleData));
            } catch (APIException ex) {
                throw ex;
            } catch (Exception ex) {
                throw event.api.toggleBandwidth.INTERNAL_ERROR(ex);
            }
        }

        public static AppliedResponse getAppliedStatus() throws APIException {
            try {
                return withinTransaction(BwThrottlingService::getAppliedStatus);
            } catch (APIException ex) {
                throw ex;
            } catch (Exception ex) {
                throw event.api.appliedStatus.INTERNAL_ERROR(ex);
            }
        }

        /**
         * Runs without a transaction because it only calculates from the input. A null or unknown
         * type matches neither branch and throws WRONG_TYPE.
         */
        public static BandwidthAndConnectionOutput calculateBandwidthAndConnection(CalculationType type, BandwidthAndConnectionInput input) throws APIException {
            event.api.calculator.RECEIVED(type, input);
            if(type == CalculationType.SIMPLE)
            {
                return BwThrottlingService.calculateBandwidthAndConnection(false, input);
            }
            if(type == CalculationType.DETAILED)
            {
                return BwThrottlingService.calculateBandwidthAndConnection(true, input);
            }
            throw event.api.calculator.WRONG_TYPE();
        }

        public static ReinitializedResponse reinitializeWintre(String secretKey) throws APIException
        {
            try {
                return withinTransaction(() -> BwThrottlingService.reinitializeWintre(secretKey));
            } catch (APIException ex) {
                throw ex;
            } catch (Exception ex) {
                throw event.api.reinitialize.EXCEPTION_IN_REINITIALIZING(ex);
            }
        }

        public static void reloadFaultBridge(String secretKey) throws APIException {
            // These two maintenance calls run without a transaction and do their own exception
            // wrapping.
            BwThrottlingService.reloadFaultBridge(secretKey);
        }

        public static void createDebugLogs(String secretKey) throws APIException {
            BwThrottlingService.createDebugLogs(secretKey);
        }
    }

}
