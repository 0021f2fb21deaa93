/*
 * Selects one of two bandwidth throttling types, LIMIT_RATE or LIMIT_TRAFFIC_RATE_ZONE, parsed
 * from configuration text and printed as the constant name through both getText and toString.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf;

import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.contains.ContainsText;

import java.util.Objects;

public enum BW_THR_TYPE implements ContainsText {
    LIMIT_RATE, LIMIT_TRAFFIC_RATE_ZONE;

    @Override
    public String getText() {
        return name();
    }

    /**
     * Both the input and the lookup result over values() pass through requireNonNull, so null text
     * or a null result throws NullPointerException.
     */
    public static BW_THR_TYPE convert(final String text) {
        return Objects.requireNonNull(IFaceUtils.convertIgnoreCase(values(), Objects.requireNonNull(text)));
    }

    @Override
    public String toString() {
        return getText();
    }
}
