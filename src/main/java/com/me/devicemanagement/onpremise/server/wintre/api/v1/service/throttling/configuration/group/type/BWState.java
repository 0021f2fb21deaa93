/*
 * Three modes for a limit: none, a percentage, or an absolute amount.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

public enum BWState {
    DONT_LIMIT,
    PERCENT,
    ABSOLUTE
}
