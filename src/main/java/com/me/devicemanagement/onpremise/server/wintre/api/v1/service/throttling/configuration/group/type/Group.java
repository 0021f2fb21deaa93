/*
 * Base contract for groups: a name, an id, a resource slot and allocation. getPath builds a chain
 * of names from the group up through each ContainsParent's parent, each followed by "<-". For a
 * RequestGroup "r" under MinorGroup "m" under MajorGroup "M", the result is "r<-m<-M<-", with a
 * trailing separator. The walk stops at the first group that does not implement ContainsParent.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.framework.utility.contains.ContainsName;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

public interface Group<THIS_TYPE extends Group> extends ContainsName, ContainsId {
    static final String separator = "<-";

    public default String getPath() {
        StringBuilder initialBuilder = new StringBuilder();

        return getPath(initialBuilder, this);
        }

    // Appends this group's name and then walks up through its parents
    static String getPath(StringBuilder previousPath, Group<?> group) {
        StringBuilder path = previousPath.append(group.getName())
                                         .append(separator);
        // A ContainsParent whose getParent returns null fails on the next getName call.
        if (group instanceof ContainsParent) {
            return getPath(path, ((ContainsParent) group).getParent());
        }

        return path.toString();
    }



    public abstract void setResource(WintreResource resource);

    public abstract WintreResource getResource();

    public abstract void allocate() throws InvalidWintreConfigException;
}
