/*
 * Request body for saving bandwidth details. validate() checks the configuration first and the
 * notification second. For each, it checks that the part is present and then runs that part's own
 * validate(). The first failure is returned, otherwise VALID.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwNotification;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.ValidationResponse;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

public class CompleteDetailToSave {

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public BwConfiguration bandwidthConfiguration = null;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public BwNotification notification;

    @JsonIgnore
    public ValidationResponse validate() {
        EventLogger event = WintreInstances.AppServerInstance.getEventLogger();

        {
            // Because this block returns early, notification errors are reported only once the
            // configuration passes.
            if (this.bandwidthConfiguration == null) {
                return event.api.validation.BANDWIDTH_CONF_KEY_IS_MANDATORY();
            }
            ValidationResponse configurationValidationResponse = this.bandwidthConfiguration.validate();
            // The nested response is returned unchanged, so the caller gets the configuration's
            // own error rather than a generic one.
            if (!configurationValidationResponse.isValid) {
                return configurationValidationResponse;
            }
        }

        {
            if (this.notification == null) {
                return event.api.validation.NOTIFICATION_KEY_IS_MANDATORY();
            }

            ValidationResponse notificationValidationResponse = this.notification.validate();
            if (!notificationValidationResponse.isValid) {
                return notificationValidationResponse;
            }
        }

        return ValidationResponse.VALID();
    }
}
