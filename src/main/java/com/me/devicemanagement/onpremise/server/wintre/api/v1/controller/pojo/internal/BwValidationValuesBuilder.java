/*
 * Gathers every BwValidationValues field through chained setters and passes them to its
 * constructor in a single create() call. Each setter stores its argument and returns the same
 * builder, so calls can come in any order, and a repeated setter keeps its last value. Fields that
 * are never set keep Java defaults (false, 0, null), except the two Optionals, which start empty.
 * DEFAULT() and clone() in BwValidationValues both build through this class.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.MinBandwidthWarningType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.WintreRequiredValues;

import java.util.Optional;

public class BwValidationValuesBuilder {

	private boolean isBandwidthSettingsEnabled;
	private int minimumBandwidth;
	private int maximumTimeSlots;
	private int minimumTimeSlotInterval;
	private boolean isAutomaticDetectionEnabled;
	private int minimumConfChangeInterval;
	private int maximumInputBandwidthLimit;
	private int minimumAgentCount;
	private WintreRequiredValues requiredValuesClass;
	private int maxConfigurationStorageDays;
	/**
	 * Starts empty, so a value built without any warning never holds a null Optional unless a
	 * setter passes one in.
	 */
	private Optional<Integer> warningMinimumBandwidth = Optional.empty();
	private Optional<MinBandwidthWarningType> warningType = Optional.empty();
	private int maxTimeToSaveInSeconds;
	private float catchupThreshold;
	private int catchupAfterSeconds;
	private int metrackNDays;
	private int metrackRefreshIntervalInMin;
	/**
	 * Stays null unless metrackExpireTime is called; DEFAULT() never calls it.
	 */
	private Long metrackExpireTime;

	public BwValidationValuesBuilder isBandwidthSettingsEnabled(boolean isBandwidthSettingsEnabled) {
		this.isBandwidthSettingsEnabled = isBandwidthSettingsEnabled;
		return this;
	}

	public BwValidationValuesBuilder minimumBandwidth(int minimumBandwidth) {
		this.minimumBandwidth = minimumBandwidth;
		return this;
	}

	public BwValidationValuesBuilder maximumTimeSlots(int maximumTimeSlots) {
		this.maximumTimeSlots = maximumTimeSlots;
		return this;
	}

	public BwValidationValuesBuilder minimumTimeSlotInterval(int minimumTimeSlotInterval) {
		this.minimumTimeSlotInterval = minimumTimeSlotInterval;
		return this;
	}

	public BwValidationValuesBuilder isAutomaticDetectionEnabled(boolean isAutomaticDetectionEnabled) {
		this.isAutomaticDetectionEnabled = isAutomaticDetectionEnabled;
		return this;
	}

	public BwValidationValuesBuilder minimumConfChangeInterval(int minimumConfChangeInterval) {
		this.minimumConfChangeInterval = minimumConfChangeInterval;
		return this;
	}

	public BwValidationValuesBuilder maximumInputBandwidthLimit(int maximumInputBandwidthLimit) {
		this.maximumInputBandwidthLimit = maximumInputBandwidthLimit;
		return this;
	}

	public BwValidationValuesBuilder minimumAgentCount(int minimumAgentCount) {
		this.minimumAgentCount = minimumAgentCount;
		return this;
	}

	public BwValidationValuesBuilder requiredValuesClass(WintreRequiredValues requiredValuesClass) {
		this.requiredValuesClass = requiredValuesClass;
		return this;
	}

	public BwValidationValuesBuilder maxConfigurationStorageDays(int maxConfigurationStorageDays) {
		this.maxConfigurationStorageDays = maxConfigurationStorageDays;
		return this;
	}

	/**
	 * Stores the Optional exactly as given, null included, with no check.
	 */
	public BwValidationValuesBuilder warningMinimumBandwidth(Optional<Integer> warningMinimumBandwidth) {
		this.warningMinimumBandwidth = warningMinimumBandwidth;
		return this;
	}

	public BwValidationValuesBuilder warningType(Optional<MinBandwidthWarningType> warningType) {
		this.warningType = warningType;
		return this;
	}

	public BwValidationValuesBuilder maxTimeToSaveInSeconds(int maxTimeToSaveInSeconds) {
		this.maxTimeToSaveInSeconds = maxTimeToSaveInSeconds;
		return this;
	}

	public BwValidationValuesBuilder catchupThreshold(float catchupThreshold) {
		this.catchupThreshold = catchupThreshold;
		return this;
	}

	public BwValidationValuesBuilder catchupAfterSeconds(int catchupAfterSeconds) {
		this.catchupAfterSeconds = catchupAfterSeconds;
		return this;
	}

	public BwValidationValuesBuilder metrackNDays(int metrackNDays) {
		this.metrackNDays = metrackNDays;
		return this;
	}

	public BwValidationValuesBuilder metrackRefreshIntervalInMin(int metrackRefreshIntervalInMin) {
		this.metrackRefreshIntervalInMin = metrackRefreshIntervalInMin;
		return this;
	}

	public BwValidationValuesBuilder metrackExpireTime(Long metrackExpireTime) {
		this.metrackExpireTime = metrackExpireTime;
		return this;
	}

	/**
	 * Can be called more than once, and each call makes a new object. Reference fields such as
	 * requiredValuesClass and the Optionals are shared by every object made from the same builder.
	 * The arguments must follow the BwValidationValues constructor order exactly, since swapped
	 * ints or swapped booleans would compile without error.
	 */
	public BwValidationValues create() {
		return new BwValidationValues(isBandwidthSettingsEnabled, minimumBandwidth, maximumTimeSlots, minimumTimeSlotInterval, isAutomaticDetectionEnabled, minimumConfChangeInterval, maximumInputBandwidthLimit, minimumAgentCount, requiredValuesClass, maxConfigurationStorageDays, warningMinimumBandwidth, warningType, maxTimeToSaveInSeconds, catchupThreshold, catchupAfterSeconds, metrackNDays, metrackRefreshIntervalInMin, metrackExpireTime);
	}

}
