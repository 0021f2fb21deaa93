/*
 * Checks the app server throttler's start and its early exits. After startServer, the conf must
 * hold the generated header and api location between the markers, "nginx -t" must accept the file,
 * and nginx must refuse part of a burst from one agent unless the skip header is sent. The second
 * test makes initialize return early: once through a fault bridge property, once by deleting the
 * default conf properties file. The running instance must stay the same object. Each changed file
 * is restored in a finally block so later tests see the original setup.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.WintreTestBase;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.faultbridge.FaultBridgeFetcher;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The start allocates the groups, writes the limits between the markers and runs nginx
 * with them.
 */
class StartupJobTest extends WintreTestBase {
	private static final String NGINX_CONF = "nginx/conf/nginx.conf";

	/**
	 * Text strictly between the two markers, both excluded.
	 */
	private static String between(String text, String start, String end) {
		return text.substring(text.indexOf(start) + start.length(), text.indexOf(end));
	}

	/**
	 * Statuses of quick GETs of one direct agent on one connection, with or without the skip header.
	 */
	private static List<Integer> rapidGets(boolean skip) throws Exception {
		final HttpClient client = HttpClient.newHttpClient();
		// Every request goes to nginx's root as agent 7, so all of them count toward one per-agent
		// zone.
		final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + NGINX_PORT + "/")).header("X-Wintre-Agent-Id", "7");
		if (skip) {
			request.header("X-Wintre-Skip", "true");
		}
		final List<Integer> statuses = new ArrayList<>();
		// Twenty requests back to back with bodies discarded; only the statuses matter.
		for (int i = 0; i < 20; i++) {
			statuses.add(client.send(request.build(), HttpResponse.BodyHandlers.discarding()).statusCode());
		}
		return statuses;
	}

	@Test
	void startWritesTheLimitsAndRunsNginxWithThem() throws Exception {
		startServer();
		assertTrue(WintreInstances.AppServerInstance.hasInstance());
		final String conf = read(NGINX_CONF);
		final String header = between(conf, "#WINTRE_HEADER_START", "#WINTRE_HEADER_END");
		assertTrue(header.contains("map $http_x_wintre_skip $skip_throttling_overall"), header);
		assertTrue(header.contains("limit_req_zone $skip_throttling_per_agent zone="), header);
		assertTrue(header.contains("rate=600r/m;"), header);
		final String location = between(conf, "#WINTRE_LOCATION_START_api", "#WINTRE_LOCATION_END_api");
		assertTrue(location.contains("limit_req zone="), location);

		// The binary comes from the wintre.nginx.binary property, falling back to /usr/sbin/nginx.
		// The -t flag only tests the file under the HOME/nginx prefix, exit code 0 means valid,
		// and the merged output becomes the failure message.
		final Process check = new ProcessBuilder(System.getProperty("wintre.nginx.binary", "/usr/sbin/nginx"), "-t", "-p", HOME.resolve("nginx") + "/",
				"-c", "conf/nginx.conf", "-e", "logs/error.log").redirectErrorStream(true).start();
		final String checkOutput = new String(check.getInputStream().readAllBytes());
		assertEquals(0, check.waitFor(), checkOutput);

		// A pause before each burst so earlier requests have drained from the request rate window.
		Thread.sleep(1000);
		assertEquals(200, nginxGet());
		// Twenty quick requests for one agent must exceed the limit; limit_req refuses with 503 by
		// default.
		assertTrue(rapidGets(false).contains(503));
		Thread.sleep(1000);
		// With "X-Wintre-Skip: true" the same burst must pass with all 200s.
		final List<Integer> skipped = rapidGets(true);
		assertTrue(skipped.stream().allMatch(status -> status == 200), skipped.toString());
	}

	@Test
	void startStopsEarlyWithoutDefaultConfOrWhenFaultBridgeForbidsIt() throws Exception {
		startServer();
		final Wintre running = WintreInstances.AppServerInstance.getInstance();
		final String faultBridge = "conf/DeviceManagementOnpremise/Wintre/wintre_fault_bridge.properties";
		try {
			write(faultBridge, "noTraceForWintre=true\n");
			// Reload makes the fetcher read the property just written before initialize runs.
			FaultBridgeFetcher.reload();
			final WebserverStartedStatus status = WintreInstances.AppServerInstance.initialize();
			assertFalse(status.isStarted);
			assertFalse(status.isThrottlingApplied);
		} finally {
			// Deleting and reloading again keeps noTraceForWintre from reaching later tests.
			Files.deleteIfExists(HOME.resolve(faultBridge));
			FaultBridgeFetcher.reload();
		}
		// A refused initialize must leave the instance already registered in place.
		assertSame(running, WintreInstances.AppServerInstance.getInstance());

		final String defaultConf = "conf/DeviceManagementOnpremise/Wintre/wintre_default_conf.properties";
		// Saved first so the finally block can restore the deleted file.
		final String values = read(defaultConf);
		try {
			Files.delete(HOME.resolve(defaultConf));
			final WebserverStartedStatus status = WintreInstances.AppServerInstance.initialize();
			assertFalse(status.isStarted);
			assertFalse(status.isThrottlingApplied);
		} finally {
			write(defaultConf, values);
		}
		assertSame(running, WintreInstances.AppServerInstance.getInstance());
	}
}
