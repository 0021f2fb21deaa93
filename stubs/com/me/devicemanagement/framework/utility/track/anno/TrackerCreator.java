// Stand-in for the maker's utility library: marks the factory that rebuilds a value from its stored form.
package com.me.devicemanagement.framework.utility.track.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TrackerCreator {
}
