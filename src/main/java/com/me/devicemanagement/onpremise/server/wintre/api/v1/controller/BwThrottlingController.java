/*
 * Exposes JAX-RS endpoints under "network-settings" for bandwidth configuration. They read, save
 * and toggle the configuration, report whether it has been applied, calculate bandwidth and
 * connection counts, and run maintenance actions that take a "key" query parameter. Almost every
 * method hands its input straight to the static BwThrottlingService.API instance and returns that
 * result as JSON, so validation, persistence and key checks happen in the service, not here. The
 * auto-detect endpoint is the exception: it calls no service method. All endpoints carry the same
 * @ProductMatched list.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.AppliedResponse;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.AutoDetectedBandwidth;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.BandwidthAndConnectionInput;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.BandwidthAndConnectionOutput;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.CompleteDetail;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.CompleteDetailToSave;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.ReinitializedResponse;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.SavedResponse;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.ToggleData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.CalculationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.BwThrottlingService;
import com.me.ems.framework.common.api.annotations.ProductMatched;
import com.me.ems.framework.common.api.utils.APIException;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("network-settings")
public class BwThrottlingController {

    @GET
    @Path("bandwidth-details")
    @Produces({ MediaType.APPLICATION_JSON })
    @ProductMatched({"DCEE", "PMP", "DCMSP"})
    public CompleteDetail getCompleteDetails(@QueryParam("type") int configurationType) throws APIException {
        // The "type" query parameter is bound to a primitive int, so when a request omits it
        // JAX-RS passes 0 rather than failing.
        return BwThrottlingService.API.getCompleteDetail(configurationType);
    }

    @PUT
    @Path("bandwidth-details")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    @ProductMatched({"DCEE", "PMP", "DCMSP"})
    public SavedResponse saveCompleteDetails(CompleteDetailToSave completeDetailToSave) throws APIException {
        // The JSON body is bound to CompleteDetailToSave, which has its own validate() for the
        // service to call. The reply carries the configuration id and the longest time the save
        // may take.
        return BwThrottlingService.API.saveCompleteDetails(completeDetailToSave);
    }

    @GET
    @Path("bandwidth-applied-status")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    @ProductMatched({"DCEE", "PMP", "DCMSP"})
    public AppliedResponse getBandwidthAppliedStatus() throws APIException {
        return BwThrottlingService.API.getAppliedStatus();
    }

    @PUT
    @Path("toggle-bandwidth")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    @ProductMatched({"DCEE", "PMP", "DCMSP"})
    public SavedResponse toggleBandwidthDetails(ToggleData toggleData) throws APIException {
        // The service returns the same SavedResponse shape as a full save.
        return BwThrottlingService.API.toggleBandwidth(toggleData);
    }

    @GET
    @Path("auto-detect-bandwidth")
    @Produces({ MediaType.APPLICATION_JSON })
    @ProductMatched({"DCEE", "PMP", "DCMSP"})
    public AutoDetectedBandwidth autoDetectBandwidth() throws APIException {
    	// The AutoDetectedBandwidth constructor always throws an APIException, so this endpoint
    	// never returns a body and ends with that error.
    	return new AutoDetectedBandwidth();
    }

    @POST
    @Path("calculate-bandwidth-connection")
    @Consumes({ MediaType.APPLICATION_JSON })
    @Produces({ MediaType.APPLICATION_JSON })
    @ProductMatched({"DCEE", "PMP", "DCMSP"})
    public BandwidthAndConnectionOutput calculateBandwidthAndConnection(@QueryParam("type") CalculationType calculationType, BandwidthAndConnectionInput input) throws APIException {
        // JAX-RS converts the "type" query parameter into the CalculationType enum. An absent
        // parameter arrives as null, and a value that cannot be converted is rejected before this
        // method runs.
        return BwThrottlingService.API.calculateBandwidthAndConnection(calculationType, input);
    }

    @GET
    @Path("reinitialize-wintre")
    @Produces({ MediaType.APPLICATION_JSON })
    @ProductMatched({"DCEE", "PMP", "DCMSP"})
    public ReinitializedResponse reinitializeNginxThrottler(@QueryParam("key") String secretKey) throws APIException {
    	// The key is passed through unchecked. The service reports success, failure or an invalid
    	// key through the status of the returned ReinitializedResponse.
    	return BwThrottlingService.API.reinitializeWintre(secretKey);
    }

    @GET
    @Path("reload-faultbridge")
    @ProductMatched({"DCEE", "PMP", "DCMSP"})
    public void reloadFaultBridge(@QueryParam("key") String secretKey) throws APIException {
    	// A void JAX-RS method answers with an empty response, so the caller learns of a failure
    	// only through an APIException thrown by the service.
    	BwThrottlingService.API.reloadFaultBridge(secretKey);
    }

    @GET
    @Path("create-debug-logs")
    @ProductMatched({"DCEE", "PMP", "DCMSP"})
    public void createDebugLogs(@QueryParam("key") String secretKey) throws APIException {
    	// Like reloadFaultBridge, there is no response body, and errors surface only as a thrown
    	// APIException.
    	BwThrottlingService.API.createDebugLogs(secretKey);
    }
}
