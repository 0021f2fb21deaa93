// Stand-in for the maker's utility library: documents that a value may be null.
package com.me.devicemanagement.framework.utility.anno;

public @interface Nullable {
}
