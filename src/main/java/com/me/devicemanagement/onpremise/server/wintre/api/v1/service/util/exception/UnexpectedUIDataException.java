/*
 * Unchecked exception that extends RuntimeException, so it can be thrown without a throws clause;
 * its five constructors each forward to the matching superclass constructor, including the one
 * controlling suppression and stack-trace writability.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception;

public class UnexpectedUIDataException extends RuntimeException{
    public UnexpectedUIDataException() {
        super();
    }

    public UnexpectedUIDataException(String message) {
        super(message);
    }

    public UnexpectedUIDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public UnexpectedUIDataException(Throwable cause) {
        super(cause);
    }

    public UnexpectedUIDataException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
