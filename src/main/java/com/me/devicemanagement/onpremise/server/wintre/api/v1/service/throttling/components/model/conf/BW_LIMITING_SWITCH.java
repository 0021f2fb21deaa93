/*
 * Two-valued on/off setting for bandwidth limiting, parsed from text and printed as the bare
 * constant name, because getText and toString both return name().
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf;

import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.contains.ContainsText;

import java.util.Objects;

public enum BW_LIMITING_SWITCH implements ContainsText {
    ON, OFF;

    @Override
    public String getText() {
        return name();
    }

    /**
     * Null text and a null lookup result both throw NullPointerException, so callers never receive
     * null from this method.
     */
    public static BW_LIMITING_SWITCH convert(final String text) {
        return Objects.requireNonNull(IFaceUtils.convertIgnoreCase(values(), Objects.requireNonNull(text)));
    }

    @Override
    public String toString() {
        return getText();
    }
}
