// Stand-in for the maker's utility library: a runnable that may throw a checked exception.
package com.me.devicemanagement.framework.utility.function;

@FunctionalInterface
public interface ThrowableRunnable<X extends Exception> {

    void run() throws X;
}
