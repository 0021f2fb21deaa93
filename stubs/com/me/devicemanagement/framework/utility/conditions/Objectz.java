// Stand-in for the maker's utility library: null checks on objects.
package com.me.devicemanagement.framework.utility.conditions;

import java.util.function.Supplier;

public final class Objectz {

    private Objectz() {
    }

    /**
     * Returns the value, or throws the supplied exception when it is null.
     */
    public static <T, X extends Throwable> T throwIfNull(T value, Supplier<? extends X> exception) throws X {
        if (value == null) {
            throw exception.get();
        }
        return value;
    }

    /**
     * Returns the value, which must be null.
     */
    public static <T> T requireNull(T value) {
        if (value != null) {
            throw new IllegalArgumentException("Expected null but was : " + value);
        }
        return value;
    }

    public static <T> T getOrDefault(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * The first value that is not null, or null when all are null.
     */
    @SafeVarargs
    public static <T> T returnFirstNotNull(T... values) {
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
