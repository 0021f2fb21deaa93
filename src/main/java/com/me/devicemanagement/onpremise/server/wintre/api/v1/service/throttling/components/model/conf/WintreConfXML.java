/*
 * Maps the root wintre_configuration document onto annotated fields. These hold the webserver,
 * throttling and variable-link file lists, global constants, header and location markers, optional
 * skip-throttling rules, resource-sharing profiles, optional agent groups, the profile bargainer
 * class and optional variables. Nested tags are non-static inner classes, so each instance belongs
 * to an enclosing outer object. Field initializers give optional attributes their starting values,
 * and the validate methods on ResourceSharing and MajorGroup check rules that the annotations
 * cannot express.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf;

import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.xml.Validation;
import com.me.devicemanagement.framework.utility.xml.XMLTag;
import com.me.devicemanagement.framework.utility.xml.meta.Attr;
import com.me.devicemanagement.framework.utility.xml.meta.Optional;
import com.me.devicemanagement.framework.utility.xml.meta.Tag;
import com.me.devicemanagement.framework.utility.xml.meta.Tagged;
import com.me.devicemanagement.framework.utility.xml.meta.Text;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreProfileBargainer;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.BandwidthInXml;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.Connection;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.RequestPerMinute;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.VariableXML;

@Tag("wintre_configuration")
public class WintreConfXML extends XMLTag {
    public WebserverFiles webserver_files;

    public ThrottlingFiles throttling_files;

    public Constants constants;

    public Markers markers;

    @Optional
    public SkipThrottling skip_throttling;

    public ResourceSharing resource_sharing;

    @Optional
    public AgentGroup agent_groups;

    /**
     * Holds a Class object rather than an instance; the bound admits only WintreProfileBargainer
     * and its subclasses.
     */
    @Tagged("profile_bargainer")
    @Text
    public Class<? extends WintreProfileBargainer> profile_bargainer;

    @Optional
    @Tag
    public VariableXML variable;

    @Optional
    public VariableLink variable_link;

    @Tag
    public class WebserverFiles extends XMLTag {
        @Tagged("file")
        @Text
        public FileX[] paths;
    }

    @Tag
    public class ThrottlingFiles extends XMLTag {
        @Tagged("file")
        @Text
        public FileX[] paths;
    }

    @Tag
    public class Constants extends XMLTag {
        @Tag("switch")
        public class Switch extends XMLTag {
            /**
             * Both limiting switches start OFF, so a switch tag that omits an attribute leaves
             * that kind of limiting disabled unless the binding sets it.
             */
            @Attr
            @Optional
            public BW_LIMITING_SWITCH bandwidth_limiting = BW_LIMITING_SWITCH.OFF;

            @Attr
            @Optional
            public REQ_RATE_LIMITING_SWITCH request_rate_limiting = REQ_RATE_LIMITING_SWITCH.OFF;
        }

        public Switch _switch;

        /**
         * Taken from the percentage attribute of the usable_bandwidth tag, not from the tag's
         * text.
         */
        @Tagged("usable_bandwidth")
        @Attr("percentage")
        public Percentage_0_100 usable_bandwidth_percentage;

        @Tag
        public class Locations extends XMLTag {
            /**
             * Starts as the server.home property name; getValue resolves it at call time, so the
             * location follows the running JVM's property rather than a fixed path.
             */
            @Attr
            @Optional
            public SystemProperty server_location_system_property = new SystemProperty("server.home");
            @Attr
            public String backup_folder_path;
        }

        public Locations locations;

        @Optional
        @Tagged("logger")
        @Text
        public String logger = "WintreLogger";

        /**
         * Read from the type attribute of the bandwidth_limiting tag; it starts as LIMIT_RATE.
         */
        @Optional
        @Tagged("bandwidth_limiting")
        @Attr("type")
        public BW_THR_TYPE bandwidth_limiting_type = BW_THR_TYPE.LIMIT_RATE;
    }

    @Tag
    public class Markers extends XMLTag {
        @Tag
        public class Header extends XMLTag {
            @Attr
            public String start;
            @Attr
            public String end;
        }

        public Header header;

        @Tag
        public class Location extends XMLTag {
            @Attr
            public String start;
            @Attr
            public String end;
        }

        public Location location;
    }

    @Tag
    public class SkipThrottling extends XMLTag {
        @Tagged("condition")
        @Text
        public String condition;

        @Tagged("equal")
        @Text
        public String[] equals;
    }

    @Tag
    public class ResourceSharing extends XMLTag {
        @Tag("major_profile")
        public class MajorProfile extends XMLTag {
            @Attr
            public String name;

            /**
             * ResourceSharing.validate requires exactly one major profile to have this set.
             */
            @Attr("default")
            @Optional
            public boolean _default = false;

            @Tag("major_group")
            public class MajorGroup extends XMLTag {
                @Attr
                public String name;

                @Attr
                @Optional
                public boolean modifiable = false;

                @Tag
                public BandwidthInXml bandwidth;

                @Tag
                public Connection connection;

                @Tag
                public RequestPerMinute request_per_minute;

                /**
                 * Checks only bandwidth. A variable percentage passes unchecked, while a fixed
                 * percentage whose isDontLimit() is true fails; connection and request_per_minute
                 * are not examined.
                 */
                public Validation validate() {
                    if (!this.bandwidth.percentage.isVariable) {
                        return Validation.failIf(bandwidth.percentage.value.isDontLimit(), "Bandwidth should not be dont-limit");
                    }
                    return Validation.pass();
                }
            }

            public MajorGroup[] major_groups;
        }

        public MajorProfile[] major_profiles;

        /**
         * Walks major_profiles once, failing as soon as a second default appears, then passes only
         * if a default was seen. Example: defaults [false, true, false] pass; [true, false, true]
         * fail at the third profile; [false, false] or an empty array fail with the no-default
         * message.
         */
        public Validation validate() {
            boolean hasDefault = false;
            for (final MajorProfile major_profile : major_profiles) {
                if (major_profile._default) {
                    if (hasDefault) {
                        return Validation.fail("More than one default major profiles are present");
                    }
                    hasDefault = true;
                }
            }
            return Validation.passIf(hasDefault, "No default major profile is found");
        }
    }

    /**
     * The tag name uses a hyphen, agent-group, while the field that holds it in the root is
     * agent_groups.
     */
    @Tag("agent-group")
    public class AgentGroup extends XMLTag {

        @Tag("group")
        public class Group extends XMLTag {
            @Attr
            public String name;

            @Attr
            @Optional
            public String load_from;

            @Tagged("id")
            @Text
            @Optional
            public String[] ids;
        }

        public Group[] groups;
    }

    /**
     * Lists files one per file tag, in the same form as WebserverFiles and ThrottlingFiles.
     */
    @Tag
    public class VariableLink extends XMLTag {
        @Tagged("file")
        @Text
        public FileX[] paths;
    }
}
