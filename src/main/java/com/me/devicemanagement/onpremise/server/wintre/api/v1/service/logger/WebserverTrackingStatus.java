package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger;

/**
 * Webserver result of a failed apply attempt, by start state (start or restart) and by which of
 * starting and throttling failed; stored by name in the tracker row.
 */
public enum WebserverTrackingStatus {
    /**
     * Stored by name, so a renamed constant no longer matches rows already written.
     */
    UNABLE_TO_START_AND_APPLY_THROTTLING,
    UNABLE_TO_RESTART_AND_APPLY_THROTTLING,
    APPLIED_THROTTLING_BUT_UNABLE_TO_START,
    APPLIED_THROTTLING_BUT_UNABLE_TO_RESTART,
    STARTED_BUT_FAILED_THROTTLING,
    RESTARTED_BUT_FAILED_THROTTLING,
}
