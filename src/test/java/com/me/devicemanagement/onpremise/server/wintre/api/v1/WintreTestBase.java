package com.me.devicemanagement.onpremise.server.wintre.api.v1;

import com.me.devicemanagement.onpremise.server.start.WintreServer;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.WebserverActions;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.stream.Stream;

/**
 * Every test class runs on one copy of server/ in a temporary folder, set as server.home before
 * any class of the module loads; nginx listens on a free port of 127.0.0.1. The program is
 * started once, as the start joins it, and stopped with its nginx when the tests end.
 */
public abstract class WintreTestBase {
	protected static final Path HOME;
	/**
	 * Declared before the static block, so the port is already chosen when the block writes it
	 * into nginx.conf.
	 */
	protected static final int NGINX_PORT = freePort();
	/**
	 * Stays -1 until startServer runs.
	 */
	private static int apiPort = -1;

	static {
		try {
			// nginx workers run as nobody, so the copy must be readable by all.
			HOME = Files.createTempDirectory("wintre-home", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x")));
			// The default is a relative path, resolved against the working folder of the test run.
			final Path template = Paths.get(System.getProperty("server.template", "server"));
			try (Stream<Path> files = Files.walk(template)) {
				// Files.walk lists a folder before its contents, so each folder exists before its
				// files are copied. The template root maps to HOME itself.
				for (Path source : (Iterable<Path>) files::iterator) {
					final Path target = HOME.resolve(template.relativize(source).toString());
					if (Files.isDirectory(source)) {
						Files.createDirectories(target);
					} else {
						// Files.copy without options refuses an existing target. The temporary
						// folder is new, so nothing clashes.
						Files.copy(source, target);
					}
				}
			}
			// Only this exact address is rewritten, so the template must contain it for nginx to
			// use NGINX_PORT.
			replaceInFile("nginx/conf/nginx.conf", "127.0.0.1:18480", "127.0.0.1:" + NGINX_PORT);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Set last, so server.home never names a half-copied folder.
		System.setProperty("server.home", HOME.toString());
	}

	/**
	 * Starts the program on a free port the first time; later calls return the same port.
	 */
	protected static synchronized int startServer() {
		// The method is synchronized, so concurrent first calls start the program only once.
		if (apiPort == -1) {
			apiPort = freePort();
			WintreServer.start(apiPort);
			Runtime.getRuntime().addShutdownHook(new Thread(WintreServer::stop));
		}
		return apiPort;
	}

	protected static HttpResponse<String> call(String method, String pathAndQuery, String jsonBody) throws Exception {
		final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + startServer() + "/network-settings/" + pathAndQuery))
				.header("Content-Type", "application/json")
				.method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(jsonBody));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Status of a plain GET to the throttled nginx location.
	 */
	protected static int nginxGet() throws Exception {
		final HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + NGINX_PORT + "/")).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
	}

	protected static String read(String relativePath) throws IOException {
		final Path file = HOME.resolve(relativePath);
		// A missing file reads as an empty string, so replaceInFile on a missing file creates it
		// empty.
		return Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
	}

	protected static void write(String relativePath, String text) throws IOException {
		Files.createDirectories(HOME.resolve(relativePath).getParent());
		Files.writeString(HOME.resolve(relativePath), text, StandardCharsets.UTF_8);
	}

	protected static void replaceInFile(String relativePath, String from, String to) throws IOException {
		// Replaces every occurrence. Text that is not found leaves the content as it was, with no
		// error.
		write(relativePath, read(relativePath).replace(from, to));
	}

	private static int freePort() {
		// Port 0 lets the OS choose. The socket closes on return, which frees the port for the
		// caller to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A running nginx that takes every conf, for tests that drive Wintre without a real nginx.
	 */
	public static class RunningWebserver implements WebserverActions {
		public String startNginx() {
			return "";
		}

		public void stopNginx() {
		}

		public boolean isNginxRunning() {
			return true;
		}

		public boolean isNginxConfValid() throws Exception {
			return true;
		}

		public RestartOutput quickRestart() {
			return new RestartOutput(0, true);
		}
	}
}
