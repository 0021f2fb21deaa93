/*
 * Base for a zone tied to a concrete group and to the variable that holds the zoned limit. Each
 * accessor reads variable.get() afresh, so name, value and state follow the variable after it is
 * recalculated. toString shows the zone as its name, a separator, and then its state or limit.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource;

import com.me.devicemanagement.framework.utility.datatype.ContainsComparisonOperations;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.UBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ZonedUBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;

import java.util.Objects;

public abstract class WintreZone<VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL>
{
    public final Group<?> actualGroup;
    public final Variable<ZonedUBL<VALUE_TYPE, STATE_TYPE>> variable;

    public WintreZone(Group<?> actualGroup, Variable<ZonedUBL<VALUE_TYPE, STATE_TYPE>> variable)
    {
        // Only the group is checked; a null variable is stored and fails on the first accessor
        // call.
        this.actualGroup = Objects.requireNonNull(actualGroup);
        this.variable = variable;
    }

    public String getName()
    {
        return variable.get().zone.zoneName;
    }

    public VALUE_TYPE getValue()
    {
        return variable.get().zone.value;
    }

    public STATE_TYPE getState()
    {
        return variable.get().state;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder(getName());
        sb.append(" : ");
        // States are checked in the order unlimited, blocked, limit. For example, a limited zone
        // whose value holds 50 prints its name followed by " : 50", and a state that matches none
        // of them gives " : Unknown".
        if(getState().isUnlimited())
        {
            return sb.append("Unlimited").toString();
        }
        if (getState().isBlocked())
        {
            return sb.append("Blocked").toString();
        }
        if (getState().isLimit())
        {
            return sb.append(getValue().get()).toString();
        }
        return sb.append("Unknown").toString();
    }
}
