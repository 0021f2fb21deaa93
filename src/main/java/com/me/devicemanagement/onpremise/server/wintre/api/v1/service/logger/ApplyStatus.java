package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger;

/**
 * How an apply attempt ended; stored by name in the tracker row.
 */
public enum ApplyStatus {
    /**
     * Names are stored, so renaming a constant breaks rows already written.
     */
    SUCCESS,
    UNABLE_TO_MODIFY_CONF,
    EXCEPTION_OCCURRED,
    FAILED_GETTING_PROFILE_BARGAINER,
    ERROR_APPLYING_PROFILE,
}
