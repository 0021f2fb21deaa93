// Stand-in for the app server's API error: an HTTP status, an error code and an i18n key (or finished text).
package com.me.ems.framework.common.api.utils;

import javax.ws.rs.core.Response;

public class APIException extends Exception {
    private final Response.Status status;
    private final String errorCode;
    private final String messageKey;

    public APIException(Response.Status status, String errorCode, String messageKey) {
        super(errorCode + " : " + messageKey);
        this.status = status;
        this.errorCode = errorCode;
        this.messageKey = messageKey;
    }

    public Response.Status getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * An i18n key, or text that is already localised.
     */
    public String getMessageKey() {
        return messageKey;
    }
}
