package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

/**
 * Result of a start or restart: whether nginx runs, whether it runs with throttling, and what
 * nginx printed while starting (null when nothing was run).
 */
public class WebserverStartedStatus {
	/**
	 * A status can have isThrottlingApplied true with isStarted false, when the conf could not be
	 * put back and nginx did not come up.
	 */
	public final boolean isStarted;
	public final boolean isThrottlingApplied;
	public final String consoleText;

	public WebserverStartedStatus(boolean isStarted, boolean isThrottlingApplied, String consoleText) {
		this.isStarted = isStarted;
		this.isThrottlingApplied = isThrottlingApplied;
		this.consoleText = consoleText;
	}

	/**
	 * Nginx was not started by the throttler.
	 */
	public static WebserverStartedStatus notStarted() {
		return new WebserverStartedStatus(false, false, null);
	}

	/**
	 * Nginx keeps running, but without (new) throttling.
	 */
	public static WebserverStartedStatus notThrottled() {
		// This reports running without asking nginx, so callers use it only when nginx is known to
		// run.
		return new WebserverStartedStatus(true, false, null);
	}

	/**
	 * The one flag gives both isStarted and isThrottlingApplied, so callers that report success
	 * through isThrottlingApplied see the given result.
	 */
	public static WebserverStartedStatus started(boolean isStarted, String consoleText) {
		return new WebserverStartedStatus(isStarted, isStarted, consoleText);
	}

	/**
	 * The console text cut to at most maxChars characters; empty when there is none.
	 */
	public String shortConsoleText(int maxChars) {
		// A restart never fills consoleText, so this gives an empty string rather than null.
		if (consoleText == null) {
			return "";
		}
		// maxChars must not be negative, or substring throws for any non-empty text. With maxChars
		// 5, "abcdefg" gives "abcde".
		return consoleText.length() > maxChars ? consoleText.substring(0, maxChars) : consoleText;
	}

	@Override
	public String toString() {
		return "Is Started            : " + isStarted + "\n"
				+ "Is Throttling Applied : " + isThrottlingApplied + "\n"
				+ "Console Text          : " + consoleText;
	}
}
