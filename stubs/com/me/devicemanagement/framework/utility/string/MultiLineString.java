// Stand-in for the maker's utility library: text kept as a list of lines.
package com.me.devicemanagement.framework.utility.string;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Lines of text, printed joined with "\n".
 */
public class MultiLineString {
    private final List<String> lines = new ArrayList<>();

    /**
     * Adds the text as one line, or as several when it holds line breaks. A single trailing line
     * break adds no empty line.
     */
    public MultiLineString add(String text) {
        final String body = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        for (final String line : body.split("\r?\n", -1)) {
            lines.add(line);
        }
        return this;
    }

    public MultiLineString add(Object text) {
        return add(String.valueOf(text));
    }

    /**
     * Adds one line: the prefix followed by the items joined with the separator.
     */
    public MultiLineString addMany(String prefix, Collection<?> items, String separator) {
        return add(prefix + items.stream().map(String::valueOf).collect(Collectors.joining(separator)));
    }

    /**
     * Returns a copy with every line indented by the given number of spaces; this one is left as is.
     */
    public MultiLineString intend(int spaces) {
        final MultiLineString indented = new MultiLineString();
        final String indent = " ".repeat(spaces);
        lines.forEach(line -> indented.lines.add(indent + line));
        return indented;
    }

    @Override
    public String toString() {
        return String.join("\n", lines);
    }
}
