// Stand-in for the maker's utility library: lookups of constants by their id or text.
package com.me.devicemanagement.framework.utility;

import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.framework.utility.contains.ContainsText;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * Each lookup returns the first matching value, or null when none matches.
 */
public final class IFaceUtils {

    private IFaceUtils() {
    }

    public static <T extends ContainsId> T convert(T[] values, Integer id) {
        return first(values, value -> Objects.equals(value.getId(), id));
    }

    public static <T extends ContainsText> T convert(T[] values, String text) {
        return first(values, value -> Objects.equals(value.getText(), text));
    }

    public static <T extends ContainsText> T convertIgnoreCase(T[] values, String text) {
        return first(values, value -> value.getText() != null && value.getText().equalsIgnoreCase(text));
    }

    private static <T> T first(T[] values, Predicate<T> matches) {
        for (T value : values) {
            if (matches.test(value)) {
                return value;
            }
        }
        return null;
    }
}
