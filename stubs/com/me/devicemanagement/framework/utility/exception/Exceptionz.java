// Stand-in for the maker's utility library: helpers around exceptions.
package com.me.devicemanagement.framework.utility.exception;

import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;

public final class Exceptionz {

    private Exceptionz() {
    }

    /**
     * Runs the body and tells whether it threw an exception; its result is dropped.
     */
    public static boolean hasException(ThrowableSupplier<?, ? extends Exception> body) {
        try {
            body.get();
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
