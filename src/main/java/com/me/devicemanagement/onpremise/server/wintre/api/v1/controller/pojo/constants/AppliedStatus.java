/*
 * Tracks the outcome of an apply operation as a nullable integer id, and NONE stands for a missing
 * id when JSON is read or written. isFinalStatus separates the single running state, IN_PROGRESS,
 * from the finished ones.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.contains.ContainsId;

public enum AppliedStatus implements ContainsId {

    IN_PROGRESS(0),

    SUCCESS(1),

    FAILED(2),

    INVALID_ID(3),

    SKIPPED(4),

    NONE(null),
    ;

    private final Integer type;

    AppliedStatus(Integer type) {
        this.type = type;
    }

    @JsonCreator
    public static AppliedStatus convert(Integer type) {
        // A null id is checked before the lookup because NONE's own id is null; for example, a
        // JSON null becomes NONE rather than an error.
        if (type == null) {
            return AppliedStatus.NONE;
        }
        return Objectz.throwIfNull(IFaceUtils.convert(AppliedStatus.values(), type), () -> new IllegalArgumentException("Unknown type : " + type));
    }

    @JsonValue
    @Override
    public Integer getId() {
        return this.type;
    }

    @JsonIgnore
    public boolean isFinalStatus() {
        return this == SUCCESS || this == FAILED || this == INVALID_ID || this == SKIPPED || this == NONE;
    }
}
