/*
 * Holds the limits and defaults that bandwidth settings are checked against, plus internal tuning
 * values that Jackson skips through @JsonIgnore. Instances come from BwValidationValuesBuilder,
 * either filled with the fixed numbers in DEFAULT() or with every field copied in clone().
 * isChanged ties clone and equals together: it snapshots the object, lets a caller change it in
 * place, then compares against the snapshot. All fields are public and mutable, so any holder of a
 * reference can change them.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.MinBandwidthWarningType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.WintreRequiredValues;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

public class BwValidationValues {

	public boolean isBandwidthSettingsEnabled;
	public int minimumBandwidth;
	public int maximumTimeSlots;
	public int minimumTimeSlotInterval;
	public boolean isAutomaticDetectionEnabled;
	public int minimumConfChangeInterval;
	public int maximumInputBandwidthLimit;
	public int minimumAgentCount;
	@JsonIgnore
	public int maxConfigurationStorageDays;

	@JsonIgnore
	public WintreRequiredValues requiredValuesClass ;

	/**
	 * Starts empty rather than null, so an instance made with the no-argument constructor still
	 * holds an Optional for equals to compare.
	 */
	@JsonIgnore
	public Optional<Integer> warningMinimumBandwidth = Optional.empty();
	@JsonIgnore
	public Optional<MinBandwidthWarningType> warningType = Optional.empty();
	@JsonIgnore
	public int maxTimeToSaveInSeconds;
	@JsonIgnore
	public float catchupThreshold;
	@JsonIgnore
	public int catchupAfterSeconds;
	@JsonIgnore
	public int metrackNDays;
	@JsonIgnore
	public int metrackRefreshIntervalInMin;
	/**
	 * Boxed so it can be null; DEFAULT() never sets it, so it stays null there.
	 */
	@JsonIgnore
	public Long metrackExpireTime;

	public BwValidationValues() {
		this.metrackExpireTime = null;
	}

	/**
	 * Takes every field by position, and the builder's create() depends on this exact order; with
	 * so many adjacent int parameters, a swapped argument still compiles.
	 */
	public BwValidationValues(boolean isBandwidthSettingsEnabled, int minimumBandwidth, int maximumTimeSlots, int minimumTimeSlotInterval, boolean isAutomaticDetectionEnabled, int minimumConfChangeInterval, int maximumInputBandwidthLimit, int minimumAgentCount, WintreRequiredValues requiredValuesClass, int maxConfigurationStorageDays, Optional<Integer> warningMinimumBandwidth, Optional<MinBandwidthWarningType> warningType, int maxTimeToSaveInSeconds, float catchupThreshold, int catchupAfterSeconds, int metrackNDays, int metrackRefreshIntervalInMin, Long metrackExpireTime) {
		this.isBandwidthSettingsEnabled = isBandwidthSettingsEnabled;
		this.minimumBandwidth = minimumBandwidth;
		this.maximumTimeSlots = maximumTimeSlots;
		this.minimumTimeSlotInterval = minimumTimeSlotInterval;
		this.isAutomaticDetectionEnabled = isAutomaticDetectionEnabled;
		this.minimumConfChangeInterval = minimumConfChangeInterval;
		this.maximumInputBandwidthLimit = maximumInputBandwidthLimit;
		this.minimumAgentCount = minimumAgentCount;
		this.requiredValuesClass = requiredValuesClass;
		this.maxConfigurationStorageDays = maxConfigurationStorageDays;
		this.warningMinimumBandwidth = warningMinimumBandwidth;
		this.warningType = warningType;
		this.maxTimeToSaveInSeconds = maxTimeToSaveInSeconds;
		this.catchupThreshold = catchupThreshold;
		this.catchupAfterSeconds = catchupAfterSeconds;
		this.metrackNDays = metrackNDays;
		this.metrackRefreshIntervalInMin = metrackRefreshIntervalInMin;
		this.metrackExpireTime = metrackExpireTime;
	}

	/**
	 * Builds a new instance on each call, so callers may change the result freely. The arithmetic
	 * works out to minimumTimeSlotInterval 3600, minimumConfChangeInterval 10800,
	 * maximumInputBandwidthLimit 1048576, maxConfigurationStorageDays 180, catchupAfterSeconds 300
	 * and metrackRefreshIntervalInMin 1440. The builder's Optionals stay empty and
	 * metrackExpireTime stays null because they are not set.
	 */
	public static BwValidationValues DEFAULT() {
		return new BwValidationValuesBuilder()
				.isBandwidthSettingsEnabled(false)
				.minimumBandwidth(16)
				.maximumTimeSlots(3)
				.minimumTimeSlotInterval(1 * 60 * 60)
				.isAutomaticDetectionEnabled(false)
				.minimumConfChangeInterval(3 * 60 * 60)
				.maximumInputBandwidthLimit(2 * 512 * 1024)
				.minimumAgentCount(200)
				.requiredValuesClass(WintreRequiredValues.DEFAULT())
				.maxConfigurationStorageDays(6 * 30)
				.maxTimeToSaveInSeconds(20)
				.catchupThreshold(10f)
				.catchupAfterSeconds(5 * 60)
				.metrackNDays(30)
				.metrackRefreshIntervalInMin(24 * 60)
				.create();
	}

	/**
	 * Copies the fields through the builder instead of calling Object.clone, so Cloneable is not
	 * needed. The copy is shallow: requiredValuesClass and both Optionals are the same references
	 * in the copy, which is why equals still matches a clone on its reference comparison of
	 * requiredValuesClass.
	 */
	@Override
	public BwValidationValues clone() {
		return new BwValidationValuesBuilder()
				.isBandwidthSettingsEnabled(isBandwidthSettingsEnabled)
				.minimumBandwidth(minimumBandwidth)
				.maximumTimeSlots(maximumTimeSlots)
				.minimumTimeSlotInterval(minimumTimeSlotInterval)
				.isAutomaticDetectionEnabled(isAutomaticDetectionEnabled)
				.minimumConfChangeInterval(minimumConfChangeInterval)
				.maximumInputBandwidthLimit(maximumInputBandwidthLimit)
				.minimumAgentCount(minimumAgentCount)
				.requiredValuesClass(requiredValuesClass)
				.maxConfigurationStorageDays(maxConfigurationStorageDays)
				.warningMinimumBandwidth(warningMinimumBandwidth)
				.warningType(warningType)
				.maxTimeToSaveInSeconds(maxTimeToSaveInSeconds)
				.catchupThreshold(catchupThreshold)
				.catchupAfterSeconds(catchupAfterSeconds)
				.metrackNDays(metrackNDays)
				.metrackRefreshIntervalInMin(metrackRefreshIntervalInMin)
				.metrackExpireTime(metrackExpireTime)
				.create();
	}

	/**
	 * Overloads rather than overrides Object.equals, so collections and Objects.equals never call
	 * it. The Optionals and metrackExpireTime are compared by value, null-safely.
	 */
	public boolean equals(BwValidationValues value) {
		// requiredValuesClass is compared with ==, so an equal but distinct instance counts as a
		// difference; catchupThreshold uses float ==, so a NaN threshold never matches itself.
		return isBandwidthSettingsEnabled == value.isBandwidthSettingsEnabled && minimumBandwidth == value.minimumBandwidth && maximumTimeSlots == value.maximumTimeSlots && minimumTimeSlotInterval == value.minimumTimeSlotInterval && isAutomaticDetectionEnabled == value.isAutomaticDetectionEnabled && minimumConfChangeInterval == value.minimumConfChangeInterval && maximumInputBandwidthLimit == value.maximumInputBandwidthLimit && minimumAgentCount == value.minimumAgentCount && requiredValuesClass == value.requiredValuesClass && maxConfigurationStorageDays == value.maxConfigurationStorageDays && Objects.equals(warningMinimumBandwidth, value.warningMinimumBandwidth) && Objects.equals(warningType, value.warningType) && maxTimeToSaveInSeconds == value.maxTimeToSaveInSeconds && catchupThreshold == value.catchupThreshold && catchupAfterSeconds == value.catchupAfterSeconds && metrackNDays == value.metrackNDays && metrackRefreshIntervalInMin == value.metrackRefreshIntervalInMin && Objects.equals(metrackExpireTime, value.metrackExpireTime);
	}

	/**
	 * Reports whether the consumer changed this object. The snapshot must be taken before accept
	 * runs, because the consumer changes this instance directly and the changes remain whatever is
	 * returned. Example: a consumer that raises minimumBandwidth from 16 to 32 fails equals on
	 * that field and returns true; one that writes the same 16 back returns false.
	 */
	public boolean isChanged(Consumer<BwValidationValues> values) {
		BwValidationValues clonned = this.clone();
		values.accept(this);
		return !this.equals(clonned);
	}
}
