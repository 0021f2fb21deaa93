/*
 * Holds a positive integer limit read from XML text, either as a literal or as a reference to a
 * named variable resolved later. convert chooses the form from a leading equals sign, and
 * toVariable turns either form into a Variable, looking references up through a caller-supplied
 * converter.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model;

import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.framework.utility.xml.InvalidXmlException;
import com.me.devicemanagement.framework.utility.xml.XMLCustomDataType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

import java.util.function.Function;

public class VariableNumber extends XMLCustomDataType {

    /**
     * When true, variable holds the name and value is null; when false, the reverse.
     */
    public final boolean isVariable;
    public final DontLimitable<Positive<Integer>> value;
    public final String variable;

    private VariableNumber(boolean isVariable, DontLimitable<Positive<Integer>> value, String variable) {
        this.isVariable = isVariable;
        this.value = value;
        this.variable = variable;
    }

    public static VariableNumber ofVariable(String variable) {
        return new VariableNumber(true, null, variable);
    }

    public static VariableNumber ofValue(String value) {
        return new VariableNumber(false, DontLimitable.positiveInteger(value), null);
    }

    /**
     * For example, "=limit" yields a reference named limit, "=" alone throws InvalidXmlException,
     * and "50" is parsed by DontLimitable.positiveInteger; null text throws NullPointerException.
     */
    public static VariableNumber convert(String text) {
        if (text.startsWith("=")) {
            if (text.length() == 1) {
                throw new InvalidXmlException("Empty variable");
            }
            return VariableNumber.ofVariable(text.substring(1));
        }
        return VariableNumber.ofValue(text);
    }

    @SuppressWarnings("unchecked")
    public Variable<DontLimitable<Positive<Integer>>> toVariable(Function<String, ThrowableSupplier<Object, InvalidWintreConfigException>> variableToValueConverter) {
        if (isVariable) {
            // The converter is applied once, here, to find the getter; the getter runs inside the
            // returned supplier, where the cast checks only that the result is a DontLimitable.
            final ThrowableSupplier<Object, InvalidWintreConfigException> valueGetter = variableToValueConverter.apply(variable);
            return new Variable<>(() -> (DontLimitable<Positive<Integer>>) valueGetter.getWithoutException());
        }

        return Variable.ofValue(value);
    }

}
