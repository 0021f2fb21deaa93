package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

/**
 * How nginx is brought up after the conf is written: a fresh start, or a restart of a running
 * nginx.
 */
public enum WebserverSS {
	START,
	/**
	 * RESTART keeps a running nginx serving: it reloads first and stops and starts only when that
	 * fails.
	 */
	RESTART
}
