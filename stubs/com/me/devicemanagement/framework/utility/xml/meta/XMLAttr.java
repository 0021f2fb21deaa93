// Stand-in for the maker's utility library: base of attribute-valued XML types.
package com.me.devicemanagement.framework.utility.xml.meta;

/**
 * A value built from the attribute text; subclasses need a public (String) constructor.
 */
public abstract class XMLAttr {
    protected final String text;

    public XMLAttr(String text) {
        this.text = text;
    }
}
