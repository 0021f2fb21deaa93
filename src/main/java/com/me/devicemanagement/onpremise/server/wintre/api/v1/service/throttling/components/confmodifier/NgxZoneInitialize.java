/*
 * Holds NgxZone registries for connection limits and request-rate limits, each split into overall,
 * per-agent, custom and others-custom scopes. Every AutoKeyMap takes its key from the entry's own
 * zone field, so entries are stored and found by their WintreZone without a separate key.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import com.me.devicemanagement.framework.utility.collections.map.AutoKeyMap;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreZone;

class NgxZoneInitialize {
    public static class Resource {
        public AutoKeyMap<WintreZone<?, ?>, NgxZone> overall = new AutoKeyMap<>(v -> v.zone);
        public AutoKeyMap<WintreZone<?, ?>, NgxZone> perAgent = new AutoKeyMap<>(v -> v.zone);

        public AutoKeyMap<WintreZone<?, ?>, NgxZone> customOverall = new AutoKeyMap<>(v -> v.zone);

        public AutoKeyMap<WintreZone<?, ?>, NgxZone> others_customOverall = new AutoKeyMap<>(v -> v.zone);
        public AutoKeyMap<WintreZone<?, ?>, NgxZone> customPerAgent = new AutoKeyMap<>(v -> v.zone);
        public AutoKeyMap<WintreZone<?, ?>, NgxZone> others_customPerAgent = new AutoKeyMap<>(v -> v.zone);
    }

    public Resource connection = new Resource();

    public Resource requestRate = new Resource();
}
