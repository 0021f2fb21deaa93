package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.WebserverActions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Runs "nginx -p SERVER_HOME/nginx/ -c conf/nginx.conf" with the binary named by the system
 * property wintre.nginx.binary (default /usr/sbin/nginx). Its pid file tells whether nginx runs.
 */
public class AppServerWebserverActions implements WebserverActions {
	private static final String BINARY_PROPERTY = "wintre.nginx.binary";
	private static final String DEFAULT_BINARY = "/usr/sbin/nginx";
	/**
	 * Each wait, for nginx to come up, go away or drop its old workers, gives up after 10000 ms
	 * and polls every 100 ms, so it makes about 100 checks.
	 */
	private static final long WAIT_IN_MS = 10000;
	private static final long POLL_IN_MS = 100;
	/**
	 * A single nginx command is killed after 60 seconds and reported as an IOException.
	 */
	private static final long COMMAND_TIMEOUT_IN_SECONDS = 60;

	private final EventLogger event;

	public AppServerWebserverActions(EventLogger event) {
		this.event = event;
	}

	/**
	 * Returns what nginx printed. After a zero exit it waits until the daemon has written its pid.
	 */
	@Override
	public String startNginx() throws Exception {
		event.webserverActions.START_WEBSERVER();
		final CommandOutput output = nginx();
		// A non-zero exit leaves no pid to wait for. The wait's own result is not checked here, so
		// callers ask isNginxRunning afterwards.
		if (output.exitCode == 0) {
			waitUntilRunning(true);
		}
		return output.text;
	}

	/**
	 * Graceful quit first; a fast stop when nginx is still up after the wait.
	 */
	@Override
	public void stopNginx() throws Exception {
		event.webserverActions.STOP_WEBSERVER();
		final long startTime = System.currentTimeMillis();
		// Stop is sent only when quit did not take nginx down within the wait, and each signal
		// waits up to WAIT_IN_MS.
		if (isRunning() && signal("quit") == false) {
			signal("stop");
		}
		// Both signals may have timed out, so the pid file is read again.
		if (isRunning()) {
			event.webserverActions.UNABLE_TO_STOP_WEBSERVER();
		} else {
			event.webserverActions.SUCCESSFULLY_STOPPED_WEBSERVER(startTime);
		}
	}

	@Override
	public boolean isNginxRunning() throws Exception {
		final boolean isRunning = isRunning();
		event.webserverActions.IS_WEBSERVER_RUNNING(isRunning);
		return isRunning;
	}

	@Override
	public boolean isNginxConfValid() throws Exception {
		final boolean isValid = nginx("-t").exitCode == 0;
		event.webserverActions.IS_WEBSERVER_CONF_VALID(isValid);
		return isValid;
	}

	/**
	 * Reloads a running nginx with a valid conf and returns once the old workers are gone; when
	 * the reload is refused nginx is stopped and started. A stopped nginx is started.
	 */
	@Override
	public RestartOutput quickRestart() throws Exception {
		event.webserverActions.QUICK_RESTARTING_WEBSERVER();
		final long startTime = System.currentTimeMillis();
		boolean isSuccess = false;
		try {
			if (isNginxRunning()) {
				// A running nginx whose conf is invalid is left untouched, and isSuccess stays
				// false.
				if (isNginxConfValid()) {
					// A reload returns before the new conf serves; old workers go once it does.
					final List<ProcessHandle> oldWorkers = master().map(m -> m.children().collect(Collectors.toList())).orElse(new ArrayList<>());
					isSuccess = nginx("-s", "reload").exitCode == 0;
					if (isSuccess) {
						// This returns after WAIT_IN_MS even if old workers remain, and the reload
						// still counts as a success.
						waitUntilExited(oldWorkers);
					} else {
						event.webserverActions.STOPPING_WEBSERVER_LITE_FOR_QUICK_RESTART();
						if (signal("quit") == false) {
							event.webserverActions.STOPPING_WEBSERVER_FORCED_FOR_QUICK_RESTART();
							signal("stop");
						}
						isSuccess = startForQuickRestart();
					}
				}
			} else {
				event.webserverActions.WEBSERVER_NOT_RUNNING_IN_LITE_CHECK();
				isSuccess = startForQuickRestart();
			}
		} catch (Exception ex) {
			// Any exception counts as a failure, but the time taken is still logged and returned.
			event.webserverActions.EXCEPTION_IN_QUICK_RESTARTING_NGINX(ex);
			isSuccess = false;
		}
		final long duration = System.currentTimeMillis() - startTime;
		event.webserverActions.TIME_TAKEN(duration);
		return new RestartOutput(duration, isSuccess);
	}

