// Stand-in for the maker's utility library: string helpers.
package com.me.devicemanagement.framework.utility.string;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Returns count tab characters.
     */
    public static String repeatTab(int count) {
        return "\t".repeat(count);
    }
}
