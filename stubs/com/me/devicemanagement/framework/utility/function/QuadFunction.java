// Stand-in for the maker's utility library: a function of four arguments.
package com.me.devicemanagement.framework.utility.function;

@FunctionalInterface
public interface QuadFunction<A, B, C, D, R> {

    R apply(A a, B b, C c, D d);
}
