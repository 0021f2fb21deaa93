// Stand-in for the maker's utility library: XML binding error.
package com.me.devicemanagement.framework.utility.xml;

/**
 * An XML file that does not fit its model: a missing or bad value, or a failed validation.
 */
public class InvalidXmlException extends RuntimeException {
    public InvalidXmlException(String message) {
        super(message);
    }

    public InvalidXmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
