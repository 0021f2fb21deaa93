/*
 * Top-level group that holds minor groups by name and takes its name, id, resource and allocation
 * from AbstractGroup. It does not implement ContainsParent, so Group.getPath ends at this group.
 * Children are added only through addChild.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group;

import com.me.devicemanagement.framework.utility.collections.map.AutoStrictMap;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.AbstractGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsChild;

import java.util.Collection;

public class MajorGroup
        extends AbstractGroup<MajorGroup>
        implements ContainsChild<MajorGroup, MinorGroup<MajorGroup, ?>> {
    private final AutoStrictMap<
            MinorGroup<MajorGroup, ?>,
            String,
            MinorGroup<MajorGroup, ?>
    > children;


    public MajorGroup(String name, int id, EventLogger event) {
        super(name, id, event);
        // Keys come from each child's getName and values are the child itself, so put(minorGroup)
        // files it under its own name; hasChild and getChild look up by that name.
        this.children = new AutoStrictMap<>(AbstractGroup::getName, i -> i);
    }

    @Override
    public void addChild(MinorGroup<MajorGroup, ?> minorGroup) {
        this.children.put(minorGroup);
    }

    @Override
    public Collection<MinorGroup<MajorGroup, ?>> getChildren() {
        return this.children.values();
    }

    @Override
    public MinorGroup<MajorGroup, ?> getChild(String name) {
        return this.children.get(name);
    }

    @Override
    public boolean hasChild(String name) {
        return this.children.containsKey(name);
    }

}
