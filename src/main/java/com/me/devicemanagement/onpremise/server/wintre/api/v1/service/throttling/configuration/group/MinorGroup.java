/*
 * Middle-tier group that has both a parent and named children, generic over both so tiers can
 * nest. A MajorGroup can hold it, and RequestGroup uses it as a parent whose children are
 * RequestGroups. The parent is fixed at construction and children are stored by name. Because it
 * implements ContainsParent, Group.getPath keeps walking up through its parent.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group;

import com.me.devicemanagement.framework.utility.collections.map.AutoStrictMap;
import com.me.devicemanagement.framework.utility.contains.ContainsName;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.AbstractGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsChild;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsParent;

import java.util.Collection;

public class
        MinorGroup<PARENT_TYPE extends ContainsChild<?, ?>, CHILD_TYPE extends ContainsParent<?, ?>>
        extends AbstractGroup<MinorGroup<PARENT_TYPE, CHILD_TYPE>>
        implements ContainsChild<MinorGroup<PARENT_TYPE, CHILD_TYPE>, CHILD_TYPE>,
                   ContainsParent<MinorGroup<PARENT_TYPE, CHILD_TYPE>, PARENT_TYPE> {

    private final PARENT_TYPE parent;
    private final AutoStrictMap<
            CHILD_TYPE,
            String,
            CHILD_TYPE
    > children;

    @SuppressWarnings("unchecked")
    public MinorGroup(String name,
                      int id,
                      PARENT_TYPE parent,
                      EventLogger event) {
        super(name, id, event);
        this.parent = parent;
        // ContainsName::getName works because CHILD_TYPE is bounded by ContainsParent, which
        // extends Group and so ContainsName; each child is stored under its own name.
        this.children = new AutoStrictMap<>(ContainsName::getName, i -> i);
    }

    @Override
    public void addChild(CHILD_TYPE child) {
        this.children.put(child);
    }

    @Override
    public Collection<CHILD_TYPE> getChildren() {
        return children.values();
    }

    @Override
    public CHILD_TYPE getChild(String name) {
        return children.get(name);
    }

    @Override
    public boolean hasChild(String name) {
        return this.children.containsKey(name);
    }

    @Override
    public PARENT_TYPE getParent() {
        return this.parent;
    }

}