	private boolean startForQuickRestart() throws Exception {
		event.webserverActions.STARTING_WEBSERVER_LITE_FOR_QUICK_RESTART();
		startNginx();
		return isNginxRunning();
	}

	/**
	 * Sends the signal and waits for nginx to go; true when it has.
	 */
	private boolean signal(String signal) throws IOException, InterruptedException {
		nginx("-s", signal);
		return waitUntilRunning(false);
	}

	private boolean waitUntilRunning(boolean isRunning) throws IOException, InterruptedException {
		final long endTime = System.currentTimeMillis() + WAIT_IN_MS;
		// This returns true at once when the pid file already shows the wanted state.
		while (isRunning() != isRunning) {
			if (System.currentTimeMillis() > endTime) {
				return false;
			}
			Thread.sleep(POLL_IN_MS);
		}
		return true;
	}

	private void waitUntilExited(List<ProcessHandle> processes) throws InterruptedException {
		final long endTime = System.currentTimeMillis() + WAIT_IN_MS;
		// An empty list returns at once.
		while (processes.stream().anyMatch(ProcessHandle::isAlive) && System.currentTimeMillis() <= endTime) {
			Thread.sleep(POLL_IN_MS);
		}
	}

	private boolean isRunning() throws IOException {
		return master().isPresent();
	}

	/**
	 * The live nginx master named in the pid file.
	 */
	private Optional<ProcessHandle> master() throws IOException {
		final FileX pidFile = prefix().cd("logs").file("nginx.pid");
		if (pidFile.exists() == false) {
			return Optional.empty();
		}
		// The pid file must hold a decimal pid, because other text makes Long.parseLong throw
		// NumberFormatException.
		final String pid = new String(Files.readAllBytes(pidFile.toPath())).trim();
		if (pid.isEmpty()) {
			return Optional.empty();
		}
		// A stale pid file whose process has gone reads as not running.
		return ProcessHandle.of(Long.parseLong(pid)).filter(ProcessHandle::isAlive);
	}

	private FolderX prefix() {
		return FolderX.SERVER_HOME().cd("nginx");
	}

	/**
	 * Runs nginx on the prefix with the given options. The output goes through a file, because the
	 * daemon nginx leaves behind may keep a pipe open.
	 */
	private CommandOutput nginx(String... options) throws IOException, InterruptedException {
		final FolderX prefix = prefix();
		// The error log is kept inside the prefix, so its folder must exist before nginx runs.
		prefix.cd("logs").mkdirs();
		// The prefix ends with a separator so the relative conf and log paths resolve inside it.
		final List<String> command = new ArrayList<>(Arrays.asList(
				System.getProperty(BINARY_PROPERTY, DEFAULT_BINARY),
				"-p", prefix.getAbsolutePath() + File.separator,
				"-c", "conf/nginx.conf",
				"-e", "logs/error.log"));
		command.addAll(Arrays.asList(options));
		// Each call gets its own temp file, so concurrent commands do not mix their output. The
		// file is deleted even on a timeout.
		final File outputFile = File.createTempFile("wintre_nginx", ".out");
		try {
			// Both streams go into the one file, so the returned text also holds what nginx wrote
			// to stderr.
			final Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(outputFile).start();
			if (process.waitFor(COMMAND_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS) == false) {
				process.destroyForcibly();
				throw new IOException("Nginx did not finish in " + COMMAND_TIMEOUT_IN_SECONDS + " seconds : " + command);
			}
			return new CommandOutput(process.exitValue(), new String(Files.readAllBytes(outputFile.toPath())).trim());
		} finally {
			outputFile.delete();
		}
	}

	/**
	 * The exit code and the trimmed combined output of one nginx run.
	 */
	private static class CommandOutput {
		final int exitCode;
		final String text;

		CommandOutput(int exitCode, String text) {
			this.exitCode = exitCode;
			this.text = text;
		}
	}
}
