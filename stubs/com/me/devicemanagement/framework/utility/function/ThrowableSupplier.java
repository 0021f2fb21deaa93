// Stand-in for the maker's utility library: a supplier that may throw a checked exception.
package com.me.devicemanagement.framework.utility.function;

@FunctionalInterface
public interface ThrowableSupplier<T, X extends Exception> {

    T get() throws X;

    /**
     * Runs get(). RuntimeExceptions pass as they are, checked ones are wrapped in a RuntimeException.
     */
    default T getWithoutException() {
        try {
            return get();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
