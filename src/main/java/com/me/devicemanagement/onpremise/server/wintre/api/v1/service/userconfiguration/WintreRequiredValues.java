/*
 * Derives throttling limits from agent and DS counts: a minimum bandwidth in Kbps, the most
 * connections for direct agents and for DSs, and a DS group bandwidth percentage. Subclasses
 * supply the raw counts through the abstract methods. The static "Only" methods compute from
 * suppliers without side effects. The instance getters call them and store both result and counts
 * in WintreData.StaticData, and isDSorAgentChanged recomputes and compares against those stored
 * values. FaultBridgeFetcher settings can force a result or turn DS limiting off, and failures
 * fall back to fixed values (16 Kbps, 100 connections, 10 percent).
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration;

import com.google.common.collect.Sets;
import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.framework.utility.properties.PropertiesCreator;
import com.me.devicemanagement.framework.utility.properties.PropertiesValue;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.faultbridge.FaultBridgeFetcher;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Subclasses need only report counts and DS ids; all limit arithmetic lives in this base class and
 * works the same for every subclass.
 */
public abstract class WintreRequiredValues {

    /**
     * Loads the named class and calls its no-argument constructor, so the class must have one that
     * is accessible and must extend this type, or the cast fails.
     */
    @PropertiesCreator
    public static WintreRequiredValues create(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        return (WintreRequiredValues) Class.forName(className).newInstance();
    }

    @PropertiesValue
    public String getName() {
        // Returns the runtime class name, the same form create accepts, so a stored name can be
        // passed back to create to build an instance.
        return getClass().getName();
    }

    public static WintreRequiredValues DC_INSTANCE() {
        try {
            // The implementation is looked up by a fixed class name at runtime, so this class
            // compiles without it.
            return (WintreRequiredValues) Class.forName("com.adventnet.sym.server.wintre.DCWintreRequiredValues").newInstance();
        } catch (Exception ex) {
            // Any failure (class absent, no usable constructor, wrong type) is only logged, and
            // the method then returns null, which callers must handle.
            WintreInstances.AppServerInstance.getEventLogger().minBwUpdate.EXCEPTION_GETTING_POINT_UTIL(ex);
        }
        return null;
    }

    public static WintreRequiredValues DEFAULT() {
        // A fixed-value instance: with 100 direct agents and 0 DSs it yields 42 direct
        // connections, 1 DS connection, an unlimited DS bandwidth and an empty DS list.
        return new WintreRequiredValues() {
            @Override
            public int getAllAgentCount() {
                return 0;
            }

            @Override
            protected int getDSCount() {
                return 0;
            }

            @Override
            protected int getDirectCommunicationCount() {
                return 100;
            }

            @Override
            protected int getAgentCommunicationCountThroughDS() {
                return 0;
            }

            @Override
            protected Set<Long> getDistributionServerIds() {
                return new LinkedHashSet<>();
            }
        };
    }

    /**
     * Not used by the limit calculations here; only exposed to callers.
     */
    public abstract int getAllAgentCount() throws Exception;

    /**
     * Feeds both the DS connection tiers and the DS group bandwidth.
     */
    protected abstract int getDSCount() throws Exception;

    /**
     * Feeds the direct-agent connection tiers and serves as the direct agent count in the
     * bandwidth formula.
     */
    protected abstract int getDirectCommunicationCount() throws Exception;

    /**
     * Used as the DS agent count in the bandwidth formula; zero there pins the result to 10
     * percent.
     */
    protected abstract int getAgentCommunicationCountThroughDS() throws Exception;

    /**
     * Ids are turned into strings for the DS list that change checks compare.
     */
    protected abstract Set<Long> getDistributionServerIds() throws Exception;

    /***
     *
     * @param dsCountSupplier
     * @param directAgentCountSupplier
     * @return min bandwidth in Kbps
     */
    public static int getMinRequiredBandwidth(ThrowableSupplier<Integer, Exception> dsCountSupplier, ThrowableSupplier<Integer, Exception> directAgentCountSupplier) {
        EventLogger event = WintreInstances.AppServerInstance.getEventLogger();
        // The floor used both for a small computed value and as the result when a supplier throws.
        final int MIN = 16; // Kbps
        try {
            /* this is about uploading file to the server.. User's upload rate will matter so if it is not high, it may drain the bandwidth and may induce
             other problems
             */
            final int dsCount = dsCountSupplier.get();
            final int directAgentCount = directAgentCountSupplier.get();
            // Assumes about 100 KB per fault (800 kilobits) uploaded within 5400 seconds; e.g. 10
            // DSs and 2000 direct agents give 2010*800/5400 = 297 by integer division, which
            // customCeil then raises to 320.
            int minBand = Math.max(MIN, (dsCount + directAgentCount) * 100 * 8 / 5400);
            // avg fault size => 100kb
            // uploading window => 5400sec => 1.5hrs
            minBand = customCeil(minBand);

            event.minBwUpdate.CALCULATED_MIN_BANDWIDTH(dsCount, directAgentCount, minBand);
            return minBand;

        } catch (Exception ex) {
            event.minBwUpdate.EXCEPTION_CALCULATING_MIN_BANDWIDTH(ex, MIN);
            return MIN;
        }

    }

