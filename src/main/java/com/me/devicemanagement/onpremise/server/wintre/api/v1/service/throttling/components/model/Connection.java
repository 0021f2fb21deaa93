/*
 * Models a connection limit element with an overall max, a per-agent max and optional group
 * entries, where at least one of the two limits must be present.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model;

import com.me.devicemanagement.framework.utility.xml.Validation;
import com.me.devicemanagement.framework.utility.xml.XMLTag;
import com.me.devicemanagement.framework.utility.xml.meta.Attr;
import com.me.devicemanagement.framework.utility.xml.meta.Optional;
import com.me.devicemanagement.framework.utility.xml.meta.Tag;

@Tag
public class Connection extends XMLTag {
    @Attr
    @Optional
    public VariableNumber max;
    @Attr
    @Optional
    public VariableNumber max_per_agent;
    @Tag
    @Optional
    public AgentGroupTag[] groups;

    /**
     * Only the two top-level limits are checked; the groups are not considered here.
     */
    @Override
    public Validation validate() {
        return Validation.failIf(max == null && max_per_agent == null, "Atleast max or max per agent should be available");
    }
}
