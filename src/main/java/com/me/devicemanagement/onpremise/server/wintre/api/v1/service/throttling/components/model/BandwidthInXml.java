/*
 * Models a bandwidth element with an overall percentage and optional per-group percentages.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model;

import com.me.devicemanagement.framework.utility.xml.XMLTag;
import com.me.devicemanagement.framework.utility.xml.meta.Attr;
import com.me.devicemanagement.framework.utility.xml.meta.Optional;
import com.me.devicemanagement.framework.utility.xml.meta.Tag;

@Tag
public class BandwidthInXml extends XMLTag {
    @Attr
    public VariablePercentage percentage;
    /**
     * Refers to the nested AgentGroupTag below, which has a percentage instead of max limits, not
     * to the top-level class of that name.
     */
    @Optional
    public AgentGroupTag[] groups;

    @Tag("group")
    public class AgentGroupTag extends XMLTag {
        @Attr
        public String name;
        @Attr
        public VariablePercentage percentage;
    }
}
