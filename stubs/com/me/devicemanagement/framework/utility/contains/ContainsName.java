// Stand-in for the maker's utility library: something with a name.
package com.me.devicemanagement.framework.utility.contains;

public interface ContainsName {

    String getName();
}
