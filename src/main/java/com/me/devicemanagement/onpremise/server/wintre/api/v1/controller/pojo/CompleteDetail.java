/*
 * Reply for the bandwidth-details GET. It groups validation values, the configuration, the current
 * bandwidth, the notification settings and warnings. Any part left null is omitted from the JSON.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwNotification;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwValidationValues;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwWarnings;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.CurrentBandwidth;

public class CompleteDetail {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public BwValidationValues validationValues;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public BwConfiguration bandwidthConfiguration;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public CurrentBandwidth currentBandwidth;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public BwNotification notification;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public BwWarnings warnings;

    @JsonIgnore
    public boolean isDefault() {
        return this.bandwidthConfiguration.configurationId == -1L;
    }

}
