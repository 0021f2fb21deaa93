/*
 * Common base for groups that stores the name, id and a settable resource, and builds a resource
 * allocator bound to the group. allocate() only delegates to that allocator. The name is required
 * and fixed, while the resource is null until setResource is called.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreResourceAllocator;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

import java.util.Objects;

public abstract class AbstractGroup<THIS_TYPE extends Group> implements Group<THIS_TYPE> {
    private final String name;
    private final int id;
    private WintreResource resource;
    private final WintreResourceAllocator<THIS_TYPE> resourceAllocator;

    public AbstractGroup(String name, int id, EventLogger event) {
        // A null name fails here with NullPointerException, so getName and getPath never see null
        // from this class.
        this.name = Objects.requireNonNull(name);
        this.id = id;
        // The unchecked cast holds only when a subclass names itself as THIS_TYPE, as MajorGroup,
        // MinorGroup and RequestGroup do.
        this.resourceAllocator = new WintreResourceAllocator<>((THIS_TYPE) this, event);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Integer getId() {
        return this.id;
    }

    @Override
    public void setResource(WintreResource resource) {
        this.resource = resource;
    }

    @Override
    public WintreResource getResource() {
        // Returns null until setResource has been called.
        return this.resource;
    }

    @Override
    public void allocate() throws InvalidWintreConfigException {
        this.resourceAllocator.allocate();
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
