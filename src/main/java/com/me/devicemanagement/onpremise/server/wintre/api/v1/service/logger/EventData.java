package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Event state of one EventLogger: whether its first API call has been seen, and the stored
 * configuration count behind the first-save check.
 */
public class EventData {
    private final AtomicBoolean isFirstAPI = new AtomicBoolean(true);

    /**
     * True only for the first call on this instance.
     */
    public boolean isFirstAPI() {
        // getAndSet tests and clears in one atomic step, so concurrent callers get true only once.
        return isFirstAPI.getAndSet(false);
    }

    /**
     * Counts the stored configurations on every call.
     */
    public boolean isOneConfigurationPresent() throws DataAccessException {
        // Not cached: every call reads storage and may throw.
        return WintreData.Configuration.count() == 1;
    }
}
