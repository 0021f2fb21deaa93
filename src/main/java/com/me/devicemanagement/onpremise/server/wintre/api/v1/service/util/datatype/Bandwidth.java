/*
 * Holds a transfer rate as a Fraction paired with a unit, and converts, scales, adds and
 * simplifies it between KBPS and MBPS using a factor of 1024. Only KBPS and MBPS take part in
 * arithmetic. INFINITE and NONE are markers, and every operation on them other than getUnit,
 * isInfinite and toString throws InvalidOperationException. Both fields are final, so each
 * operation returns a new instance. Mixed-unit sums are done in the lower unit through convert,
 * and UNIT's order decides which side is converted.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype;

import com.me.devicemanagement.framework.utility.datatype.Fraction;
import com.me.devicemanagement.framework.utility.exception.InvalidOperationException;

import java.util.Objects;

public class Bandwidth
{

    private static final int ONE_K = 1024;
    /**
     * Placeholder rate given to INFINITE instances; getRate refuses INFINITE, so this value is
     * never handed out.
     */
    private static final int ILLEGAL = -1;
    private final Fraction rate;
    private final UNIT unit;
    /**
     * Only unit is checked for null here; rate is stored as given.
     */
    public Bandwidth(Fraction rate, UNIT unit)
    {
        this.rate = rate;
        this.unit = Objects.requireNonNull(unit);
    }

    public Bandwidth(int rate, UNIT unit)
    {
        this(new Fraction(rate), unit);
    }

    /**
     * Returns the rate through Fraction.intValue, and only for KBPS or MBPS; the marker units
     * throw.
     */
    public int getRate()
    {
        if (unit.isOneOf(UNIT.OPERABLE_UNITS)) {
            return rate.intValue();
        }
        else {
            throw new InvalidOperationException("Cant fetch rate for this unit [" + unit + "]");
        }
    }

    public UNIT getUnit()
    {
        return unit;
    }

    public boolean isInfinite()
    {
        return UNIT.INFINITE == unit;
    }

    /**
     * Builds a fresh instance on each call, so test with isInfinite rather than by reference.
     */
    public static Bandwidth INFINITE() {
        return new Bandwidth(Bandwidth.ILLEGAL, UNIT.INFINITE); // No I18N
    }

    /**
     * A same-unit target keeps the rate unchanged, and KBPS and MBPS scale by 1024 each way: 2
     * MBPS to KBPS gives 2048, and 512 KBPS to MBPS gives 1/2. INFINITE or NONE as source or
     * target throws.
     */
    public Bandwidth convert(UNIT unit)
    {

        Objects.requireNonNull(unit);

        // Built up front so that every rejecting branch throws the same exception, naming the
        // requested unit.
        InvalidOperationException exception = new InvalidOperationException("Cannot convert a for this unit [" + unit + "]");
        Fraction newRate = this.rate;
        switch (unit) {
            case KBPS -> {
                if (this.unit == UNIT.MBPS) {
                    newRate = this.rate.multiply(ONE_K);
                }
                else if (this.unit != UNIT.KBPS){
                    throw exception;
                }
            }
            case MBPS -> {
                if(UNIT.KBPS == this.unit) {
                    newRate = this.rate.divide(ONE_K);
                }
                else if (this.unit != UNIT.MBPS){
                    throw exception;
                }
            }
            default -> throw exception;
        }
        return new Bandwidth(newRate, unit);
    }
    /**
     * Divides the percentage by 100 and multiplies, keeping the unit: 50 applied to 8 MBPS gives 4
     * MBPS. Unlike divide, it never falls back to KBPS.
     */
    public Bandwidth getPercent(Fraction percentage)
    {
        return multiply(percentage.divide(100));
    }

    private Bandwidth divide(Fraction number)
    {
        if (this.unit.isOneOf(UNIT.NON_OPERABLE_UNITS)){
            throw new InvalidOperationException("Cannot find percentage for [" + this.unit + "] unit");
        }
        Fraction modifiedRate = rate.divide(number);
        UNIT unit = this.unit;
        // A quotient with a fractional part is redone in KBPS when the unit is MBPS: 3 MBPS / 2
        // becomes 3072 / 2 = 1536 KBPS. A KBPS rate keeps its fraction after printing the message.
        if (modifiedRate.hasDecimalPart()) {
            switch (this.unit){
                case KBPS -> System.out.println("Wastage of Bandwidth"); // No I18N
                case MBPS -> {
                    modifiedRate = convert(UNIT.KBPS).rate.divide(number);
                    unit = UNIT.KBPS;
                }
            }
        }
        return new Bandwidth(modifiedRate, unit);
    }
    private Bandwidth multiply(Fraction number)
    {
        if (unit.isOneOf(UNIT.NON_OPERABLE_UNITS)){
            throw new InvalidOperationException("Cannot find percentage for [" + unit + "] unit");
        }
        Fraction modifiedRate = rate.multiply(number);
        return new Bandwidth(modifiedRate, unit);
    }
    public Bandwidth add(Bandwidth anotherBandwidth)
    {
        if (unit.isOneOf(UNIT.NON_OPERABLE_UNITS) || anotherBandwidth.unit.isOneOf(UNIT.NON_OPERABLE_UNITS)) {
            throw new InvalidOperationException("Cannot add a nonOperable unit");
        }
        // Mixed units are added in the lower of the two units.
        if(this.unit == anotherBandwidth.unit) {
            return new Bandwidth(rate.add(anotherBandwidth.rate), unit);
        }
        else if(unit.lessThan(anotherBandwidth.unit)) {
            return add(anotherBandwidth.convert(unit));
        }
        // Here this is the higher unit, so it is converted down, and the call repeats with the
        // operands swapped, landing in the equal-unit branch.
        return anotherBandwidth.add(this.convert(anotherBandwidth.unit));
    }

    public Bandwidth subtract(Bandwidth anotherBandwidth)
    {
        // Negates the other rate and reuses add's unit handling, so 1 MBPS minus 512 KBPS gives
        // 512 KBPS.
        return add(new Bandwidth(anotherBandwidth.rate.multiply(-1), anotherBandwidth.unit));
    }

    public Bandwidth simplify()
    {
        if (unit.isOneOf(UNIT.NON_OPERABLE_UNITS)) {
            throw new InvalidOperationException("Cannot simplify a nonOperable unit");
        }
        // Only KBPS rates whose int value is a multiple of 1024 move up: 2048 KBPS becomes 2 MBPS,
        // while 1536 KBPS is returned unchanged.
        if(this.unit == UNIT.KBPS && rate.intValue() % ONE_K == 0){
            return convert(UNIT.MBPS);
        }
        return this;
    }

    @Override
    public String toString() {
        if (this.isInfinite()) {
            return "INFINITE"; // No I18N
        }
        // Printed through longValue followed by the unit text, so 1536 KBPS prints as "1536k".
        return rate.longValue() + unit.text;
    }

    public enum UNIT{
        /**
         * order ranks the units, with INFINITE (-1) below KBPS (3) and MBPS (6); add converts
         * toward the lower of the two.
         */
        INFINITE("infinite", (byte) -1), // No I18N
        NONE("none", (byte) 1), // No I18N
        KBPS("k", (byte) 3), // No I18N
        MBPS("m", (byte) 6); // No I18N

        public static final UNIT[] OPERABLE_UNITS =
        {
                KBPS,
                MBPS
        };

        public final static UNIT[] NON_OPERABLE_UNITS =
        {
                INFINITE,
                NONE
        };
        public final String text;

        private final byte order;
        UNIT(String text, byte order)
        {
            this.text = text;
            this.order = order;
        }

        /**
         * NONE on either side throws; all other pairs compare by order.
         */
        public int compare(UNIT unit)
        {
            if (NONE != this && NONE != unit) {
                return Integer.compare(this.order, unit.order);
            }
            throw new InvalidOperationException("Cant compare NONE Unit");
        }

        public boolean lessThan(UNIT unit) { return 0 > compare (unit); }
        public boolean greaterThan(UNIT unit) { return 0 < compare(unit); }

        /**
         * True when this is any listed unit; an empty list gives false.
         */
        public boolean isOneOf(UNIT ...units) {
            for(UNIT unit : units) {
                if (this == unit) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }
}
