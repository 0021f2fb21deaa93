/*
 * Group that knows its parent; Group.getPath follows getParent upward for any implementer.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

public interface ContainsParent<THIS_TYPE extends ContainsParent<?, ?>, PARENT_TYPE extends ContainsChild<?, ?>> extends Group<THIS_TYPE> {
    public abstract PARENT_TYPE getParent();
}
