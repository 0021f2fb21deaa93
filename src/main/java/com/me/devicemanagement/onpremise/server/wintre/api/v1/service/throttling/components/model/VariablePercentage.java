/*
 * Holds a percentage read from XML text, either parsed directly or named as a variable to be
 * resolved later, and turns either form into a Variable. It follows the same pattern as the
 * positive-integer holder in this package, differing only in the value type and in parsing through
 * DontLimitable.percentage.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model;

import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;
import com.me.devicemanagement.framework.utility.xml.InvalidXmlException;
import com.me.devicemanagement.framework.utility.xml.XMLCustomDataType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

import java.util.function.Function;

public class VariablePercentage extends XMLCustomDataType {

    /**
     * Exactly one of value and variable is set, and this flag, fixed by the two factories, tells
     * which.
     */
    public final boolean isVariable;
    public final DontLimitable<Percentage_0_100> value;
    public final String variable;

    private VariablePercentage(boolean isVariable, DontLimitable<Percentage_0_100> value, String variable) {
        this.isVariable = isVariable;
        this.value = value;
        this.variable = variable;
    }

    public static VariablePercentage ofVariable(String variable) {
        return new VariablePercentage(true, null, variable);
    }

    public static VariablePercentage ofValue(String value) {
        return new VariablePercentage(false, DontLimitable.percentage(value), null);
    }

    /**
     * A leading equals sign marks a variable name: "=share" gives the name share and "=" alone
     * throws InvalidXmlException; any other text, such as "40", goes to DontLimitable.percentage.
     */
    public static VariablePercentage convert(String text) {
        if (text.startsWith("=")) {
            if (text.length() == 1) {
                throw new InvalidXmlException("Empty variable");
            }
            return VariablePercentage.ofVariable(text.substring(1));
        }
        return VariablePercentage.ofValue(text);
    }

    @SuppressWarnings("unchecked")
    public Variable<DontLimitable<Percentage_0_100>> toVariable(Function<String, ThrowableSupplier<Object, InvalidWintreConfigException>> variableToValueConverter) {
        if (isVariable) {
            final ThrowableSupplier<Object, InvalidWintreConfigException> valueGetter = variableToValueConverter.apply(variable);
            // The unchecked cast is applied each time the supplier runs, so a resolved object that
            // is not a DontLimitable fails there with ClassCastException rather than here.
            return new Variable<>(() -> (DontLimitable<Percentage_0_100>) valueGetter.getWithoutException());
        }

        return Variable.ofValue(value);
    }

}
