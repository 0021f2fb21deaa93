// Stand-in for the maker's utility library: JSON output of API objects.
package com.me.devicemanagement.framework.utility;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public final class APIUtil {

    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private APIUtil() {
    }

    /**
     * Pretty-printed JSON of the object, as Jackson writes it.
     */
    public static String convertToJSON(Object object) throws JsonProcessingException {
        return MAPPER.writeValueAsString(object);
    }

    /**
     * Same as convertToJSON, but a failure gives an error text instead of an exception.
     */
    public static String convertToJSON_ignoreException(Object object) {
        try {
            return convertToJSON(object);
        } catch (Exception e) {
            return "Unable to convert to JSON : " + e.getMessage();
        }
    }
}
