// Stand-in for the maker's utility library: an exact, immutable rational number.
package com.me.devicemanagement.framework.utility.datatype;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Kept in lowest terms with a positive denominator. Every operation returns a new Fraction, so
 * 512 / 1024 gives 1/2 and leaves 512 as it was.
 */
public class Fraction extends Number implements Comparable<Fraction> {

    private final BigInteger numerator;
    private final BigInteger denominator;

    public Fraction(int value) {
        this(BigInteger.valueOf(value), BigInteger.ONE);
    }

    /**
     * Takes the decimal form of the double, so 12.5 gives 25/2.
     */
    public Fraction(double value) {
        this(BigDecimal.valueOf(value));
    }

    public Fraction(BigDecimal value) {
        this(value.scale() > 0 ? value.unscaledValue() : value.toBigIntegerExact(),
                value.scale() > 0 ? BigInteger.TEN.pow(value.scale()) : BigInteger.ONE);
    }

    private Fraction(BigInteger numerator, BigInteger denominator) {
        if (denominator.signum() == 0) {
            throw new ArithmeticException("Denominator is zero");
        }
        BigInteger gcd = numerator.gcd(denominator);
        if (gcd.signum() == 0) {
            gcd = BigInteger.ONE;
        }
        if (denominator.signum() < 0) {
            gcd = gcd.negate();
        }
        this.numerator = numerator.divide(gcd);
        this.denominator = denominator.divide(gcd);
    }

    public Fraction add(Fraction another) {
        return new Fraction(numerator.multiply(another.denominator).add(another.numerator.multiply(denominator)),
                denominator.multiply(another.denominator));
    }

    public Fraction multiply(int number) {
        return new Fraction(numerator.multiply(BigInteger.valueOf(number)), denominator);
    }

    public Fraction multiply(Fraction another) {
        return new Fraction(numerator.multiply(another.numerator), denominator.multiply(another.denominator));
    }

    public Fraction divide(int number) {
        return new Fraction(numerator, denominator.multiply(BigInteger.valueOf(number)));
    }

    public Fraction divide(Fraction another) {
        return new Fraction(numerator.multiply(another.denominator), denominator.multiply(another.numerator));
    }

    public boolean hasDecimalPart() {
        return !denominator.equals(BigInteger.ONE);
    }

    public boolean isZero() {
        return numerator.signum() == 0;
    }

    private BigDecimal toBigDecimal() {
        return new BigDecimal(numerator).divide(new BigDecimal(denominator), 10, RoundingMode.HALF_UP);
    }

    /**
     * The fractional part is dropped, so 3/2 gives 1.
     */
    @Override
    public int intValue() {
        return numerator.divide(denominator).intValue();
    }

    @Override
    public long longValue() {
        return numerator.divide(denominator).longValue();
    }

    @Override
    public float floatValue() {
        return toBigDecimal().floatValue();
    }

    @Override
    public double doubleValue() {
        return toBigDecimal().doubleValue();
    }

    @Override
    public int compareTo(Fraction another) {
        return numerator.multiply(another.denominator).compareTo(another.numerator.multiply(denominator));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Fraction)) {
            return false;
        }
        Fraction another = (Fraction) obj;
        return numerator.equals(another.numerator) && denominator.equals(another.denominator);
    }

    @Override
    public int hashCode() {
        return 31 * numerator.hashCode() + denominator.hashCode();
    }

    /**
     * Decimal form with at most six places, so 1/3 prints as 0.333333 and 25/2 as 12.5.
     */
    @Override
    public String toString() {
        if (!hasDecimalPart()) {
            return numerator.toString();
        }
        return new BigDecimal(numerator).divide(new BigDecimal(denominator), 6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
