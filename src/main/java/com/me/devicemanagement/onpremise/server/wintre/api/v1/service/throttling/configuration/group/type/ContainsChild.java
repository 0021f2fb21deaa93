/*
 * Group with children looked up by name; the child type must be a ContainsParent, so parent and
 * child types refer to each other.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

import java.util.Collection;

public interface ContainsChild<THIS_TYPE extends Group, CHILD_TYPE extends ContainsParent<?, ?>> extends Group<THIS_TYPE> {
    public abstract void addChild(CHILD_TYPE child);

    public abstract Collection<CHILD_TYPE> getChildren();

    public abstract CHILD_TYPE getChild(String childName);

    public abstract boolean hasChild(String childName);
}
