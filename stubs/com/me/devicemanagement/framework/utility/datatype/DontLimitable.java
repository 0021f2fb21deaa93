// Stand-in for the maker's utility library: a limit value that may also be "don't limit".
package com.me.devicemanagement.framework.utility.datatype;

import com.me.devicemanagement.framework.utility.number.Positive;

import java.util.Objects;

/**
 * Either a value or "don't limit", written as dont_limit (any case) in text. getValue() is null
 * for "don't limit". Two instances are equal when both are "don't limit" or both hold equal
 * values.
 */
public class DontLimitable<T> {

    private static final String DONT_LIMIT = "dont_limit";

    private final boolean dontLimit;
    private final T value;

    private DontLimitable(boolean dontLimit, T value) {
        this.dontLimit = dontLimit;
        this.value = value;
    }

    public static <T> DontLimitable<T> dont_limit() {
        return new DontLimitable<>(true, null);
    }

    private static boolean isDontLimitText(String text) {
        return DONT_LIMIT.equalsIgnoreCase(text.trim());
    }

    /**
     * "40" gives 40; a negative or non-numeric text is rejected.
     */
    public static DontLimitable<Positive<Integer>> positiveInteger(String text) {
        if (isDontLimitText(text)) {
            return dont_limit();
        }
        return new DontLimitable<>(false, new Positive<>(Integer.parseInt(text.trim())));
    }

    /**
     * "25" gives 25 percent; a text outside 0..100 is rejected.
     */
    public static DontLimitable<Percentage_0_100> percentage(String text) {
        if (isDontLimitText(text)) {
            return dont_limit();
        }
        return percentage(Percentage_0_100.convert(text));
    }

    public static DontLimitable<Percentage_0_100> percentage(Percentage_0_100 percentage) {
        return new DontLimitable<>(false, Objects.requireNonNull(percentage));
    }

    /**
     * How many of the given values are "don't limit".
     */
    public static Positive<Integer> count(DontLimitable<?>... values) {
        int count = 0;
        for (DontLimitable<?> value : values) {
            if (value.isDontLimit()) {
                count++;
            }
        }
        return new Positive<>(count);
    }

    public boolean isDontLimit() {
        return dontLimit;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DontLimitable)) {
            return false;
        }
        DontLimitable<?> another = (DontLimitable<?>) obj;
        return dontLimit == another.dontLimit && Objects.equals(value, another.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dontLimit, value);
    }

    @Override
    public String toString() {
        return dontLimit ? DONT_LIMIT : String.valueOf(value);
    }
}
