/*
 * Mutable result of a current-bandwidth check in which every field starts null. The four
 * serialized fields are left out of JSON while they are null, and matchType and matchedSlotId
 * never reach JSON at all.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.SlotMatchType;

public class CurrentBandwidth {

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer bandwidth = null;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean isSufficient = null;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer minimumRequiredBandwidth = null;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String alertMessage = null;

    @JsonIgnore
    public SlotMatchType matchType = null;

    @JsonIgnore
    public Long matchedSlotId = null;

}
