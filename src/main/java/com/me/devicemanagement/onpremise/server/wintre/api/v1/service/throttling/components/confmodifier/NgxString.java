/*
 * Wraps a non-null string used as a token in generated nginx text; toString returns it unchanged,
 * so it can be concatenated straight into directives.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import java.util.Objects;

public class NgxString {
    private final String str;

    /**
     * Holds two single quotes, the nginx spelling of an empty value, rather than a Java empty
     * string.
     */
    public static final NgxString empty = new NgxString("''");
    public static final NgxString zero = new NgxString("0");
    public static final NgxString overall = new NgxString("overall");

    public NgxString(String str) {
        // Rejects null at construction, so get and toString never return null.
        this.str = Objects.requireNonNull(str);
    }

    public static NgxString of(String str) {
        return new NgxString(str);
    }

    public String get() {
        return this.str;
    }

    public boolean equals(NgxString nstr) {
        return this.str.equals(nstr.str);
    }

    @Override
    public String toString() {
        return this.get();
    }
}