    /**
     * Stores the count and connection limit in WintreData.StaticData, so later isDSorAgentChanged
     * calls use this result as their baseline.
     */
    public DontLimitable<Positive<Integer>> getMaxDirectAgentConnectionCount() {
        CountAndConnection cc = getMaxDirectAgentConnectionCountOnly(this::getDirectCommunicationCount);
        // directAgentCount is also written by getDSGroupBandwidth, so whichever ran last decides
        // the stored value.
        WintreData.StaticData.directAgentConnCount = cc.connection;
        WintreData.StaticData.directAgentCount = cc.count;
        return WintreData.StaticData.directAgentConnCount;
    }

    /**
     * Same caching as the direct-agent getter, for the DS connection limit and DS count.
     */
    public DontLimitable<Positive<Integer>> getMaxDSConnectionCount() {
        CountAndConnection cc = getMaxDSConnectionCountOnly(this::getDSCount);
        WintreData.StaticData.dsConnCount = cc.connection;
        WintreData.StaticData.dsCount = cc.count;
        return WintreData.StaticData.dsConnCount;
    }

    /**
     * Storing the list here is what lets the DS list part of isDSorAgentChanged compare against
     * it.
     */
    public Set<String> getDSList() throws Exception {
        WintreData.StaticData.dsList = getDSListOnly();
        return WintreData.StaticData.dsList;
    }

    public DontLimitable<Percentage_0_100> getDSGroupBandwidth() {
        // All three counts are read fresh, and every count plus the bandwidth is stored as the new
        // baseline.
        CountAndBandwidth  countAndBandwidth = getDSGroupBandwidthOnly(this::getDirectCommunicationCount, this::getDSCount, this::getAgentCommunicationCountThroughDS);
        WintreData.StaticData.dsBandwidth = countAndBandwidth.bandwidth;
        WintreData.StaticData.directAgentCount = countAndBandwidth.directAgentCount;
        WintreData.StaticData.dsCount = countAndBandwidth.dsCount;
        WintreData.StaticData.dsAgentCount = countAndBandwidth.dsAgentCount;

        return WintreData.StaticData.dsBandwidth;
    }

    /***
     * compares freshly computed values with the cached ones
     * @param event
     * @return true if something changed
     */
    public boolean isDSorAgentChanged(final EventLogger event) {
        // A threshold of zero makes any difference count as a change.
        return isDSorAgentChanged(event, 0.0f);
    }

