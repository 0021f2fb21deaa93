/*
 * Three checks that state enums implement; ConnectionState and RequestRateState each answer true
 * to exactly one.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

// UBL - Unlimited Blocked Limit
public interface UBL {
    public abstract boolean isUnlimited();

    public abstract boolean isBlocked();

    public abstract boolean isLimit();
}
