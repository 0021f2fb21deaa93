/*
 * Maps the two allocation modes to fixed integer ids. Jackson reads and writes a mode as that bare
 * integer through convert and getId. convert raises an IllegalArgumentException naming any id that
 * matches no constant. toString also returns the id, so string output matches the JSON form.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.framework.utility.track.anno.TrackerCreator;

public enum AllocationType implements ContainsId {

    ALL_DAYS(0),

    SPECIFIC_DAYS(1),
    ;

    /**
     * Fallback mode exposed to callers; it points at ALL_DAYS, id 0.
     */
    public static final AllocationType DEFAULT = ALL_DAYS;

    public final int id;

    AllocationType(int id) {
        this.id = id;
    }

    @JsonCreator
    @TrackerCreator
    public static AllocationType convert(int id){
        return Objectz.throwIfNull(IFaceUtils.convert(AllocationType.values(), id), () -> new IllegalArgumentException("Invalid ID [" + id + "] for AllocationType"));
    }

    @JsonValue
    @Override
    public Integer getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return id+"";
    }
}
