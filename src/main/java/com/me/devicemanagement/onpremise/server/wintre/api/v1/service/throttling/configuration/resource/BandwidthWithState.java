/*
 * Pairs a bandwidth state with a percentage and turns a variable holding a possibly unlimited
 * percentage into a variable of these pairs.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource;

import com.me.devicemanagement.framework.utility.anno.Nullable;
import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.BWState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;

public class BandwidthWithState
{
    @Nullable
    public final BWState         bwState;
    public final Percentage_0_100 percent;

    public BandwidthWithState(BWState bwState, Percentage_0_100 percent)
    {
        this.bwState = bwState;
        this.percent = percent;
    }

    public static Variable<BandwidthWithState> convert(Variable<DontLimitable<Percentage_0_100>> variable)
    {
        // Each time the new Variable evaluates this supplier, the source is recalculated first, so
        // its current value is used rather than a stale one.
        return new Variable<BandwidthWithState>(()->
        {
            variable.recalculate();
            DontLimitable<Percentage_0_100> percent = variable.get();
            final boolean isBWDontLimit = percent.isDontLimit();
            // A source holding 40 gives PERCENT with 40, and a "don't limit" source gives
            // DONT_LIMIT with ZERO, because an unlimited value has no percentage to carry.
            return new BandwidthWithState(
            isBWDontLimit ? BWState.DONT_LIMIT : BWState.PERCENT,
            isBWDontLimit ? Percentage_0_100.ZERO() : percent.getValue());
        });
    }
}
