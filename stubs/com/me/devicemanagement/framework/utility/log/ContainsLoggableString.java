// Stand-in for the maker's utility library: objects that print themselves for the log.
package com.me.devicemanagement.framework.utility.log;

import com.me.devicemanagement.framework.utility.string.MultiLineString;

public interface ContainsLoggableString {
    MultiLineString asLoggableString();
}
