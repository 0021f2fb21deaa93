/*
 * Pairs a limit state with a Zone and turns a variable of possibly unlimited values into a
 * variable of these pairs. convert makes sure the source has a value, then builds one Zone from it
 * with the zone supplier. It returns a Variable whose supplier recalculates the source on each
 * run, writes the new rate into that same Zone and pairs it with a freshly derived state. The
 * state and zone fields are final, but the Zone object they point to keeps changing.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

import com.me.devicemanagement.framework.utility.datatype.ContainsComparisonOperations;
import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Zone;

import java.util.function.Function;

/**
 * state and zone are fixed per instance, yet every instance from one convert call shares a single
 * Zone, so reading an older instance's zone shows the latest rate.
 */
public class ZonedUBL <VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL> {
    public final STATE_TYPE state;
    public final Zone<VALUE_TYPE> zone;

    public ZonedUBL(STATE_TYPE state,
                    Zone<VALUE_TYPE> zone) {
        this.state = state;
        this.zone = zone;
    }

    public static <VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>,
            STATE_TYPE extends UBL,
            REQ_RATE extends ContainsComparisonOperations<REQ_RATE, ?>>
    Variable<ZonedUBL<REQ_RATE, STATE_TYPE>> convert(Variable<DontLimitable<VALUE_TYPE>> variable,
                                                     Function<DontLimitable<VALUE_TYPE>, STATE_TYPE> stateFunction,
                                                     Function<DontLimitable<VALUE_TYPE>, Zone<REQ_RATE>> zoneSupplier,
                                                     Function<DontLimitable<VALUE_TYPE>, REQ_RATE> rateFunction) {

        // Calculate the variable here only if it has no value yet; later recalculations happen inside the returned Variable.
        if (variable.get() == null) {
            variable.recalculate();
        }

        DontLimitable<VALUE_TYPE> value = variable.get();
        // The zone supplier runs only once, on the value present at conversion; later runs only
        // overwrite zone.value.
        Zone<REQ_RATE> zone = zoneSupplier.apply(value);

        return new Variable<>(() -> {
            // Each run of the supplier recalculates the source first, so both the rate and the
            // state come from the same fresh value.
            variable.recalculate();
            zone.value = rateFunction.apply(variable.get());
            return new ZonedUBL<>(stateFunction.apply(variable.get()), zone);
        });
    }
}
