/*
 * Models a list of classes, each with methods mapped to variable names, and validates that each
 * class can be instantiated and each method looked up on it.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model;

import com.me.devicemanagement.framework.utility.exception.Exceptionz;
import com.me.devicemanagement.framework.utility.xml.Validation;
import com.me.devicemanagement.framework.utility.xml.XMLTag;
import com.me.devicemanagement.framework.utility.xml.meta.Attr;
import com.me.devicemanagement.framework.utility.xml.meta.Tag;

@Tag
public class VariableXML extends XMLTag {
    public Clazz[] classes;

    @Tag("class")
    public class Clazz extends XMLTag {
        @Attr
        public Class<?> name;
        public Method[] methods;

        @Tag("method")
        public class Method extends XMLTag {
            @Attr
            public String name;
            @Attr
            public String variable;

            @Override
            public Validation validate() {
                // getMethod with no parameter types finds only a public no-argument method,
                // inherited ones included, on the enclosing Clazz's class.
                return Validation.failIf(Exceptionz.hasException(() -> Clazz.this.name.getMethod(name)),"No accessible method : " + Clazz.this.name + "#" + name);
            }
        }

        @Override
        public Validation validate() {
            // Validation really creates an instance through Class.newInstance, so a no-argument
            // constructor runs, with any side effects, during validation.
            return Validation.failIf(Exceptionz.hasException(() -> name.newInstance()), "Unable to instantiate : " + name);
        }
    }
}
