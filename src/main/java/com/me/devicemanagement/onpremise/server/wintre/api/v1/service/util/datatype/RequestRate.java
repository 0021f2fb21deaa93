/*
 * Holds a Positive<Integer> request count with a per-second or per-minute unit, and supports
 * conversion, addition, subtraction and ordered comparison. Mixed-unit add, subtract and compare
 * all move the RPS side to RPM through convert, which multiplies or divides by 60, so mixed sums
 * and differences come out in RPM. Fields are final, so each operation returns a new instance.
 * parseForXML maps a dont-limit setting to a zero-per-minute rate.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype;

import com.me.devicemanagement.framework.utility.anno.NotNull;
import com.me.devicemanagement.framework.utility.datatype.ContainsComparisonOperations;
import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.number.Positive;

import java.util.Objects;

/**
 * A request count per second or per minute, compared across units by converting the per-second
 * side to per minute, which loses nothing.
 */
public class RequestRate implements ContainsComparisonOperations<RequestRate, Positive<Integer>>
{
    public enum UNIT
    {
        /**
         * order ranks RPS (1) below RPM (2), so greaterThan selects RPM as the common unit in
         * mixed operations.
         */
        RPS   ("r/s", (byte)1), // No I18N
        RPM   ("r/m", (byte)2); // No I18N

        public final String text;
        private final byte order;

        UNIT(String text, byte order)
        {
            this.text = text;
            this.order = order;
        }

        public int compare(UNIT unit) {  return Integer.compare(this.order, unit.order); }
        public boolean lessThan(UNIT unit) { return compare(unit) < 0; }
        public boolean greaterThan(UNIT unit) { return compare(unit) > 0; }
    }

    public static RequestRate ZERO_RPM = new RequestRate(Positive.ZERO(), UNIT.RPM);

    public static UNIT DEFAULT_UNIT = UNIT.RPM;


    private final Positive<Integer> rate;

    private final UNIT unit;

    public RequestRate(Positive<Integer> rate, UNIT unit)
    {
        this.rate = rate;
        this.unit = Objects.requireNonNull(unit);
    }

    /**
     * A dont-limit setting becomes ZERO_RPM rather than a distinct unlimited value. Otherwise the
     * value is taken in DEFAULT_UNIT, which is read at call time.
     */
    public static RequestRate parseForXML(@NotNull DontLimitable<Positive<Integer>> requestRate)
    {
        if (requestRate.isDontLimit()) {
            return ZERO_RPM;
        }
        return new RequestRate(requestRate.getValue(), DEFAULT_UNIT);
    }

    @Override
    public Positive<Integer> get() { return rate; }

    /**
     * RPS to RPM multiplies by 60, so 2 r/s becomes 120 r/m. RPM to RPS divides by 60, with
     * rounding left to Positive.divide. Equal units return a copy.
     */
    public RequestRate convert(UNIT unit)
    {
        Objects.requireNonNull(unit);
        if (this.unit == unit) {
            return new RequestRate(this.rate, this.unit);
        }
        switch (this.unit) {
            case RPS -> {
                return new RequestRate(this.rate.multiply(60), unit);
            }
            case RPM -> {
                return new RequestRate(this.rate.divide(60), unit);
            }
        }
        return null;
    }

    /**
     * Adds a raw count in the current unit without conversion, so adding 5 to 2 r/s gives 7 r/s.
     */
    public RequestRate add(Positive<Integer> rate)
    {
        return new RequestRate(this.rate.add(rate), unit);
    }

    public RequestRate add(RequestRate anotherRequestRate)
    {
        if (this.unit == anotherRequestRate.unit) {
            return new RequestRate(rate.add(anotherRequestRate.rate), unit);
        }
        else if (this.unit.greaterThan(anotherRequestRate.unit)) {
            return add(anotherRequestRate.convert(this.unit));
        }
        // This is RPS, so it is converted to RPM and the call repeats with the operands swapped.
        return anotherRequestRate.add(this.convert(anotherRequestRate.unit));
    }

    /**
     * Subtracts a raw count in the current unit, with no conversion.
     */
    public RequestRate subtract(Positive<Integer> rate)
    {
        return new RequestRate(this.rate.subtract(rate), unit);
    }

    public RequestRate subtract(RequestRate anotherRequestRate)
    {
        if (this.unit == anotherRequestRate.unit) {
            return new RequestRate(rate.subtract(anotherRequestRate.rate), unit);
        }
        else if (this.unit.greaterThan(anotherRequestRate.unit)) {
            return subtract(anotherRequestRate.convert(this.unit));
        }
        // This is RPS, so it is raised to RPM while the operand order is kept: 1 r/s - 30 r/m = 60
        // - 30 = 30 r/m.
        return this.convert(anotherRequestRate.unit).subtract(anotherRequestRate);
    }

    /**
     * The RPS side is converted, and the recursion ends in an integer compare at equal units: 1
     * r/s against 59 r/m becomes 60 against 59, which is positive.
     */
    public int compare(RequestRate anotherRequestRate) {
        if (this.unit.lessThan(anotherRequestRate.unit)) {
            return convert(anotherRequestRate.unit).compare(anotherRequestRate);
        }
        else if (this.unit.greaterThan(anotherRequestRate.unit)) {
            return compare(anotherRequestRate.convert(unit));
        }
        return Integer.compare(rate.get(), anotherRequestRate.rate.get());
    }

    @Override
    public boolean lessThan(RequestRate anotherRequestRate)
    {
        return compare(anotherRequestRate) < 0;
    }

    @Override
    public boolean lessThanOrEqual(RequestRate anotherRequestRate)
    {
        int comparison = compare(anotherRequestRate);
        return comparison <= 0;
    }

    @Override
    public boolean greaterThan(RequestRate anotherRequestRate)
    {
        return compare(anotherRequestRate) > 0;
    }

    @Override
    public boolean greaterThanOrEqual(RequestRate anotherRequestRate)
    {
        int comparison = compare(anotherRequestRate);
        return comparison >= 0;
    }

    @Override
    public boolean equal(RequestRate anotherRequestRate)
    {
        return compare(anotherRequestRate) == 0;
    }

    @Override
    public String toString()
    {
        // Prints the count followed by the unit text, for example "150r/m".
        return rate.get() + unit.text;
    }
}
