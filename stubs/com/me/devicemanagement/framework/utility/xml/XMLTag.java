// Stand-in for the maker's utility library: base of every XML model element.
package com.me.devicemanagement.framework.utility.xml;

import com.me.devicemanagement.framework.utility.file.FileX;

/**
 * Base of the model classes that XMLMapper fills.
 */
public abstract class XMLTag {
    /**
     * The file the element was read from; set on the root element only.
     */
    public FileX file;

    /**
     * Called after the element and its children are filled. Passes unless overridden.
     */
    public Validation validate() {
        return Validation.pass();
    }
}
