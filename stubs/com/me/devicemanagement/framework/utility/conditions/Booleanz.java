// Stand-in for the maker's utility library: checks on boolean conditions.
package com.me.devicemanagement.framework.utility.conditions;

public final class Booleanz {

    private Booleanz() {
    }

    /**
     * Returns the condition, which must be true.
     */
    public static boolean requiresTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Condition expected to be true");
        }
        return condition;
    }

    /**
     * Returns the condition, which must be false.
     */
    public static boolean requiresFalse(boolean condition) {
        if (condition) {
            throw new IllegalStateException("Condition expected to be false");
        }
        return condition;
    }
}
