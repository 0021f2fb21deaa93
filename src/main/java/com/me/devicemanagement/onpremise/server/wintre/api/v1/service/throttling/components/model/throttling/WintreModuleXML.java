/*
 * Maps the wintre module document. A groups tree holds named major groups with nested minor groups
 * and named requests. Minor profiles attach optional bandwidth, connection and request-per-minute
 * limits to minor and request groups, and there is an optional variable section. The validate
 * methods require that a profile's minor group holds nested minor groups or request groups but not
 * both, and that each major group named by profiles has exactly one default profile.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.throttling;

import com.me.devicemanagement.framework.utility.xml.Validation;
import com.me.devicemanagement.framework.utility.xml.XMLTag;
import com.me.devicemanagement.framework.utility.xml.meta.Attr;
import com.me.devicemanagement.framework.utility.xml.meta.Optional;
import com.me.devicemanagement.framework.utility.xml.meta.Tag;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.BandwidthInXml;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.Connection;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.RequestPerMinute;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.VariableXML;

import java.util.HashMap;
import java.util.Map;

@Tag("wintre")
public class WintreModuleXML extends XMLTag {

    @Tag
    public class Groups extends XMLTag {
        @Tag("major_group")
        public class MajorGroup extends XMLTag {
            @Attr
            public String name;

            @Tag("minor_group")
            public class MinorGroup extends XMLTag {
                @Attr
                public String name;

                /**
                 * Both minor_groups and requests are optional, so a minor group may carry nested
                 * groups, requests, both or neither, to any depth.
                 */
                @Tag
                @Optional
                public MinorGroup[] minor_groups;

                @Tag("request")
                public class Request extends XMLTag {
                    @Attr
                    public String name;
                }

                @Optional
                public Request[] requests;
            }

            public MinorGroup[] minor_groups;
        }

        public MajorGroup[] major_groups;
    }

    public Groups groups;

    @Tag
    public class MinorProfiles extends XMLTag {

        @Tag("profile")
        public class Profile extends XMLTag {
            @Attr
            public String name;

            /**
             * Links the profile to a major group by name; MinorProfiles.validate groups profiles
             * by this exact string, so a spelling difference counts as a separate major group.
             */
            @Attr
            public String major_group;

            @Attr("default")
            @Optional
            public boolean _default = false;

            @Tag("minor_group")
            public class MinorGroup extends XMLTag {
                @Attr
                public String name;

                /**
                 * Every limit here is optional, so a group may set any subset of bandwidth,
                 * connection and request rate.
                 */
                @Tag
                @Optional
                public BandwidthInXml bandwidth;

                @Tag
                @Optional
                public Connection connection;

                @Tag
                @Optional
                public RequestPerMinute request_per_minute;

                @Tag
                @Optional
                public MinorGroup[] minor_groups;

                @Optional
                public RequestGroup[] request_groups;

                @Tag
                public class RequestGroup extends XMLTag {
                    @Attr
                    public String name;

                    @Tag
                    @Optional
                    public BandwidthInXml bandwidth;

                    @Tag
                    @Optional
                    public Connection connection;

                    @Tag
                    @Optional
                    public RequestPerMinute request_per_minute;
                }

                /**
                 * Null and empty arrays both count as absent. Example: two nested minor groups
                 * with null request_groups pass, but one nested minor group plus one request group
                 * fails.
                 */
                public Validation validate() {
                    final boolean isMinorGroupAvailable = minor_groups != null && minor_groups.length > 0;
                    final boolean isRequestroupAvailable = request_groups != null && request_groups.length > 0;

                    return Validation.failIf(isMinorGroupAvailable && isRequestroupAvailable, "Both Minor and Request Group cant be present within a minor group");
                }
            }

            @Optional
            public MinorGroup[] minor_groups;
        }

        public Profile[] profiles;

        /**
         * Makes one pass over profiles to record, for each major_group value, whether a default
         * has been seen. A second pass then reports any group left without one. Example: (A,
         * default), (A), (B) clear the first loop but fail for B, and (A, default), (A, default)
         * fail at the second profile.
         */
        public Validation validate() {
            // exactly one default profile is expected per major group
            final Map<String, Boolean> hasDefault = new HashMap<>();
            for (final Profile profile : profiles) {
                // putIfAbsent registers every major group, including those with no default, so the
                // second loop can find them; without it get would return null here and unboxing
                // would throw.
                hasDefault.putIfAbsent(profile.major_group, false);
                if (profile._default) {
                    if (hasDefault.get(profile.major_group)) {
                        return Validation.fail("More than one default major profiles are present");
                    }
                    hasDefault.put(profile.major_group, true);
                }
            }

            // HashMap iteration order is unspecified, so when several major groups lack a default,
            // the one named in the message can vary.
            for (final Map.Entry<String, Boolean> entry : hasDefault.entrySet()) {
                if (!entry.getValue()) {
                    return Validation.fail("No default major profile is found for Major group : " + entry.getKey());
                }
            }
            return Validation.pass();
        }
    }

    public MinorProfiles minor_profile;

    @Tag
    @Optional
    public VariableXML variable;
}
