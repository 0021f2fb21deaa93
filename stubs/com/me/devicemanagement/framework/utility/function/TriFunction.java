// Stand-in for the maker's utility library: a function of three arguments.
package com.me.devicemanagement.framework.utility.function;

@FunctionalInterface
public interface TriFunction<A, B, C, R> {

    R apply(A a, B b, C c);
}
