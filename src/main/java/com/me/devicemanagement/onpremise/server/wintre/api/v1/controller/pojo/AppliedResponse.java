/*
 * Reply for the applied-status endpoint: it holds an AppliedStatus, and errorMessage is left out
 * of the JSON while it is null.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AppliedStatus;

public class AppliedResponse {

    public AppliedStatus status;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String errorMessage = null;
}
