// Stand-in for the maker's utility library: a percentage between 0 and 100.
package com.me.devicemanagement.framework.utility.datatype;

import java.math.BigDecimal;

/**
 * Built only from values in 0..100. add() changes this instance and is not capped, so a running
 * total can pass 100 and be reported by its caller.
 */
public class Percentage_0_100 implements ContainsComparisonOperations<Percentage_0_100, Fraction> {

    private static final Fraction HUNDRED = new Fraction(100);

    private Fraction value;

    public Percentage_0_100(double value) {
        this(new Fraction(value));
    }

    private Percentage_0_100(Fraction value) {
        if (value.compareTo(new Fraction(0)) < 0 || value.compareTo(HUNDRED) > 0) {
            throw new IllegalArgumentException("Percentage should be within 0 and 100 : " + value);
        }
        this.value = value;
    }

    /**
     * Parses text such as "25" or "12.5"; anything outside 0..100 is rejected.
     */
    public static Percentage_0_100 convert(String text) {
        return new Percentage_0_100(new Fraction(new BigDecimal(text.trim())));
    }

    /**
     * A new instance on every call, because add() changes it.
     */
    public static Percentage_0_100 ZERO() {
        return new Percentage_0_100(new Fraction(0));
    }

    public static Percentage_0_100 CENT() {
        return new Percentage_0_100(HUNDRED);
    }

    public void add(Percentage_0_100 another) {
        this.value = this.value.add(another.value);
    }

    public boolean is100() {
        return value.equals(HUNDRED);
    }

    /**
     * 100 - this, so 30 gives 70.
     */
    public Percentage_0_100 invert() {
        return new Percentage_0_100(HUNDRED.add(value.multiply(-1)));
    }

    /**
     * This share of the given percentage, so 80 of 25 gives 20.
     */
    public Percentage_0_100 getPercent(Percentage_0_100 percentage) {
        return new Percentage_0_100(value.multiply(percentage.value).divide(100));
    }

    /**
     * This share of a of b, so 50 with 80 and 25 gives 10.
     */
    public Percentage_0_100 getPercents(Percentage_0_100 a, Percentage_0_100 b) {
        return new Percentage_0_100(value.multiply(a.value).multiply(b.value).divide(10000));
    }

    @Override
    public Fraction get() {
        return value;
    }

    @Override
    public boolean lessThan(Percentage_0_100 another) {
        return value.compareTo(another.value) < 0;
    }

    @Override
    public boolean lessThanOrEqual(Percentage_0_100 another) {
        return value.compareTo(another.value) <= 0;
    }

    @Override
    public boolean greaterThan(Percentage_0_100 another) {
        return value.compareTo(another.value) > 0;
    }

    @Override
    public boolean greaterThanOrEqual(Percentage_0_100 another) {
        return value.compareTo(another.value) >= 0;
    }

    @Override
    public boolean equal(Percentage_0_100 another) {
        return value.compareTo(another.value) == 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Percentage_0_100 && value.equals(((Percentage_0_100) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
