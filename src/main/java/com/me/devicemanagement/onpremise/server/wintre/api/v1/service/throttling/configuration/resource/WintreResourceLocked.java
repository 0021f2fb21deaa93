/*
 * Wraps an existing WintreResource and shares its groups and logger, while making each of the
 * three group setters throw UnsupportedOperationException. Only replacing whole groups is blocked.
 * Zones can still be applied to and cleared from the shared groups through the getters, and the
 * original sees those changes too.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource;

import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ConnectionState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.RequestRateState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.RequestRate;

public class WintreResourceLocked extends WintreResource
{
    public WintreResourceLocked(WintreResource resource)
    {
        // The super call must come first, so the locking event is logged only after the fields,
        // including event, have been copied.
        super(resource.isResourceAvailable(), resource.getBandwidth(), resource.getRequestRate(), resource.getConnection(), resource.event);
        event.initialization.resource.LOCKING_RESOURCE();
    }

    public static WintreResourceLocked new_unallocatedResource(final EventLogger event)
    {
        // Builds an unavailable resource and locks it. It calls the constructor directly, so only
        // the creating, created and locking events are logged, not the unallocated-resource event.
        return new WintreResourceLocked(new WintreResource(false, false, null, null, false, null, false, null, null, null, false, null, false, null, null, null, event));
    }

    @Override
    public void setBandwidthResourceGroup(BandwidthResourceGroup bandwidthResourceGroup)
    {
        throw new UnsupportedOperationException("Should not change Bandwidth for locked resource");
    }

    @Override
    public void setRequestRate(ResourceGroup<RequestRate, RequestRateState, RequestRateZone, Request> requestRate)
    {
        throw new UnsupportedOperationException("Should not change Request rate for locked resource");
    }

    @Override
    public void setConnection(ResourceGroup<Positive<Integer>, ConnectionState, ConnectionZone, Connection> connection)
    {
        throw new UnsupportedOperationException("Should not change Connection for locked resource");
    }
}
