// Stand-in for the maker's utility library: result of XMLTag.validate().
package com.me.devicemanagement.framework.utility.xml;

/**
 * A passed validation, or a failed one with its message.
 */
public final class Validation {
    private static final Validation PASS = new Validation(true, null);

    private final boolean passed;
    private final String message;

    private Validation(boolean passed, String message) {
        this.passed = passed;
        this.message = message;
    }

    public static Validation pass() {
        return PASS;
    }

    public static Validation fail(String message) {
        return new Validation(false, message);
    }

    public static Validation failIf(boolean condition, String message) {
        return condition ? fail(message) : pass();
    }

    public static Validation passIf(boolean condition, String messageIfFalse) {
        return condition ? pass() : fail(messageIfFalse);
    }

    public boolean isPassed() {
        return passed;
    }

    public String getMessage() {
        return message;
    }
}
