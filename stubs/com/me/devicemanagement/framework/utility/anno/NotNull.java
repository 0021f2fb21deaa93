// Stand-in for the maker's utility library: documents that a value is never null.
package com.me.devicemanagement.framework.utility.anno;

public @interface NotNull {
}
