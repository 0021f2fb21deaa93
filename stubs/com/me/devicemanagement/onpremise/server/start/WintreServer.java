// Stand-in for the app server's start: serves BwThrottlingController on 127.0.0.1 with Jersey and JSON, maps
// APIException to a JSON error, enforces @ProductMatched, starts the throttler, and stops nginx on exit.
package com.me.devicemanagement.onpremise.server.start;

import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.util.HostSettings;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.BwThrottlingController;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule.BwScheduleUtil;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.AppServerWebserverActions;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.ems.framework.common.api.annotations.ProductMatched;
import com.me.ems.framework.common.api.utils.APIException;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * The server home is the system property server.home; the port is the system property
 * wintre.http.port, else http.port of conf/host_settings.properties, else 8383.
 */
public class WintreServer {
    private static HttpServer server;
    private static ExecutorService executor;

    public static void main(String[] args) {
        final String port = HostSettings.get("http.port");
        start(Integer.getInteger("wintre.http.port", port == null ? 8383 : Integer.parseInt(port.trim())));
        Runtime.getRuntime().addShutdownHook(new Thread(WintreServer::stop));
    }

    /**
     * Starts the throttler, schedules the apply of the stored configuration when it started, then
     * serves the API under http://127.0.0.1:port/ (so /network-settings/...).
     */
    public static synchronized HttpServer start(int port) {
        WintreInstances.AppServerInstance.initialize();
        if (WintreInstances.AppServerInstance.hasInstance()) {
            BwScheduleUtil.scheduleNow(WintreInstances.AppServerInstance.getEventLogger());
        }
        final ResourceConfig config = new ResourceConfig(BwThrottlingController.class)
                .register(JacksonFeature.class)
                .register(new APIExceptionMapper())
                .register(new ProductGate());
        server = JdkHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + "/"), config, false);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server;
    }

    /**
     * Puts the nginx conf back, stops nginx when it runs, then the HTTP server.
     */
    public static synchronized void stop() {
        final EventLogger event = WintreInstances.AppServerInstance.getEventLogger();
        try {
            // The conf is put back as it was at the start, so the next start backs up a clean one.
            if (WintreInstances.AppServerInstance.hasInstance()) {
                WintreInstances.AppServerInstance.getInstance().partialShutdown();
            }
            final AppServerWebserverActions actions = new AppServerWebserverActions(event);
            if (actions.isNginxRunning()) {
                actions.stopNginx();
            }
        } catch (Exception e) {
            event.getLogger().exception("Unable to stop Nginx on shutdown", e);
        }
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private static Response error(Response.Status status, String errorCode, String errorMessage) {
        final Map<String, String> body = new LinkedHashMap<>();
        body.put("errorCode", errorCode);
        body.put("errorMessage", errorMessage);
        return Response.status(status).type(MediaType.APPLICATION_JSON).entity(body).build();
    }

    /**
     * Status and code of the exception; the message is its i18n key resolved, or its text as it is.
     */
    private static class APIExceptionMapper implements ExceptionMapper<APIException> {
        @Override
        public Response toResponse(APIException e) {
            return error(e.getStatus(), e.getErrorCode(), I18N.getMsg(e.getMessageKey()));
        }
    }

    /**
     * Refuses a @ProductMatched endpoint with 403 when the product code (any case) is not listed.
     */
    private static class ProductGate implements DynamicFeature {
        @Override
        public void configure(ResourceInfo resourceInfo, FeatureContext context) {
            final ProductMatched productMatched = resourceInfo.getResourceMethod().getAnnotation(ProductMatched.class);
            if (productMatched == null) {
                return;
            }
            context.register((ContainerRequestFilter) request -> {
                final String productCode = ProductUrlLoader.getInstance().getValue("productcode");
                if (Arrays.stream(productMatched.value()).noneMatch(productCode::equalsIgnoreCase)) {
                    request.abortWith(error(Response.Status.FORBIDDEN, "PRODUCT_NOT_MATCHED", "This API is not available for the product " + productCode + "."));
                }
            });
        }
    }
}
