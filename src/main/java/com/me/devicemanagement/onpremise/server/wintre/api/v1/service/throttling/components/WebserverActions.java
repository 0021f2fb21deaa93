/*
 * Abstracts control of the nginx process for the throttler: starting, stopping, checking whether
 * it runs, validating its configuration and a quick restart.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components;

public interface WebserverActions {
    public String startNginx() throws Exception;

    public void stopNginx() throws Exception;

    public boolean isNginxRunning() throws Exception;

    public boolean isNginxConfValid() throws Exception;

    /**
     * Plain negation of isNginxRunning, so it throws whatever that method throws.
     */
    public default boolean isNginxNotRunning() throws Exception {
        return isNginxRunning() == false;
    }

    public RestartOutput quickRestart() throws Exception;

    /**
     * Immutable result of quickRestart, giving how long the restart took and whether it succeeded.
     */
    public static class RestartOutput {
        public final long durationInMs;
        public final boolean isSuccess;

        public RestartOutput(long durationInMs, boolean isSuccess) {
            this.durationInMs = durationInMs;
            this.isSuccess = isSuccess;
        }
    }
}
