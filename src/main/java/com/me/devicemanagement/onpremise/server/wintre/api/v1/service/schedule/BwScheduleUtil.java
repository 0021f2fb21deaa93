package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Owns the one scheduler thread of this feature. Every scheduled apply runs on it, one at a time,
 * so two applies never overlap. The thread is a daemon and does not keep the server alive.
 */
public class BwScheduleUtil {

    /**
     * Poll interval while waiting for a save. With maxTimeToSaveInSeconds of 10, that is at most
     * about 50 reads.
     */
    private static final long SAVE_VISIBLE_POLL_MILLIS = 200;

    /**
     * Used only for the log line. Formatters are immutable and can be shared across threads.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * A single thread keeps applies serial. With more threads, a slot run and a catch-up run could
     * apply at the same time.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "WintreScheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Runs the scheduled apply at once on the scheduler thread, after the latest configuration id
     * seen by the caller (maybe inside an uncommitted save) is seen there too, or after
     * maxTimeToSaveInSeconds.
     */
    public static void scheduleNow(EventLogger event) {
        Optional<Long> savedConfigurationId;
        try {
            savedConfigurationId = latestConfigurationId();
        } catch (Exception ex) {
            // Without the id there is nothing to wait for. The run reads the data itself and
            // reports a failing read.
            event.schedule.EXCEPTION_OCCURRED_WHILE_CHECKING_AND_RUNNING_SCHEDULER_IF_NOT_RAN(ex);
            // Null, not empty: empty means no configuration yet and is still waited for.
            savedConfigurationId = null;
        }
        final Optional<Long> waitForConfigurationId = savedConfigurationId;
        EXECUTOR.execute(() -> {
            if (waitForConfigurationId != null) {
                // The wait blocks the only scheduler thread, so every other queued run waits
                // behind it.
                waitUntilVisible(waitForConfigurationId, WintreData.ValidationValues.get(event).maxTimeToSaveInSeconds);
            }
            WintreScheduledThrottler.run(event);
        });
    }

    /**
     * Logs the planned time and schedules the task for it; a time already past runs at once.
     */
    static ScheduledFuture<?> scheduleAt(EventLogger event, LocalDateTime time, Scheduler scheduler, Runnable task) {
        event.schedule.SCHEDULING_AT(time.format(DATE_FORMAT), time.format(TIME_FORMAT), scheduler);
        // Measured in the local zone, so a daylight-saving shift in between is counted.
        long delay = Math.max(0, Duration.between(ZonedDateTime.now(), time.atZone(ZoneId.systemDefault())).toMillis());
        // For example, a time 90 seconds ahead is scheduled at 90000 ms. Callers keep the future
        // to cancel it or read its remaining delay.
        return EXECUTOR.schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    private static Optional<Long> latestConfigurationId() throws Exception {
        Optional<BwConfiguration> configuration = WintreData.Configuration.get();
        return configuration.map(c -> c.configurationId);
    }

    /**
     * Polls until the latest stored configuration id is the expected one, or the time is up.
     */
    private static void waitUntilVisible(Optional<Long> configurationId, int maxSeconds) {
        // Wall-clock deadline, so a clock jump changes how long the wait lasts.
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(maxSeconds);
        try {
            // Optional equality: an expected empty ends at once if the store is still empty. If a
            // newer save lands first, the id never matches and the loop runs until the deadline.
            while (!latestConfigurationId().equals(configurationId) && System.currentTimeMillis() < deadline) {
                Thread.sleep(SAVE_VISIBLE_POLL_MILLIS);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag. The run then goes ahead without waiting.
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            // The run reads the same data next and reports the failure itself.
        }
    }
}
