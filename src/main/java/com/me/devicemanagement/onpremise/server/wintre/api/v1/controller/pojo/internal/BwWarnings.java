/*
 * Immutable set of warning flags for a bandwidth response; a null flag means not raised and is
 * left out of JSON by NON_NULL. Each of the four constants raises one flag, and add() merges two
 * sets into a new instance.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.BwErrorControlStatus;

public class BwWarnings {

	@JsonInclude(JsonInclude.Include.NON_NULL)
	public final BwErrorControlStatus errorStatus;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public final Boolean isPreviousConfSaving;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public final Boolean isFrequentlyFetched;
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public final Boolean isLessAgentAlert;

	/**
	 * The constructor takes errorStatus, isFrequentlyFetched, isPreviousConfSaving,
	 * isLessAgentAlert, an order unlike the fields', so PREVIOUS_CONF_SAVING puts its true in the
	 * third position.
	 */
	public static final BwWarnings PREVIOUS_CONF_FAILED = new BwWarnings(BwErrorControlStatus.PREVIOUS_CONF_FAILED, null, null, null);
	public static final BwWarnings PREVIOUS_CONF_SAVING = new BwWarnings(null, null, true, null);
	public static final BwWarnings FREQUENTLY_FETCHED = new BwWarnings(null, true, null, null);
	public static final BwWarnings LESS_AGENT_ALERT = new BwWarnings(null, null, null, true);

	public BwWarnings(BwErrorControlStatus errorStatus, Boolean isFrequentlyFetched, Boolean isPreviousConfSaving, Boolean isLessAgentAlert) {
		this.errorStatus = errorStatus;
		this.isFrequentlyFetched = isFrequentlyFetched;
		this.isPreviousConfSaving = isPreviousConfSaving;
		this.isLessAgentAlert = isLessAgentAlert;
	}

	/**
	 * Returns a new object and changes neither operand. For each flag, the argument's value is
	 * passed to returnFirstNotNull ahead of this object's value.
	 */
	@JsonIgnore
	public BwWarnings add(BwWarnings warnings) {
		// A null argument gives back this same instance.
		if (warnings == null) {
			return this;
		}
		return new BwWarnings(Objectz.returnFirstNotNull(warnings.errorStatus, errorStatus), Objectz.returnFirstNotNull(warnings.isFrequentlyFetched, isFrequentlyFetched), Objectz.returnFirstNotNull(warnings.isPreviousConfSaving, isPreviousConfSaving), Objectz.returnFirstNotNull(warnings.isLessAgentAlert, isLessAgentAlert));
	}
}
