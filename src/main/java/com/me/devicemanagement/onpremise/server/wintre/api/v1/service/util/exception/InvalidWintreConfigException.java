/*
 * Checked exception type whose four constructors forward message and cause to Exception; the
 * no-argument form leaves both unset.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception;

@SuppressWarnings("serial")
public class InvalidWintreConfigException extends Exception{
	public InvalidWintreConfigException() {
		
	}
	public InvalidWintreConfigException(String s) {
		super(s);
	}
	public InvalidWintreConfigException(String message, Throwable cause) {
        super(message, cause);
    }
	public InvalidWintreConfigException(Throwable cause) {
        super(cause);
    }
}
