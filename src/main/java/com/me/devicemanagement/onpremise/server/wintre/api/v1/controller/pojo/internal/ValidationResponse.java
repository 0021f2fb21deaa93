/*
 * Immutable outcome of a validation: a valid flag and, when invalid, an I18N key plus optional
 * format arguments that getI18NText resolves through I18N.getMsg.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.adventnet.i18n.I18N;

public class ValidationResponse {

	public final boolean isValid;
	public final String invalidReason;
	public final Object[] arguments;

	private ValidationResponse(boolean isValid, String invalidReason) {
		this(isValid, invalidReason, null);
	}

	private ValidationResponse(boolean isValid, String invalidReason, Object[] arguments) {
		this.isValid = isValid;
		this.invalidReason = invalidReason;
		this.arguments = arguments;
	}

	public static ValidationResponse VALID() {
		return new ValidationResponse(true, null);
	}

	/**
	 * A call with one argument resolves to this overload rather than the varargs one, so arguments
	 * stays null.
	 */
	public static ValidationResponse INVALID(String reason) {
		return new ValidationResponse(false, reason);
	}

	public static ValidationResponse INVALID(String reason, Object... arguments) {
		return new ValidationResponse(false, reason, arguments);
	}

	/**
	 * Null or empty arguments become an empty array, so getMsg always receives a non-null array.
	 */
	public String getI18NText() {
		if (arguments == null || arguments.length == 0) {
			return I18N.getMsg(invalidReason, new Object[0]);
		}
		return I18N.getMsg(invalidReason, arguments);
	}
}
