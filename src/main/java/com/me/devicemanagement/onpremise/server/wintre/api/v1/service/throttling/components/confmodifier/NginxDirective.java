/*
 * Renders a configuration element as nginx text; the no-argument form renders at indentation level
 * zero.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import com.me.devicemanagement.framework.utility.string.StringBuilderX;

public interface NginxDirective {
    public default StringBuilderX toNgxString() {
        return toNgxString(0);
    }

    public StringBuilderX toNgxString(int tabCount);
}
