/*
 * Holds the result of a reinitialization as display text such as "Invalid Key", which Jackson
 * writes as a bare string.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.contains.ContainsText;

public enum  ReinitializedStatus implements ContainsText {
    SUCCESS("Success"),
    FAILED("Failed"),
    INVALID_KEY("Invalid Key"),
    ;

    private final String status;

    ReinitializedStatus(String status) {
        this.status = status;
    }

    @JsonCreator
    public static ReinitializedStatus convert(String status) {
        // Input is looked up against the same display text, not the constant name, and text that
        // matches nothing raises an IllegalArgumentException.
        return Objectz.throwIfNull(IFaceUtils.convert(ReinitializedStatus.values(), status), () -> new IllegalArgumentException("Invalid Status [" + status + "] for ReinitializedStatus"));
    }

    @JsonValue
    @Override
    public String getText() {
        return status;
    }
}
