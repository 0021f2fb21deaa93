/*
 * Result of the bandwidth and connection calculation. The constructor first echoes the three input
 * counts, then the service fills results through the setters. The four Integer results start as
 * null and are left out of the JSON until set, so only the values that were computed appear.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo;

import com.fasterxml.jackson.annotation.JsonInclude;

public class BandwidthAndConnectionOutput {

    public int totalDirectAgent;

    public int totalDistributionServer;

    public int totalAgentsUnderDistributionServer;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer directAgentConnectionCount = null;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer distributionServerConnectionCount = null;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer totalDirectAgentBandwidthPercent = null;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Integer totalDistributionServerBandwidthPercent = null;

    public int recommendedBandwidthInMbps;

    /**
     * The three counts are copied as primitives, so later changes to the input do not show here. A
     * null input throws NullPointerException.
     */
    public BandwidthAndConnectionOutput(BandwidthAndConnectionInput input) {
        totalDirectAgent = input.totalDirectAgent;
        totalDistributionServer = input.totalDistributionServer;
        totalAgentsUnderDistributionServer = input.totalAgentsUnderDistributionServer;
    }

    public void setDirectAgentConnectionCount(Integer connectionCount) {
        this.directAgentConnectionCount = connectionCount;
    }

    public void setDistributionServerConnectionCount(Integer connectionCount) {
        this.distributionServerConnectionCount = connectionCount;
    }

    /**
     * The setter name drops the "Percent" suffix of the field it writes. The value is stored as
     * given, with no range check.
     */
    public void setTotalDirectAgentBandwidth(Integer checkValue) {
        this.totalDirectAgentBandwidthPercent = checkValue;

    }

    public void setTotalDistributionServerBandwidth(Integer checkValue) {
        this.totalDistributionServerBandwidthPercent = checkValue;
    }

    /**
     * Unlike the Integer results, this field is a primitive and is always serialized, reading 0 if
     * never set.
     */
    public void setRecommendedBandwidthInMbps(int totalRequiredBandwidthInMbps) {
        this.recommendedBandwidthInMbps = totalRequiredBandwidthInMbps;
    }
}
