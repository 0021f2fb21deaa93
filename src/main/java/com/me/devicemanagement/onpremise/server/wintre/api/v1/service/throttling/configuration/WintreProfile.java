package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration;

import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MajorGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource;

/**
 * A named set of resources per group. A major profile (major group null) holds one resource per
 * major group; a minor profile holds the groups it names below its major group, and the
 * configuration files it under that group.
 */
public class WintreProfile {
	private final String name;
	private final StrictMap<Group<?>, WintreResource> resourceMap;
	/**
	 * ApplicableProfiles.getDefault takes the first profile with this flag set, in reading order.
	 */
	private final boolean isDefault;

	public WintreProfile(String name, MajorGroup majorGroup, StrictMap<Group<?>, WintreResource> resourceMap, boolean isDefault) {
		this.name = name;
		this.resourceMap = resourceMap;
		this.isDefault = isDefault;
	}

	public String getName() {
		return name;
	}

	public StrictMap<Group<?>, WintreResource> getResourceMap() {
		return resourceMap;
	}

	public boolean isDefault() {
		return isDefault;
	}

	/**
	 * Only the name, which is what the ApplicableProfiles log lines print for each profile.
	 */
	@Override
	public String toString() {
		return name;
	}
}
