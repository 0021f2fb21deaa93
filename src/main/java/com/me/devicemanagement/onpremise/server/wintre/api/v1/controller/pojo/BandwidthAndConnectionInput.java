/*
 * Request body for the bandwidth and connection calculation, holding three counts. Jackson binds
 * the public fields directly, and any count missing from the JSON stays 0.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo;

public class BandwidthAndConnectionInput {

    public int totalDirectAgent;

    public int totalDistributionServer;

    public int totalAgentsUnderDistributionServer;

    public int getTotalDirectAgent() {
        return totalDirectAgent;
    }

    public int getTotalDistributionServer() {
        return totalDistributionServer;
    }

    public int getTotalAgentsUnderDistributionServer() {
        return totalAgentsUnderDistributionServer;
    }
}
