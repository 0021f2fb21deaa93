/*
 * Names when a minimum-bandwidth warning applies, using the exact constant name as the text for
 * getText, toString and convert. It carries no Jackson annotations, and convert raises an
 * IllegalArgumentException for text that matches no constant.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants;

import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.contains.ContainsText;

public enum MinBandwidthWarningType implements ContainsText {
    CURRENT, SOME_DAY;

    public String getText() {
        return this.name();
    }

    public static MinBandwidthWarningType convert(String text){
        return Objectz.throwIfNull(IFaceUtils.convert(MinBandwidthWarningType.values(), text), () -> new IllegalArgumentException("Invalid Text [" + text + "] for MinBandwidthWarningType"));
    }

    @Override
    public String toString() {
        return getText();
    }
}
