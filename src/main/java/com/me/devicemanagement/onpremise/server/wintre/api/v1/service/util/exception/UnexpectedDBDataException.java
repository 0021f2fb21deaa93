/*
 * Checked exception whose five constructors each forward to the matching Exception constructor,
 * including the form that controls suppression and stack-trace writability; callers must declare
 * or catch it.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception;

public class UnexpectedDBDataException extends Exception{
	public UnexpectedDBDataException() {
		super();
	}
	
	public UnexpectedDBDataException(String message) {
		super(message);
	}
	
	public UnexpectedDBDataException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public UnexpectedDBDataException(Throwable cause) {
		super(cause);
	}
	
	public UnexpectedDBDataException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
