package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger;

/**
 * Why an apply attempt failed, kept as the text of the exception for the tracker row.
 */
public class ApplyFailedReason {
    private final String reason;

    public ApplyFailedReason(Exception e) {
        // String.valueOf gives the text "null" for a null exception instead of throwing.
        this.reason = String.valueOf(e);
    }

    @Override
    public String toString() {
        return reason;
    }
}