    /***
     * compares freshly computed values with the cached ones
     * @param event
     * @param threshold  [0-100] default is 0, 0 means just check if any change
     * @return true if something changed
     */
    public boolean isDSorAgentChanged(final EventLogger event, final float threshold) {
        try {
            // Baselines come from the last calls to the caching getters; the fresh values below
            // are computed without being stored, so this check leaves the baseline as it is.
            DontLimitable<Positive<Integer>> oldDirectAgentConnCount = WintreData.StaticData.directAgentConnCount;
            DontLimitable<Positive<Integer>> oldDSConnCount = WintreData.StaticData.dsConnCount;
            DontLimitable<Percentage_0_100> oldDSBandwidth = WintreData.StaticData.dsBandwidth;
            Set<String> oldDSList = WintreData.StaticData.dsList;

            DontLimitable<Positive<Integer>> directAgentConnCount = getMaxDirectAgentConnectionCountOnly(this::getDirectCommunicationCount).connection;
            DontLimitable<Positive<Integer>> dsConnCount = getMaxDSConnectionCountOnly(this::getDSCount).connection;
            DontLimitable<Percentage_0_100> dsBandwidth = getDSGroupBandwidthOnly(this::getDirectCommunicationCount, this::getDSCount, this::getAgentCommunicationCountThroughDS).bandwidth;
            Set<String> dsList = getDSListOnly();

            // With zero threshold the comparison is plain equality, and no event is logged.
            if (threshold == 0.0f) {
                boolean isDSListSame = Objects.equals(oldDSList, dsList);
                return !directAgentConnCount.equals(oldDirectAgentConnCount) || !dsConnCount.equals(oldDSConnCount) || !dsBandwidth.equals(oldDSBandwidth) || !isDSListSame;
            } else {
                // When DontLimitable.count of the old and new value equals 1, the matching
                // DONT_LIMIT event is logged and true is returned before any percentage check.
                if (DontLimitable.count(oldDirectAgentConnCount, directAgentConnCount).equal(1)) {
                    event.modified.DIRECT_AGENT_CONNECTION_COUNT_DONT_LIMIT(oldDirectAgentConnCount, directAgentConnCount);
                    return true;
                }
                if (DontLimitable.count(oldDSConnCount, dsConnCount).equal(1)) {
                    event.modified.DS_CONNECTION_COUNT_DONT_LIMIT(oldDSConnCount, dsConnCount);
                    return true;
                }
                if (DontLimitable.count(oldDSBandwidth, dsBandwidth).equal(1)) {
                    event.modified.DS_BANDWIDTH_DONT_LIMIT(oldDSBandwidth, dsBandwidth);
                    return true;
                }
                float diffPercent;
                int diff;
                // Checks run in a fixed order and return at the first hit, so only the first
                // exceeded threshold is logged.
                if (!oldDirectAgentConnCount.isDontLimit()) {
                    diff = Math.abs(oldDirectAgentConnCount.getValue().get() - directAgentConnCount.getValue().get());
                    // The change is taken relative to the old value, e.g. old 100 and new 90 gives
                    // 10 percent, which counts as changed for any threshold up to 10.
                    diffPercent = 100.0f * diff / oldDirectAgentConnCount.getValue().get();
                    if (diffPercent >= threshold) {
                        event.modified.DIRECT_AGENT_CONNECTION_COUNT_EXCEEDS_THRESHOLD(oldDirectAgentConnCount, directAgentConnCount);
                        return true;
                    }
                }
                if (!oldDSConnCount.isDontLimit()) {
                    diff = Math.abs(oldDSConnCount.getValue().get() - dsConnCount.getValue().get());
                    diffPercent = 100.0f * diff / oldDSConnCount.getValue().get();
                    if (diffPercent >= threshold) {
                        event.modified.DS_CONNECTION_COUNT_EXCEEDS_THRESHOLD(oldDSConnCount, dsConnCount);
                        return true;
                    }
                }
                // Same relative test on the bandwidth percentage, done in float so fractional
                // values are kept.
                if (!oldDSBandwidth.isDontLimit()) {
                    float bandwidthDiff;
                    bandwidthDiff = Math.abs(oldDSBandwidth.getValue().get().floatValue() - dsBandwidth.getValue().get().floatValue());
                    diffPercent = 100.0f * bandwidthDiff / oldDSBandwidth.getValue().get().floatValue();
                    if (diffPercent >= threshold) {
                        event.modified.DS_BANDWIDTH_COUNT_EXCEEDS_THRESHOLD(oldDSBandwidth, dsBandwidth);
                        return true;
                    }
                }
                // Union minus intersection is the number of DS ids added or removed, e.g. old
                // {1,2,3,4} and new {1,2,3,5} gives 5 - 3 = 2, which is 50 percent of the old list
                // of four; this case logs no event.
                diff = Sets.union(oldDSList, dsList).size() - Sets.intersection(oldDSList, dsList).size();
                diffPercent = 100.0f * diff / oldDSList.size();
                if (diffPercent >= threshold) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            // Any failure is reported as no change, so callers do not react to a failed check.
            event.modified.EXCEPTION_WHILE_CHECKING_IS_DS_CHANGED(ex);
            return false;
        }
    }

    /**
     * Returns the count as read (or -1 if the supplier threw) together with the limit, so callers
     * can cache both.
     */
    public static CountAndConnection getMaxDirectAgentConnectionCountOnly(ThrowableSupplier<Integer, Exception> directAgentCountSupplier) {
        DontLimitable<Positive<Integer>> result;
        int actualDirectAgentCount = -1;
        try {
            actualDirectAgentCount = directAgentCountSupplier.get();
            int directAgentCount = actualDirectAgentCount;

            // A forced value from FaultBridgeFetcher skips the tiers but still reports the real
            // count.
            if (FaultBridgeFetcher.get().forceDirectAgentConnCount.isPresent()) {
                return new CountAndConnection(directAgentCount, FaultBridgeFetcher.get().forceDirectAgentConnCount.get());
            }
            // tiered: each band of agents above a threshold adds connections at that band's rate
            int connection = 0;
            // Thresholds run from highest to lowest; each band above a threshold adds connections
            // at its rate, and the count is then capped to that threshold for the next band.
            final int[] thresholds = new int[]{10000, 5000, 1000, 500, 100, 50, 5, 0};
            final double[] rates = new double[]{.005, .01, .02, .05, .15, .3, .5, 1.0};
            for (int i = 0; i < thresholds.length; i++) {
                if (directAgentCount > thresholds[i]) {
                    // The compound assignment truncates to int at each band; e.g. 1200 agents give
                    // 4, +25, +60, +15, +22 (from 22.5), +5 = 131.
                    connection += (directAgentCount - thresholds[i]) * rates[i];
                    directAgentCount = thresholds[i];
                }
            }
            // Zero or negative counts leave connection at 0, so the floor of 1 keeps the limit
            // positive.
            result = DontLimitable.positiveInteger("" + Math.max(connection, 1));  //No I18N
        } catch (Exception ex) {
            WintreInstances.AppServerInstance.getLogger().exception("Exception while fetching direct agent count for getMaxDirectAgentConnectionCount", ex);  //No I18N
            // On any failure the limit falls back to 100 connections.
            result = DontLimitable.positiveInteger("100");  //No I18N
        }
        return new CountAndConnection(actualDirectAgentCount, result);
    }

    /**
     * Same tiered scheme as the direct-agent limit, with its own DS thresholds and rates.
     */
    public static CountAndConnection getMaxDSConnectionCountOnly(ThrowableSupplier<Integer, Exception> dsCountSupplier) {
        DontLimitable<Positive<Integer>> result;
        int actualDSCount = -1;
        try {
            actualDSCount = dsCountSupplier.get();
            int dsCount = actualDSCount;
            // A forced DS limit skips the tiers but still returns the actual count.
            if (FaultBridgeFetcher.get().forceDSConnCount.isPresent()) {
                return new CountAndConnection(dsCount, FaultBridgeFetcher.get().forceDSConnCount.get());
            }

            // tiered: each band of DS above a threshold adds connections at that band's rate
            int connection = 0;
            final int[] thresholds = new int[]{100, 50, 10, 3, 0};
            final double[] rates = new double[]{.05, .1, .25, .5, 1.0};
            for (int i = 0; i < thresholds.length; i++) {
                if (dsCount > thresholds[i]) {
                    // E.g. 20 DSs: 10 above 10 at 0.25 adds 2 (2.5 truncated), 7 above 3 at 0.5
                    // brings it to 5, and the last 3 at 1.0 give 8.
                    connection += (dsCount - thresholds[i]) * rates[i];
                    dsCount = thresholds[i];
                }
            }
            result = DontLimitable.positiveInteger("" + Math.max(connection, 1));  //No I18N
        } catch (Exception ex) {
            WintreInstances.AppServerInstance.getLogger().exception("Exception while fetching ds count for getMaxDSConnectionCount", ex);  //No I18N
            result = DontLimitable.positiveInteger("100");  //No I18N
        }
        return new CountAndConnection(actualDSCount, result);
    }

    private Set<String> getDSListOnly() throws Exception {
        // With DS limiting disabled the list is empty, so the list comparison reflects only that
        // switch.
        if (FaultBridgeFetcher.get().disableDSLimiting.orElse(false)) {
            return new LinkedHashSet<>();
        }
        // Collected into an unordered set, so changes compare by content and not by the order of
        // the ids.
        return getDistributionServerIds().stream().map(String::valueOf).collect(Collectors.toSet());
    }

    /***
     *
     * @param directAgentCountSupplier
     * @param dsCountSupplier
     * @return count and percentage [0-100]
     */
    public static CountAndBandwidth getDSGroupBandwidthOnly(ThrowableSupplier<Integer, Exception> directAgentCountSupplier, ThrowableSupplier<Integer, Exception> dsCountSupplier, ThrowableSupplier<Integer, Exception> agentUnderDSCountSupplier) {
        // The disable switch wins over a forced bandwidth, and neither case reads any counts.
        if (FaultBridgeFetcher.get().disableDSLimiting.orElse(false)) {
            return CountAndBandwidth.noCount(DontLimitable.dont_limit());
        }
        if (FaultBridgeFetcher.get().forceDSBandwidth.isPresent()) {
            return CountAndBandwidth.noCount(FaultBridgeFetcher.get().forceDSBandwidth.get());
        }

        final double MIN_DS_PERCENT = 10.0d;
        final double MAX_DS_PERCENT = 85.0d;
        try {
            int directAgentCount = directAgentCountSupplier.get();
            final int dsCount = dsCountSupplier.get();
            int dsAgentCount = agentUnderDSCountSupplier.get();
            // Counts are kept in the result so the caching getter can store them alongside the
            // bandwidth.
            CountAndBandwidth result = new CountAndBandwidth(directAgentCount, dsCount, dsAgentCount);

            // With no DSs there is nothing to share bandwidth with, so no limit applies.
            if (dsCount == 0) { // no DS & no upload
                return result.bandwidth(DontLimitable.dont_limit());
            }
            // With only DS traffic, the DS group gets the 85 percent maximum.
            if (directAgentCount == 0) {
                return result.bandwidth(DontLimitable.percentage(new Percentage_0_100(MAX_DS_PERCENT)));
            }

            if (dsAgentCount == 0) {
                return result.bandwidth(DontLimitable.percentage(new Percentage_0_100(MIN_DS_PERCENT)));
            }

            // DS share of all connections, clamped into 10 to 85 to give the starting percentage.
            double directRatio = 100d * dsCount / (directAgentCount + dsCount);
            double start = Math.max(Math.min(MAX_DS_PERCENT, directRatio), MIN_DS_PERCENT);
            double dsAgentRatio = 100.0d * dsAgentCount / (dsAgentCount + directAgentCount);

            // The weight scales start between 0.5 and max, and max is capped at 100/start so that
            // start times the weight never exceeds 100.
            double max = Math.min(1.5d, 100d / start);
            double min = 0.5d;

            // E.g. 900 direct agents, 100 DSs, 3000 DS agents: start = 10, dsAgentRatio = 76.92,
            // weight = 1.0/100*76.92 + 0.5 = 1.269, so start becomes 12.69, which rounds to 13.
            double ratioWeight = (max - min) / 100d * dsAgentRatio + min; // between 0.5 and max
            start *= ratioWeight;

            double p;
            // Integer division: the branch applies when DSs are at most a tenth of direct agents.
            if (dsCount <= directAgentCount / 10) { // for far less ds, powerup/powerdown slowly
                // Moves p from start toward 10 by a small fraction that is zero at one DS; e.g.
                // 1000 agents, 20 DSs, start 12.5 gives 12.495, which rounds to 12.
                p = (MIN_DS_PERCENT - start) * (dsCount - 1) / (10 * directAgentCount - 1) + start;
            } else {
                p = start;
            }

            if (p <= 10.0d) {
                // for very less ds  relative to agent, enable minimum bw communication
                return result.bandwidth(DontLimitable.percentage(new Percentage_0_100(MIN_DS_PERCENT)));
            }

            // DS will never be around 100 after this
            double res = (Math.min(MAX_DS_PERCENT, Math.max(p, MIN_DS_PERCENT)));
            // Rounded to a whole percentage after clamping to 10 to 85.
            return result.bandwidth(DontLimitable.percentage(new Percentage_0_100(Math.round(res))));
        } catch (Exception ex) {
            WintreInstances.AppServerInstance.getLogger().exception("Exception while fetching getDSGroupBandwidth", ex);  //No I18N
            // A failure in any supplier yields the 10 percent minimum, marked as an error result.
            return CountAndBandwidth.error(DontLimitable.percentage(new Percentage_0_100(MIN_DS_PERCENT)));
        }
    }


    /**
     * Rounds n up to a step that grows with n (4, 8, 20, 40, 80, 100, 200), giving coarser values
     * for larger bandwidths; e.g. 17 becomes 20, 297 becomes 320 and 1650 becomes 1800.
     */
    private static int customCeil(int n) {
        /* For 200 -> 400 ,  multiple of 40
             * for 400 -> 800, 80
             * for 800 -> 1600, 100
             * above 1600, 200
         */
        if (n <= 40) {
            // 0-40, multiple of 4
            return (n + 3) >> 2 << 2;
        } else if (n <= 80) {
            // 40-80, multiple of 8
            return (n + 7) >> 3 << 3;
        } else if (n <= 200) {
            // 200 -> multiple of 20
            return ((n + 19) / 20) * 20;
        } else if (n <= 400) {
            // 400 -> multiple of 40
            return ((n + 39) / 40) * 40;
        } else if (n <= 800) {
            // 800 -> multiple of 80
            return ((n + 79) / 80) * 80;
        } else if (n <= 1600) {
            // 1600 -> multiple of 100
            return ((n + 99) / 100) * 100;
        } else {
            // above 1600, multiple of 200
            return ((n + 199) / 200) * 200;
        }
    }


}
