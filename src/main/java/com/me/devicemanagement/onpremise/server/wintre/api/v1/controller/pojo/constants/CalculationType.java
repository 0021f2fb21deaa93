/*
 * Names the two calculation modes. JSON carries the lowercase constant name, such as "detailed",
 * and toString returns the same text.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.contains.ContainsText;

public enum CalculationType implements ContainsText {

    SIMPLE,

    DETAILED;

    @JsonValue
    public String getText() {
        return this.name().toLowerCase();
    }

    @JsonCreator
    public static CalculationType convert(String type) {
        if (type == null) {
            return SIMPLE;
        }
        // Input is lowercased to match getText's lowercase form, so "DETAILED" and "Detailed"
        // resolve alike; a null type returns SIMPLE above instead of failing.
        return Objectz.throwIfNull(IFaceUtils.convert(CalculationType.values(), type.toLowerCase()), () -> new IllegalArgumentException("Unknown type : " + type));
    }

    @Override
    public String toString() {
        return this.getText();
    }
}
