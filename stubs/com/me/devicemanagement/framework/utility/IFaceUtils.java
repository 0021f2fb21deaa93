// Stand-in for the maker's utility library: lookups of constants by their id or text.
package com.me.devicemanagement.framework.utility;

import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.framework.utility.contains.ContainsText;

import java.util.Objects;

/**
 * Each lookup returns the first matching value, or null when none matches.
 */
public final class IFaceUtils {

    private IFaceUtils() {
    }

    public static <T extends ContainsId> T convert(T[] values, Integer id) {
        for (T value : values) {
            if (Objects.equals(value.getId(), id)) {
                return value;
            }
        }
        return null;
    }

    public static <T extends ContainsText> T convert(T[] values, String text) {
        for (T value : values) {
            if (Objects.equals(value.getText(), text)) {
                return value;
            }
        }
        return null;
    }

    public static <T extends ContainsText> T convertIgnoreCase(T[] values, String text) {
        for (T value : values) {
            if (value.getText() != null && value.getText().equalsIgnoreCase(text)) {
                return value;
            }
        }
        return null;
    }
}
