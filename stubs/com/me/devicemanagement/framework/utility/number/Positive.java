// Stand-in for the maker's utility library: a whole number that is never negative.
package com.me.devicemanagement.framework.utility.number;

import com.me.devicemanagement.framework.utility.datatype.ContainsComparisonOperations;

import java.util.Objects;

/**
 * Immutable. A result below zero is rejected.
 */
public class Positive<N extends Number> extends Number implements ContainsComparisonOperations<Positive<N>, N> {

    private final N value;

    public Positive(N value) {
        if (Objects.requireNonNull(value).longValue() < 0) {
            throw new IllegalArgumentException("Value should not be negative : " + value);
        }
        this.value = value;
    }

    public static Positive<Integer> ZERO() {
        return new Positive<>(0);
    }

    /**
     * The module holds only Integer values, so results are Integer.
     */
    @SuppressWarnings("unchecked")
    private Positive<N> of(long result) {
        return new Positive<>((N) Integer.valueOf(Math.toIntExact(result)));
    }

    public Positive<N> multiply(int number) {
        return of(Math.multiplyExact(value.longValue(), number));
    }

    /**
     * Integer division, so 90 / 60 gives 1.
     */
    public Positive<N> divide(int number) {
        return of(value.longValue() / number);
    }

    public Positive<N> add(Positive<N> another) {
        return of(Math.addExact(value.longValue(), another.value.longValue()));
    }

    public Positive<N> subtract(Positive<N> another) {
        return of(Math.subtractExact(value.longValue(), another.value.longValue()));
    }

    private int compare(Positive<N> another) {
        return Long.compare(value.longValue(), another.value.longValue());
    }

    @Override
    public N get() {
        return value;
    }

    @Override
    public boolean lessThan(Positive<N> another) {
        return compare(another) < 0;
    }

    @Override
    public boolean lessThanOrEqual(Positive<N> another) {
        return compare(another) <= 0;
    }

    @Override
    public boolean greaterThan(Positive<N> another) {
        return compare(another) > 0;
    }

    @Override
    public boolean greaterThanOrEqual(Positive<N> another) {
        return compare(another) >= 0;
    }

    @Override
    public boolean equal(Positive<N> another) {
        return compare(another) == 0;
    }

    /**
     * Compares with a plain number, as in DontLimitable.count(a, b).equal(1).
     */
    public boolean equal(N number) {
        return value.longValue() == number.longValue();
    }

    @Override
    public int intValue() {
        return value.intValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public float floatValue() {
        return value.floatValue();
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Positive && value.equals(((Positive<?>) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
