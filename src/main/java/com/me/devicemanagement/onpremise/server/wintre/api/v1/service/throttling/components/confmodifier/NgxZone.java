/*
 * Pairs a key expression with a WintreZone and renders the two nginx directives it needs.
 * getHeaderString gives the zone declaration with a 10m shared memory size. getLocationString
 * gives the directive that applies the zone and marks it used. Callers render locations first,
 * then use ifUsed to emit headers only for zones that some location referenced.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import com.me.devicemanagement.framework.utility.exception.InvalidOperationException;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.ConnectionZone;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.RequestRateZone;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreZone;

import java.util.function.Consumer;

class NgxZone {
    /**
     * Set only by used(), which getLocationString calls; it is never reset.
     */
    private boolean isUsed = false;

    public final NgxString input;
    public final WintreZone<?, ?> zone;

    public NgxZone(NgxString input, WintreZone<?, ?> zone) {
        this.input = input;
        this.zone = zone;
    }

    public boolean isUsed() {
        return this.isUsed;
    }

    public void ifUsed(Consumer<NgxZone> consumer) {
        if (this.isUsed()) {
            consumer.accept(this);
        }
    }

    public void used() {
        this.isUsed = true;
    }

    /**
     * For a connection zone named z keyed by $bw_1 this gives "limit_conn_zone $bw_1 zone=z:10m;";
     * a request-rate zone also appends the rate from its value's toString.
     */
    public String getHeaderString() {
        if (zone instanceof ConnectionZone) {
            return "limit_conn_zone " + input + " zone=" + zone.getName() + ":10m;";
        }
        else if (zone instanceof RequestRateZone) {
            return "limit_req_zone " + input + " zone=" + zone.getName() + ":10m rate=" + zone.getValue().toString() + ";";
        }
        // Zone types other than connection or request rate have no nginx form and are rejected.
        throw new InvalidOperationException("Unexpected zone type : " + zone.getClass());
    }

    public String getLocationString() {
        // Marks the zone used before the type check, so even a call that then throws counts as a
        // use.
        this.used();
        if (zone instanceof ConnectionZone) {
            // If the zone value's get() yields 5, the connection line reads "limit_conn z 5;"; the
            // request-rate line names the zone only, since its rate is fixed in the header.
            return "limit_conn " + zone.getName() + " " + zone.getValue().get() + ";";
        }
        else if (zone instanceof RequestRateZone) {
            return "limit_req zone=" + zone.getName() + ";";
        }
        throw new InvalidOperationException("Unexpected zone type : " + zone.getClass());
    }
}
