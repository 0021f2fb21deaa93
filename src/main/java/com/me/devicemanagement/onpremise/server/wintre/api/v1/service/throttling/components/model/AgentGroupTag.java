/*
 * Models a group element that names an agent group and gives its limits, as a max, a
 * max_per_agent, or both.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model;

import com.me.devicemanagement.framework.utility.xml.Validation;
import com.me.devicemanagement.framework.utility.xml.XMLTag;
import com.me.devicemanagement.framework.utility.xml.meta.Attr;
import com.me.devicemanagement.framework.utility.xml.meta.Optional;
import com.me.devicemanagement.framework.utility.xml.meta.Tag;

@Tag("group")
public class AgentGroupTag extends XMLTag {
    @Attr
    public String name;
    @Attr
    @Optional
    public VariableNumber max; // Overall splitted
    @Attr
    @Optional
    public VariableNumber max_per_agent; // Splitted by max agent

    /**
     * Fails validation when both limits are absent, so a group that passes carries at least one of
     * them.
     */
    @Override
    public Validation validate() {
        return Validation.failIf(max == null && max_per_agent == null, "At-least max or max per agent should be available");
    }
}
