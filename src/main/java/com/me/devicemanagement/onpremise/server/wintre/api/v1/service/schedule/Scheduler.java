package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule;

/**
 * The kinds of timed runs of the scheduled apply, with the name each is logged under.
 */
public enum Scheduler {
    /** The run at the next time-slot boundary. */
    SLOT_CHANGE("WintreScheduledThrottler"),
    /** The catch-up run after a major agent or distribution server change. */
    MODIFICATION("WintreModificationScheduler"),
    ;

    private final String name;

    Scheduler(String name) {
        this.name = name;
    }

    /**
     * Differs from name(): this is the logged text, for example SLOT_CHANGE logs as
     * WintreScheduledThrottler.
     */
    public String getName() {
        return name;
    }
}
