// Stand-in for the maker's utility library: comparison operations of a value type.
package com.me.devicemanagement.framework.utility.datatype;

/**
 * T is the implementing type itself, V the plain value it holds.
 */
public interface ContainsComparisonOperations<T, V> {

    V get();

    boolean lessThan(T another);

    boolean lessThanOrEqual(T another);

    boolean greaterThan(T another);

    boolean greaterThanOrEqual(T another);

    boolean equal(T another);
}
