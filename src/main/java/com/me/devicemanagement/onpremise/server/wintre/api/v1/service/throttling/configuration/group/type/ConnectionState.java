/*
 * Connection limit state with one predicate per state. getState yields UNLIMITED when the value is
 * marked dont-limit and LIMIT otherwise, so it never returns BLOCKED; that state has to be chosen
 * elsewhere.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

import com.me.devicemanagement.framework.utility.datatype.DontLimitable;

public enum ConnectionState implements UBL {
    UNLIMITED,
    BLOCKED,
    LIMIT;


    @Override
    public boolean isUnlimited() {
        return this == UNLIMITED;
    }

    @Override
    public boolean isBlocked() {
        return this == BLOCKED;
    }

    @Override
    public boolean isLimit() {
        return this == LIMIT;
    }

    /**
     * Any value not marked dont-limit maps to LIMIT, whatever its size.
     */
    public static ConnectionState getState(DontLimitable<?> requestRate) {
        if (requestRate.isDontLimit()) {
            return UNLIMITED;
        }

        return LIMIT;
    }
}
