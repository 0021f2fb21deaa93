/*
 * Fixes WintreZone's type arguments to RequestRate and RequestRateState, passing the requested
 * group and the zoned variable straight to the superclass without adding state or behaviour.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.RequestRateState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ZonedUBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.RequestRate;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;

public class RequestRateZone extends WintreZone<RequestRate, RequestRateState>
{
    public RequestRateZone(Group<?> requestedGroup,
                           Variable<ZonedUBL<RequestRate, RequestRateState>> ubl)
    {
        super(requestedGroup, ubl);
    }
}
