// Stand-in for the maker's utility library: marks the factory that rebuilds a value from its stored form.
package com.me.devicemanagement.framework.utility.track.anno;

public @interface TrackerCreator {
}
