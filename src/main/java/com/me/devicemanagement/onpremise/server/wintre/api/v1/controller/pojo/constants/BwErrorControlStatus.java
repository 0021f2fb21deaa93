/*
 * Lists reasons why bandwidth error control is off, each with display text and a numeric id. JSON
 * uses only the text. convert resolves incoming text back to a constant and raises an
 * IllegalArgumentException for text that matches nothing. The id stays available to Java callers
 * but is kept out of serialization.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.framework.utility.contains.ContainsText;
import com.me.devicemanagement.framework.utility.track.anno.TrackerCreator;

public enum BwErrorControlStatus implements ContainsText, ContainsId {

    DISABLED_MANUALLY("Disabled Manually", 1),

    PREVIOUS_CONF_FAILED("Previous Configuration failed", 2),
    ;

    private final String status;
    private final int id;

    BwErrorControlStatus(String status, int id) {
        this.status = status;
        this.id = id;
    }
    @JsonCreator
    @TrackerCreator
    public static BwErrorControlStatus convert(String status){
        return Objectz.throwIfNull(IFaceUtils.convert(BwErrorControlStatus.values(), status), () -> new IllegalArgumentException("Invalid Status [" + status + "] for BwErrorControlStatus"));
    }

    @JsonValue
    @Override
    public String getText() {
        return status;
    }

    @JsonIgnore
    @Override
    public Integer getId() {
        return this.id;
    }

    @JsonIgnore
    @Override
    public String getIdStr() {
        return ContainsId.super.getIdStr();
    }
}
