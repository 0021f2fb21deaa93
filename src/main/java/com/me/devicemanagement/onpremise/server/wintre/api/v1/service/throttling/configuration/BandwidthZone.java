package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration;

import com.me.devicemanagement.framework.utility.datatype.Fraction;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.framework.utility.string.StringBuilderX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.NgxString;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.BWState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Bandwidth;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Zone;

/**
 * The bandwidth share of one agent group in one group, with the connection zone that caps how
 * many connections share it.
 */
public class BandwidthZone {
	public final BWState state;
	public final Percentage_0_100 percent;
	public final Zone<Positive<Integer>> connectionZone;

	public BandwidthZone(BWState state, Percentage_0_100 percent, Zone<Positive<Integer>> connectionZone) {
		this.state = state;
		this.percent = percent;
		this.connectionZone = connectionZone;
	}

	public static BandwidthZone dont_limit() {
		return new BandwidthZone(BWState.DONT_LIMIT, Percentage_0_100.ZERO(), null);
	}

	/**
	 * The nginx limit_rate value in bytes per connection: the share of the overall bandwidth (bits)
	 * divided by the connection cap and by 8, at least 1k, since "0" lifts the limit.
	 */
	public NgxString getValue(Bandwidth overallBandwidth) {
		if (state == BWState.DONT_LIMIT) {
			// DONT_LIMIT carries no connection zone, so it must return before the division below.
			return NgxString.zero;
		}
		// With 40 percent, a cap of 10 connections and 8000 KBPS overall, 40 / 10 / 8 = 0.5
		// percent, which is 40 per connection.
		final Fraction sharePerConnectionInBytes = percent.get().divide(connectionZone.value.get()).divide(8);
		Bandwidth value = overallBandwidth.convert(Bandwidth.UNIT.KBPS).getPercent(sharePerConnectionInBytes);
		// With 5 percent and 100 connections on 8000 KBPS, 5 / 100 / 8 percent gives 0.5, which is
		// raised to 1.
		if (value.getRate() < 1) {
			value = new Bandwidth(1, Bandwidth.UNIT.KBPS);
		}
		return NgxString.of(value.simplify().toString());
	}

	public StringBuilderX toLocationString(Bandwidth overallBandwidth) {
		// DONT_LIMIT writes NgxString.zero, which, per getValue, leaves the rate unlimited.
		return new StringBuilderX().append("limit_rate " + getValue(overallBandwidth) + ";");
	}
}
