/*
 * Holds a lazily computed value. The supplier runs only on recalculate, and get returns what that
 * last run produced, or null if recalculate has not yet been called. ofValue wraps a constant in
 * the same way, and convert tests the raw value to choose between a constant and a computed
 * supplier.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class Variable <OUTPUT>
{
    private final Supplier<OUTPUT> calculator;
    private OUTPUT lastOutput = null;

    public Variable(Supplier<OUTPUT> calculator)
    {
        this.calculator = calculator;
    }

    public static <OUTPUT> Variable<OUTPUT> ofValue(OUTPUT value)
    {
        return new Variable<>(() -> value);
    }

    public static <OUTPUT> Variable<OUTPUT> convert(Predicate<Object> directValueChecker, Function<Object, OUTPUT> directValueConverter, Function<Object, Supplier<OUTPUT>> calculatorSupplier, Object value)
    {
        if(directValueChecker.test(value))
            return ofValue(directValueConverter.apply(value));
        else
            return new Variable<>(calculatorSupplier.apply(value));
    }
    public void recalculate()
    {
        lastOutput = calculator.get();
    }

    public OUTPUT get()
    {
        return lastOutput;
    }
}
