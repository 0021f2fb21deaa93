// Stand-in for the maker's utility library: line-based text builder with indentation.
package com.me.devicemanagement.framework.utility.string;

/**
 * Builds text line by line: every append writes the current indentation (tabs), the text and a
 * line break. Text with line breaks is written line by line, each at the current indentation.
 */
public class StringBuilderX {
    private final StringBuilder text = new StringBuilder();
    private int tabCount;

    public StringBuilderX() {
        this(0);
    }

    public StringBuilderX(int tabCount) {
        this.tabCount = tabCount;
    }

    public StringBuilderX append(Object value) {
        final String body = String.valueOf(value);
        final String lines = body.endsWith("\n") ? body.substring(0, body.length() - 1) : body;
        for (final String line : lines.split("\r?\n", -1)) {
            text.append(StringUtil.repeatTab(tabCount)).append(line).append('\n');
        }
        return this;
    }

    /**
     * Indents the following lines one tab more.
     */
    public StringBuilderX up() {
        tabCount++;
        return this;
    }

    /**
     * Indents the following lines one tab less.
     */
    public StringBuilderX down() {
        tabCount--;
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
