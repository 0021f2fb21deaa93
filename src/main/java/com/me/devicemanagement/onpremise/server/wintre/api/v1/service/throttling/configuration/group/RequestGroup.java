/*
 * Leaf group whose parent is a MinorGroup holding RequestGroups, and which also acts as a
 * configuration location. Its start and end markers are the shared declaration marker's strings
 * with "_" and this group's name appended, so groups under the same marker get distinct markers
 * when their names differ. The constructor logs creation but does not add the group to the
 * parent's children.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.AbstractGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsParent;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.markers.NgxConfLocation;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.markers.NgxDeclarationLocation;

public class RequestGroup
        extends AbstractGroup<RequestGroup>
        implements ContainsParent<RequestGroup, MinorGroup<MinorGroup<?, ?>, RequestGroup>>, NgxConfLocation {

    private final MinorGroup<MinorGroup<?, ?>, RequestGroup> parent;
    private final NgxDeclarationLocation locationMarker;

    public RequestGroup(String name,
                        int id,
                        MinorGroup<MinorGroup<?, ?>, RequestGroup> parent,
                        NgxDeclarationLocation locationMarker,
                        EventLogger event) {
        super(name, id, event);
        this.parent = parent;
        this.locationMarker = locationMarker;

        event.initialization.requestGroup.CREATED_REQUEST_GROUP(name);
    }

    @Override
    public MinorGroup<MinorGroup<?, ?>, RequestGroup> getParent() {
        return parent;
    }

    @Override
    public String getStartString() {
        // For a marker start string S and group name "api" this returns S + "_api"; getEndString
        // builds its result the same way.
        return this.locationMarker.getStartString() + "_" + this.getName();
    }

    @Override
    public String getEndString() {
        return this.locationMarker.getEndString() + "_" + this.getName();
    }
}
