// Stand-in for the maker's utility library: base of custom XML value types.
package com.me.devicemanagement.framework.utility.xml;

/**
 * Marker base of value types that XMLMapper builds through their public static convert(String).
 */
public abstract class XMLCustomDataType {
}
