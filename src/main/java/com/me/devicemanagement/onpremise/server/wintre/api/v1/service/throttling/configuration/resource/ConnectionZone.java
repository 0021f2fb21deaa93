/*
 * Fixes WintreZone's type arguments to a positive integer value and ConnectionState, passing the
 * requested group and the zoned variable straight to the superclass.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource;

import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ConnectionState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ZonedUBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;

public class ConnectionZone extends WintreZone<Positive<Integer>, ConnectionState>
{
    public ConnectionZone(Group<?> requestedGroup,
                          Variable<ZonedUBL<Positive<Integer>, ConnectionState>> zonedUBL)
    {
        super(requestedGroup, zonedUBL);
    }
}
