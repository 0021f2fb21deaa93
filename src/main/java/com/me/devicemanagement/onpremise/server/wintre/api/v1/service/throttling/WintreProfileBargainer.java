/*
 * Chooses the profiles to apply for a throttling configuration by handing it straight to
 * ApplicableProfiles.getDefault, with no other selection.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.apply.ApplicableProfiles;

public class WintreProfileBargainer {
	public ApplicableProfiles getProfile(WintreConfiguration configuration) {
		return ApplicableProfiles.getDefault(configuration);
	}
}
