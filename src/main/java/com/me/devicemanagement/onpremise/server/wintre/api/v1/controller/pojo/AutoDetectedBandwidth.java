/*
 * Reply type for bandwidth auto-detection. Its constructor always throws the APIException built by
 * the event logger's NOT_ALLOWED(), so no instance is ever completed. As a result, the three
 * fields, which are left out of JSON while null, are never filled.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.ems.framework.common.api.utils.APIException;

public class AutoDetectedBandwidth {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer bandwidth;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String detectedTime;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String errorMessage;

    public AutoDetectedBandwidth() throws APIException {
        EventLogger event = WintreInstances.AppServerInstance.getEventLogger();

        throw event.api.autoDetect.NOT_ALLOWED();
    }
}
