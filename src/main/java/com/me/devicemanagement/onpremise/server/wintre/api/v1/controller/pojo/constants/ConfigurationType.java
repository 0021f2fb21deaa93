/*
 * Maps the automatic and manual configuration modes to integer ids 0 and 1. Jackson writes a mode
 * as that bare integer and parses it back through convert, which raises an
 * IllegalArgumentException for any other id. toString returns the same id as text.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.framework.utility.track.anno.TrackerCreator;

public enum ConfigurationType implements ContainsId {

    AUTOMATIC(0),

    MANUAL(1),
    ;

    public final int id;
    /**
     * Fallback mode offered to callers; it is MANUAL, id 1, not the constant with id 0.
     */
    public static final ConfigurationType DEFAULT = MANUAL;

    ConfigurationType(int id) {
        this.id = id;
    }

    @JsonCreator
    @TrackerCreator
    public static ConfigurationType convert(int id) {
        return Objectz.throwIfNull(IFaceUtils.convert(ConfigurationType.values(), id), () -> new IllegalArgumentException("Invalid ID [" + id + "] for ConfigurationType"));
    }

    @JsonValue
    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String toString() {
        return id + "";
    }
}
