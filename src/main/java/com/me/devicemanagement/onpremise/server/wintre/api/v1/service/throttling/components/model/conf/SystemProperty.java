/*
 * Holds the name of a JVM system property as an XML attribute. getProperty and toString return the
 * stored name, and getValue reads System.getProperty on every call, giving null when the property
 * is unset.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf;

import com.me.devicemanagement.framework.utility.xml.meta.XMLAttr;

public class SystemProperty extends XMLAttr {
    public SystemProperty(final String property) {
        super(property);
    }

    public String getProperty() {
        return text;
    }

    public String getValue() {
        return System.getProperty(text);
    }

    @Override
    public String toString() {
        return getProperty();
    }
}
