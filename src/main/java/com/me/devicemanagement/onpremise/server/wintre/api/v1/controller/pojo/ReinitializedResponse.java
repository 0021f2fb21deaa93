/*
 * Reply for the reinitialize endpoint, holding one ReinitializedStatus. Each static factory builds
 * a new instance with status SUCCESS, FAILED or INVALID_KEY. Because every call returns a fresh
 * object, a caller that changes the public status field does not affect later responses.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.ReinitializedStatus;

public class ReinitializedResponse {
	/**
	 * An instance made with the default constructor instead of a factory has a null status.
	 */
	public ReinitializedStatus status;

    public static ReinitializedResponse SUCCESS() {
        ReinitializedResponse reinitializedResponse = new ReinitializedResponse();
        reinitializedResponse.status = ReinitializedStatus.SUCCESS;
        return reinitializedResponse;
    }
    
    public static ReinitializedResponse FAILED() {
        ReinitializedResponse reinitializedResponse = new ReinitializedResponse();
        reinitializedResponse.status = ReinitializedStatus.FAILED;
        return reinitializedResponse;
    }
    
    public static ReinitializedResponse INVALID_KEY() {
        ReinitializedResponse reinitializedResponse = new ReinitializedResponse();
        reinitializedResponse.status = ReinitializedStatus.INVALID_KEY;
        return reinitializedResponse;
	}

}
