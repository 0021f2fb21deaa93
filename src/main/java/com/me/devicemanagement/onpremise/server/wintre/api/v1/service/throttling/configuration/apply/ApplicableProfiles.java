package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.apply;

import com.me.devicemanagement.framework.utility.log.ContainsLoggableString;
import com.me.devicemanagement.framework.utility.string.MultiLineString;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MajorGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The profiles to apply: one major profile, and at most one minor profile per major group.
 */
public class ApplicableProfiles implements ContainsLoggableString {
	private final WintreProfile majorProfile;
	/**
	 * A major group with no chosen minor profile has no entry.
	 */
	private final Map<MajorGroup, WintreProfile> minorProfiles;

	public ApplicableProfiles(WintreProfile majorProfile, Map<MajorGroup, WintreProfile> minorProfiles) {
		this.majorProfile = majorProfile;
		this.minorProfiles = minorProfiles;
	}

	/**
	 * The default major profile and, for every major group, its first default minor profile. The
	 * XML checks leave one default of each.
	 */
	public static ApplicableProfiles getDefault(WintreConfiguration configuration) {
		// Null when no major profile is marked default. The configuration keeps reading order, so
		// the first default that was read wins.
		final WintreProfile majorProfile = configuration.getMajorProfiles().stream()
				.filter(WintreProfile::isDefault)
				.findFirst().orElse(null);
		final Map<MajorGroup, WintreProfile> minorProfiles = new LinkedHashMap<>();
		for (MajorGroup majorGroup : configuration.getMajorGroups()) {
			// A major group with no default minor profile gets no entry, so getMinorProfile
			// returns null for it.
			configuration.getMinorProfiles(majorGroup).stream()
					.filter(WintreProfile::isDefault)
					.findFirst().ifPresent(profile -> minorProfiles.put(majorGroup, profile));
		}
		return new ApplicableProfiles(majorProfile, minorProfiles);
	}

	public WintreProfile getMajorProfile() {
		return majorProfile;
	}

	/**
	 * Null when the major group has no minor profile; its groups then get unallocated resources.
	 */
	public WintreProfile getMinorProfile(MajorGroup majorGroup) {
		return minorProfiles.get(majorGroup);
	}

	@Override
	public MultiLineString asLoggableString() {
		final MultiLineString mls = new MultiLineString()
				.add("********* Applicable Profiles ********")
				.add("** Major Profile : " + majorProfile);
		minorProfiles.forEach((majorGroup, profile) -> mls.add("** Minor Profile : " + majorGroup + " => " + profile));
		return mls.add("********* ********** ******** ********");
	}
}
