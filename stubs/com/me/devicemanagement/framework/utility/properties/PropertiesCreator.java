// Stand-in for the maker's utility library: marks the static factory that builds a value from its properties text.
package com.me.devicemanagement.framework.utility.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PropertiesCreator {
}
