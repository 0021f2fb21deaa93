/*
 * Validates and then allocates the throttling resources (bandwidth, request rate and connection)
 * for one group in a tree of groups. allocate first recalculates the group's stored values, then
 * runs every check method, then every allocate method. Checks compare the group's settings against
 * its own overall settings, its children and the zones already applied to its parent, and throw on
 * any conflict. Allocation writes "applied zones" into the group's resources, built from the
 * parent's applied zones plus the group's own. The parent must already be allocated, so groups
 * have to be processed from the top of the tree down.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration;

import com.me.devicemanagement.framework.utility.anno.NotNull;
import com.me.devicemanagement.framework.utility.collections.StrictSet;
import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.framework.utility.conditions.Booleanz;
import com.me.devicemanagement.framework.utility.datatype.ContainsComparisonOperations;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.datatype.Wrapper;
import com.me.devicemanagement.framework.utility.exception.InvalidOperationException;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MajorGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.BWState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsChild;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsParent;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.UBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.BandwidthWithState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreZone;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Zone;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Works on a single group, so one instance is needed per group. It keeps no state between calls
 * beyond the group and the logger.
 */
public class WintreResourceAllocator<GROUP_TYPE extends Group> {
    /**
     * Source of every resource read and written here; its parent and children are reached through
     * the ContainsParent and ContainsChild interfaces.
     */
    private final GROUP_TYPE group;
    /**
     * Receives the start, recalculation and error events of the allocator.
     */
    private final EventLogger event;

    public WintreResourceAllocator(@NotNull GROUP_TYPE group, EventLogger event) {
        this.group = group;
        this.event = event;
    }

    /**
     * Every check runs before any allocate step, so a rejected configuration throws before this
     * call changes any applied zones. Each check that reads the parent's applied zones relies on
     * the parent having been allocated earlier.
     */
    public void allocate() throws InvalidWintreConfigException {
        event.resourceAllocator.STARTED(group);
        // Any exception, whether a config error or an invalid operation, is logged as an ERROR
        // event and rethrown unchanged.
        try {
            // Must come first so that the checks compare freshly recalculated values rather than
            // stale ones.
            recalculate();
            checkBandwidth();
            checkOverallRequestRate();
            checkRequestRatePerAgent();
            checkRequestRateForCustomPerAgent();
            checkRequestRateForCustomOverall();

            checkOverallConnection();
            checkConnectionPerAgent();
            checkConnectionForCustomPerAgent();
            checkConnectionForCustomOverall();

            // Bandwidth is allocated before request rate and connection, although its custom zones
            // read the connection zones through getZonedUBL.
            allocateBandwidth();
            allocateOverallRequestRate();
            allocateRequestRatePerAgent();
            allocateRequestRateForCustomOverall();
            allocateRequestRateForCustomPerAgent();

            allocateOverallConnection();
            allocateConnectionPerAgent();
            allocateConnectionForCustomOverall();
            allocateConnectionForCustomPerAgent();
        } catch (Exception ex) {
            // Logs against the whole group, not the step that failed; the exception message
            // carries the detail.
            event.resourceAllocator.ERROR(group);
            throw ex;
        }
    }

    /**
     * This method must be invoked before check method.
     */
    private void recalculate() {
        event.resourceAllocator.RECALCULATING(group.getResource());
        // When the resource reports nothing available, nothing is recalculated and the checks see
        // the stored values as they are.
        if (group.getResource().isResourceAvailable()) {
            WintreResource.BandwidthResourceGroup bandwidth = group.getResource().getBandwidth();
            // The overall bandwidth is recalculated only when it is available. Custom agent
            // bandwidth variables are recalculated unconditionally.
            if (bandwidth.overall().isAvailable) {
                bandwidth.overall().bandwidthWithState.recalculate();
            }
            // Each custom agent group's bandwidth is recalculated through the Variable itself.
            bandwidth.customAgent().values().forEach(Variable::recalculate);

            // Request rate and connection have the same four-part layout (overall, per agent,
            // custom overall, custom per agent), and each part recalculates only if it is
            // available.
            group.getResource().getRequestRate().as(requestRate -> {
                requestRate.overall.recalculateIfAvailable();
                requestRate.perAgent.recalculateIfAvailable();

                requestRate.customOverall.values().forEach(WintreResource.Resource::recalculateIfAvailable);
                requestRate.customPerAgent.values().forEach(WintreResource.Resource::recalculateIfAvailable);
            });
            group.getResource().getConnection().as(connection -> {
                connection.overall.recalculateIfAvailable();
                connection.perAgent.recalculateIfAvailable();

                connection.customOverall.values().forEach(WintreResource.Resource::recalculateIfAvailable);
                connection.customPerAgent.values().forEach(WintreResource.Resource::recalculateIfAvailable);
            });
        }
    }


    /**
     * Enforces three sets of bandwidth rules. First, against the children: their states and
     * percentages must fit this group. Second, against the parent: the parent must be allocated
     * and compatible, and custom agent groups must not repeat the parent's. Third, within the
     * group: the custom agent group percentages must leave room for OTHERS. ABSOLUTE is rejected
     * at every level.
     */
    private void checkBandwidth() throws InvalidWintreConfigException {
        WintreResource resource = group.getResource();
        WintreResource.Bandwidth overallBandwidth = resource.getBandwidth().overall();
        StrictMap<AgentGroup, Variable<BandwidthWithState>> customBandwidth = resource.getBandwidth().customAgent();

//        Overall Bandwidth
        if (overallBandwidth.isAvailable && overallBandwidth.state() == BWState.ABSOLUTE) {
            // ABSOLUTE is never accepted for a group's own overall bandwidth; only PERCENT and
            // DONT_LIMIT get through.
            throw new InvalidWintreConfigException("The resource bandwidth state should not be ABSOLUTE");
        }


//        ContainsChild
        if (group instanceof ContainsChild) {
            // overallPercent sums the children's percentages, isBWNotAvail notes any child without
            // bandwidth, and dlCount counts DONT_LIMIT children.
            Percentage_0_100 overallPercent = Percentage_0_100.ZERO();
            boolean isBWNotAvail = false;
            short dlCount = 0;

            boolean parentAvail = overallBandwidth.isAvailable;
            // parentState is this group's own state, taken from the children's point of view; null
            // means this group has no bandwidth.
            BWState parentState = parentAvail ? overallBandwidth.state() : null;

            Collection<ContainsParent<?, ?>> children = ((ContainsChild) group).getChildren();
            for (ContainsParent<?, ?> child : children) {
                WintreResource.Bandwidth childOverallBandwidth = child.getResource().getBandwidth().overall();
                boolean childAvail = childOverallBandwidth.isAvailable;
                BWState childState = childAvail ? childOverallBandwidth.state() : null;
                Percentage_0_100 childPercent = childAvail ? childOverallBandwidth.percent() : null;
                boolean result = true;

                //        BWState check
                if (parentState == BWState.ABSOLUTE || childState == BWState.ABSOLUTE) {
                    // A child in PERCENT needs this group to be PERCENT. A DONT_LIMIT child or a
                    // child without bandwidth passes whatever this group's state is, unless this
                    // group is ABSOLUTE.
                    result = false;
                } else if (childState == BWState.PERCENT) {
                    if (parentState == BWState.PERCENT) {
                        result = true;
                    } else {
                        result = false;
                    }
                }

//            Dont limit
                if (childState == BWState.DONT_LIMIT) {
                    dlCount++;
                }

                //            Percentage Check
                if (childState == BWState.PERCENT) {
                    // Only percentages under a PERCENT parent are summed. Because of the state
                    // check above, any other combination throws in the same iteration anyway.
                    if (parentState == BWState.PERCENT) {
                        overallPercent.add(childPercent);
                    }
                }

//            If not Available
                if (!childAvail) {
                    // Noted for the rule below: once any sibling uses a percentage, every child
                    // must have bandwidth configured.
                    isBWNotAvail = true;
                }

                //            If result is false
                if (!result) {
                    throw new InvalidWintreConfigException("Parent [" + group.getPath() + "] and child [" + child.getPath() + "] "
                            + "has error in bandwidth configuration. "
                            + "PARENT[" + parentState + "] CHILD[" + childState + "]");
                }
            }

//            percentage for all.
            if (!overallPercent.get().isZero()) {
                // Example: children at 60 and 40 under a PERCENT group pass. Children at 60 and 30
                // fail because the sum is not 100. Children at 60 and 40 plus a third child with
                // no bandwidth fail on availability. A DONT_LIMIT child counts as available, so it
                // never makes up a shortfall.
                if (isBWNotAvail) {
                    throw new InvalidWintreConfigException("Expected Bandwidth Percentage for all Child "
                            + " for group [" + group.getPath() + "]. Because some siblings has Percentage");
                } else if (!overallPercent.is100()) {
                    throw new InvalidWintreConfigException("Overall percentage for child groups" + " of " + "["
                            + group.getPath() + "] is not equal to 100");
                }
            }

//            DL Check
            if (!children.isEmpty() && dlCount == children.size()) {
                // Rejects a non-empty set of children that are all DONT_LIMIT, because the group
                // itself could be DONT_LIMIT instead. With no children, this never triggers.
                throw new InvalidWintreConfigException("All Bandwidth within this group [" + group.getName() + "] is "
                        + "dont_limit. So this group itself can be made dont_limit");
            }
        }


//        Contains Parent
        if (group instanceof ContainsParent) {
            // From here on the parent's bandwidth must already be allocated. This is why parents
            // have to be processed before their children.
            ContainsChild<?, ?> parent = ((ContainsParent) group).getParent();

            WintreResource parentResource = parent.getResource();

            WintreResource.BandwidthResourceGroup parentBandwidth = parentResource.getBandwidth();
            WintreResource.Bandwidth parentOverallBandwidth = parentBandwidth.overall();
            StrictMap<AgentGroup, Variable<BandwidthWithState>> parentCustomBandwidth = parentResource.getBandwidth().customAgent();


            if (!parentBandwidth.isAllocated()) {
                throw new InvalidOperationException("Parent [" + parent.getName() + "] Bandwidth resource is unallocated" + " [" + group.getName() + "]");
            }

            // An agent group may have custom bandwidth at only one level of the path. If the
            // parent already configures it, the child may not redefine it.
            customBandwidth.keys().forEachX(agentGroup -> {
                if (parentCustomBandwidth.containsKey(agentGroup)) {
                    throw new InvalidWintreConfigException("Error in" + " [" + group.getPath() + "]" + " AgentGroup ["
                            + agentGroup.getName() + "]. Because its parent already has bandwidth percentage configured");
                }
            });


            if (overallBandwidth.isAvailable) {
                switch (overallBandwidth.state()) {
                    case PERCENT:
//                        if percent parent percentage available
                        if (!parentOverallBandwidth.isAvailable) {
                            // A percentage is taken of the parent's bandwidth, so the parent must
                            // have bandwidth configured.
                            throw new InvalidWintreConfigException("Parent [" + parent.getName() + "] Bandwidth resource is unavailable"
                                    + " for [" + group.getName() + "]");
                        }

//                        if percent parent dont_limit
                        if (parentOverallBandwidth.state() == BWState.DONT_LIMIT) {
                            // A percentage of an unlimited parent has no meaning, so PERCENT under
                            // DONT_LIMIT is rejected. DONT_LIMIT under any parent state falls
                            // through with no error.
                            throw new InvalidWintreConfigException("Bandwidth cannot be provided in percentage in [" + group.getName() + "]"
                                    + " because parent [" + parent.getName() + "] has unlimited bandwidth");
                        }
                        break;


                    case ABSOLUTE:
                        throw new InvalidWintreConfigException("The resource bandwidth state should not be ABSOLUTE");

                }
            } else {
                if (parentOverallBandwidth.isAvailable && parentOverallBandwidth.state() == BWState.ABSOLUTE) {
                    throw new InvalidWintreConfigException("The resource bandwidth state should not be ABSOLUTE");
                }
            }
        }

        // With no custom agent groups, the per-group percentage rules below do not apply.
        if (customBandwidth.isEmpty()) {
            return;
        }

        // Custom agent bandwidth is split out of this group's own overall bandwidth, so that
        // overall bandwidth must exist.
        if (!overallBandwidth.isAvailable) {
            throw new InvalidWintreConfigException("Parent Bandwidth is not available [" + group.getPath() + "]");
        }

        Percentage_0_100 overallPercent = Percentage_0_100.ZERO();
        BWState parentState = overallBandwidth.state();

        // Each custom agent group must be PERCENT or DONT_LIMIT, and only under a PERCENT overall.
        // Under a DONT_LIMIT overall, any custom entry throws.
        customBandwidth.forEachx((agentGroup, bandwidth) -> {
            BWState subState = bandwidth.get().bwState;
            Percentage_0_100 childPercent = bandwidth.get().percent;
            boolean result = false;

            if (parentState == BWState.PERCENT) {
                if (subState == BWState.DONT_LIMIT) {
                    result = true;
                } else if (subState == BWState.PERCENT) {
                    result = true;
                    overallPercent.add(childPercent);
                }
            }

            if (!result) {
                throw new InvalidWintreConfigException("Parent " + "[" + group.getPath() + "]" + " and" + " child agent group " + "["
                        + agentGroup.getName() + "]" + " has error.");
            }
        });

        // The limit is strictly below 100 so that something is left for the OTHERS zone. Example:
        // customs of 30 and 50 (sum 80) pass, while 60 and 40 (sum 100) are rejected.
        if (overallPercent.greaterThanOrEqual(Percentage_0_100.CENT())) {
            throw new InvalidWintreConfigException("Overall percentage for sub groups" + " of " + "[" + group.getPath()
                    + "]" + " is not less than 100. " + "It is [" + overallPercent + "]");
        }
    }

    /**
     * Builds the map from agent group to bandwidth zone that the group will apply, including the
     * OTHERS entry. A child with its own bandwidth scales its values against the parent's OTHERS
     * zone; a child without it inherits the parent's zones as they are. A group without a parent
     * derives its zones from its own overall percentage.
     */
    private void allocateBandwidth() {
        WintreResource resource = group.getResource();
        WintreResource.Bandwidth overallBandwidth = resource.getBandwidth().overall();
        WintreResource.Connection overallConnection = resource.getConnection().overall;
        StrictMap<AgentGroup, Variable<BandwidthWithState>> customBandwidth = resource.getBandwidth().customAgent();
        StrictMap<AgentGroup, WintreResource.Connection> customConnection = resource.getConnection().customOverall;
        StrictMap<AgentGroup, BandwidthZone> zonesToApply = new StrictMap<>();

        if (group instanceof ContainsParent) {
            ContainsChild<?, ?> parent = ((ContainsParent) group).getParent();
            WintreResource parentResource = parent.getResource();

            WintreResource.BandwidthResourceGroup parentBandwidth = parentResource.getBandwidth();
            BandwidthZone parentOthersZone = parentBandwidth.getOthersAppliedZone();
            StrictMap<AgentGroup, BandwidthZone> parentAppliedZones = parentBandwidth.getAppliedZones();

            // total accumulates the custom percentages so that OTHERS can be given the remainder
            // through total.invert().
            if (overallBandwidth.isAvailable) {
                Percentage_0_100 total = Percentage_0_100.ZERO();


//            Custom Agent Group
                if (!customBandwidth.isEmpty()) {
                    // Each PERCENT custom entry is scaled by getPercents, using this group's
                    // overall percent and the parent's OTHERS percent. It expects customConnection
                    // to hold an entry for the same agent group, whose zone is copied into the
                    // bandwidth zone.
                    customBandwidth.forEach((agentGroup, bandwidth) -> {
                        BWState state = bandwidth.get().bwState;
                        Percentage_0_100 percent = bandwidth.get().percent;
                        switch (state) {
                            case PERCENT:
                                total.add(percent);
                                Percentage_0_100 percentToApply = percent.getPercents(overallBandwidth.percent(), parentOthersZone.percent);
                                zonesToApply.put(agentGroup, new BandwidthZone(state, percentToApply, customConnection.get(agentGroup).getZonedUBL().zone));
                                break;

                            case DONT_LIMIT:
                                zonesToApply.put(agentGroup, BandwidthZone.dont_limit());
                                break;
                        }
                    });
                }


                switch (overallBandwidth.state()) {
                    case PERCENT:
                        // OTHERS receives what the custom entries leave over, scaled the same way,
                        // and uses the group's overall connection zone.
                        zonesToApply.put(AgentGroup.OTHERS(event), new BandwidthZone(BWState.PERCENT,
                                total.invert().getPercents(overallBandwidth.percent(), parentOthersZone.percent),
                                overallConnection.getZonedUBL().zone));

                        // Agent groups that got zones at the parent level, except OTHERS, are
                        // carried down, rescaled by this group's percent and the share left over
                        // after the customs. Their connection zones are kept. A key that is also a
                        // custom here would be overwritten, which checkBandwidth prevents by
                        // rejecting duplicate custom keys.
                        parentAppliedZones.forEach((agentGroup, zone) -> {
                            if (agentGroup.isNotOthers()) {
                                switch (zone.state) {
                                    case PERCENT:
                                        zonesToApply.put(agentGroup, new BandwidthZone(BWState.PERCENT,
                                                zone.percent.getPercents(overallBandwidth.percent(), total.invert()),
                                                zone.connectionZone));
                                        break;

                                    case DONT_LIMIT:
                                        zonesToApply.put(agentGroup, BandwidthZone.dont_limit());
                                        break;
                                }
                            }
                        });

                        break;

                    case DONT_LIMIT:
                        // Under a DONT_LIMIT overall, every zone, whether OTHERS or inherited from
                        // the parent, becomes unlimited, and any custom zones computed above for
                        // the same keys are replaced.
                        zonesToApply.put(AgentGroup.OTHERS(event), BandwidthZone.dont_limit());
                        parentAppliedZones.forEach((k, v) -> {
                            zonesToApply.put(k, BandwidthZone.dont_limit());
                        });
                        break;
                }
            } else {
                // Without its own bandwidth, the group takes the parent's applied zones as they
                // are, OTHERS included.
                zonesToApply.putAll(parentAppliedZones);
            }
        } else {
//            Major Group
            Booleanz.requiresTrue(overallBandwidth.isAvailable);
            // A group without a parent must have overall bandwidth available, which the
            // requiresTrue above enforces. Its custom percentages apply directly to its own
            // overall percent through getPercent, with no parent zone involved.
            Percentage_0_100 total = Percentage_0_100.ZERO();


//            Custom Agent Group
            if (!customBandwidth.isEmpty()) {
                customBandwidth.forEach((agentGroup, bandwidth) -> {
                    BWState state = bandwidth.get().bwState;
                    Percentage_0_100 percent = bandwidth.get().percent;
                    switch (state) {
                        case PERCENT:
                            total.add(percent);
                            zonesToApply.put(agentGroup, new BandwidthZone(state, overallBandwidth.percent().getPercent(percent),
                                    customConnection.get(agentGroup).getZonedUBL().zone));
                            break;

                        case DONT_LIMIT:
                            zonesToApply.put(agentGroup, BandwidthZone.dont_limit());
                            break;
                    }
                });
            }


            switch (overallBandwidth.state()) {
                case PERCENT:
                    // OTHERS takes the connection zone of a custom connection entry whose key is
                    // OTHERS if there is one, and otherwise falls back to the overall connection
                    // zone.
                    Zone<Positive<Integer>> connectionZone = customConnection.entrySet().stream()
                            .filter(entry -> entry.getKey().isOthers())
                            .findAny()
                            .map(e -> e.getValue().getZonedUBL().zone).orElse(null);

                    if (connectionZone == null) {
                        connectionZone = overallConnection.getZonedUBL().zone;
                    }

                    // OTHERS gets the group's overall percent of whatever the custom entries did
                    // not claim.
                    zonesToApply.put(AgentGroup.OTHERS(event), new BandwidthZone(BWState.PERCENT,
                            overallBandwidth.percent().getPercent(total.invert()),
                            connectionZone));
                    break;

                case DONT_LIMIT:
                    zonesToApply.put(AgentGroup.OTHERS(event), BandwidthZone.dont_limit());
                    break;
            }
        }

        // Applies the whole map in one call. The children's allocateBandwidth later reads the
        // result through getAppliedZones and getOthersAppliedZone.
        resource.getBandwidth().apply(zonesToApply);
    }

    private void checkOverallRequestRate() throws InvalidWintreConfigException {
        checkOverall("Overall Request Rate", WintreResource::getRequestRate);
    }

    private void checkRequestRatePerAgent() throws InvalidWintreConfigException {
        checkPerAgent("Request Rate", WintreResource::getRequestRate);
    }

    private void checkRequestRateForCustomPerAgent() throws InvalidWintreConfigException {
        checkCustomPerAgent("Custom Request Rate", WintreResource::getRequestRate);
    }

    private void checkRequestRateForCustomOverall() throws InvalidWintreConfigException {
        checkCustomOverall("Custom Request Rate", WintreResource::getRequestRate);
    }

    private void checkOverallConnection() throws InvalidWintreConfigException {
        checkOverall("Overall Connection", WintreResource::getConnection);
    }

    private void checkConnectionPerAgent() throws InvalidWintreConfigException {
        checkPerAgent("Connection", WintreResource::getConnection);
    }

    private void checkConnectionForCustomPerAgent() throws InvalidWintreConfigException {
        checkCustomPerAgent("Custom Connection", WintreResource::getConnection);
    }

    private void checkConnectionForCustomOverall() throws InvalidWintreConfigException {
        checkCustomOverall("Custom Connection", WintreResource::getConnection);
    }

    private <VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL, ZONE_TYPE extends WintreZone<VALUE_TYPE, STATE_TYPE>,
            RESOURCE_TYPE extends WintreResource.Resource<VALUE_TYPE, STATE_TYPE, ZONE_TYPE>> void checkPerAgent(
            String resTypeName, Function<WintreResource, WintreResource.ResourceGroup<VALUE_TYPE, STATE_TYPE, ZONE_TYPE,
                    RESOURCE_TYPE>> resourceGroupProvider) throws InvalidWintreConfigException {

        // The provider chooses request rate or connection, so the same rules serve both resource
        // types.
        WintreResource.ResourceGroup<VALUE_TYPE, STATE_TYPE, ZONE_TYPE, RESOURCE_TYPE> resourceGroup = resourceGroupProvider.apply(group.getResource());

        boolean isPerAgentAvailable = resourceGroup.perAgent.isAvailable();
        STATE_TYPE perAgentState = isPerAgentAvailable ? resourceGroup.perAgent.getZonedUBL().state : null;
        Zone<VALUE_TYPE> perAgentZone = isPerAgentAvailable ? resourceGroup.perAgent.getZonedUBL().zone : null;

        boolean isOverAllAvailable = resourceGroup.overall.isAvailable();
        STATE_TYPE overallState = isOverAllAvailable ? resourceGroup.overall.getZonedUBL().state : null;
        Zone<VALUE_TYPE> overAllZone = isOverAllAvailable ? resourceGroup.overall.getZonedUBL().zone : null;

        boolean result = false;

        // Rules for per agent against overall. With no per-agent limit, any overall except blocked
        // passes. Unlimited per agent needs an overall that is unlimited or limited. Blocked per
        // agent needs a blocked overall. A per-agent limit passes with no overall, or with a
        // limited overall at least as large; example: 10 per agent under 50 overall passes, 60
        // under 50 fails. Combinations not listed stay false and throw.
        if (!isPerAgentAvailable) {
            result = !isOverAllAvailable || (overallState.isUnlimited() || overallState.isLimit());
        } else if (perAgentState.isUnlimited()) {
            result = isOverAllAvailable && (overallState.isUnlimited() || overallState.isLimit());
        } else if (perAgentState.isBlocked()) {
            result = isOverAllAvailable && overallState.isBlocked();
        } else if (perAgentState.isLimit()) {
            if (!isOverAllAvailable) {
                result = true;
            } else if (overallState.isLimit()) {
                result = perAgentZone.value.lessThanOrEqual(overAllZone.value);
            }
        }


        if (!result) {
            throw new InvalidWintreConfigException("In [" + group.getPath() + "], " + "Overall " + resTypeName + " and "
                    + resTypeName + " Per Agent does not matches");
        }


        // Against the parent, only the per-agent value is compared, and only with the parent's
        // per-agent applied zones.
        if (group instanceof ContainsParent) {
            ContainsChild<?, ?> parent = ((ContainsParent) group).getParent();
            WintreResource.ResourceGroup<VALUE_TYPE, STATE_TYPE, ZONE_TYPE, RESOURCE_TYPE> parentResourceGroup = resourceGroupProvider.apply(parent.getResource());

            // The parent's per-agent part must already be allocated, which fixes the top-down
            // order of allocation.
            if (parentResourceGroup.perAgent.isNotAllocated()) {
                throw new InvalidOperationException("Parent [" + parent.getPath() + "] " + resTypeName
                        + " resource is unallocated" + " [" + group.getName() + "]");
            }

            if (isPerAgentAvailable) {
                checkParentChildResource(resTypeName, parentResourceGroup.perAgent.getAppliedZones(), resourceGroup.perAgent);
            }
        } else if (!(group instanceof MajorGroup)) { //Major group automatically allocated. else Invalid
            throw new InvalidOperationException("Cannot set Request Rate Per Agent for this group because it is a instance of ["
                    + group.getClass() + "]");
        }
    }

    private <VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL, ZONE_TYPE extends WintreZone<VALUE_TYPE, STATE_TYPE>,
            RESOURCE_TYPE extends WintreResource.Resource<VALUE_TYPE, STATE_TYPE, ZONE_TYPE>> void checkOverall(
            String resTypeName, Function<WintreResource, WintreResource.ResourceGroup<VALUE_TYPE, STATE_TYPE, ZONE_TYPE, RESOURCE_TYPE>> resourceGroupProvider) throws InvalidWintreConfigException{

        // Only the overall part is checked here. Its relation to per agent is checked in
        // checkPerAgent.
        WintreResource.Resource<VALUE_TYPE, STATE_TYPE, ZONE_TYPE> resource = resourceGroupProvider.apply(group.getResource()).overall;


        if (group instanceof ContainsParent) {
            ContainsChild<?, ?> parent = ((ContainsParent) group).getParent();
            WintreResource.Resource<VALUE_TYPE, STATE_TYPE, ZONE_TYPE> parentResource = resourceGroupProvider.apply(parent.getResource()).overall;

            if (parentResource.isNotAllocated()) {
                throw new InvalidOperationException("Parent [" + parent.getPath() + "] " + resTypeName + " resource is unallocated" + " [" + group.getName() + "]");
            }

            // An unavailable overall value places no limit, so there is nothing to compare against
            // the parent's zones.
            if (resource.isAvailable()) {
                checkParentChildResource(resTypeName, parentResource.getAppliedZones(), resource);
            }
        } else if(!(group instanceof MajorGroup)){  //Major group automatically allocated. else Invalid
            throw new InvalidOperationException("Cannot set Request Rate Per Agent for this group because it is a instance of ["
                    + group.getClass() + "]");
        }
    }

    private <VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL, ZONE_TYPE extends WintreZone<VALUE_TYPE, STATE_TYPE>,
            RESOURCE_TYPE extends WintreResource.Resource<VALUE_TYPE, STATE_TYPE, ZONE_TYPE>> void checkCustomPerAgent(
            String resTypeName, Function<WintreResource, WintreResource.ResourceGroup<VALUE_TYPE, STATE_TYPE, ZONE_TYPE, RESOURCE_TYPE>> resourceGroupProvider)
            throws InvalidWintreConfigException {

        // Custom per-agent entries are checked only for groups with a parent. A MajorGroup's
        // custom entries pass with no check here.
        WintreResource.ResourceGroup<VALUE_TYPE, STATE_TYPE, ZONE_TYPE, RESOURCE_TYPE> resourceGroup = resourceGroupProvider.apply(group.getResource());

        if (group instanceof ContainsParent) {
            ContainsChild<?, ?> parentGroup = ((ContainsParent) group).getParent();
            WintreResource.ResourceGroup<VALUE_TYPE, STATE_TYPE, ZONE_TYPE, RESOURCE_TYPE> parentResourceGroup = resourceGroupProvider.apply(parentGroup.getResource());

            // Every custom per-agent entry of the parent must be allocated, not just those this
            // group shares, before any child entry is compared.
            if(!parentResourceGroup.customPerAgent.isEmpty()){
                for (Map.Entry<AgentGroup, RESOURCE_TYPE> entry : parentResourceGroup.customPerAgent.entrySet()) {
                    if(entry.getValue().isNotAllocated()){
                        throw new InvalidOperationException("Parent [" + parentGroup.getPath() + "] " + resTypeName
                                + " resource is unallocated for agent Group" + " [" + entry.getKey().getName() + "] [" + group.getName() + "]");
                    }
                }
            }

            for (Map.Entry<AgentGroup, RESOURCE_TYPE> customAgentGroup : resourceGroup.customPerAgent.entrySet()) {
                AgentGroup agentGroup = customAgentGroup.getKey();
                RESOURCE_TYPE resourcePerAgent = customAgentGroup.getValue();
                
                boolean isPerAgentAvailable = resourcePerAgent.isAvailable();
                STATE_TYPE perAgentState = isPerAgentAvailable ? resourcePerAgent.getZonedUBL().state : null;
                Zone<VALUE_TYPE> perAgentZone = isPerAgentAvailable ? resourcePerAgent.getZonedUBL().zone : null;
 
                // The matching custom overall entry for the same agent group is used only if it
                // exists and is available. The group's plain overall value is not consulted.
                boolean isOverallAvailable = resourceGroup.customOverall.containsKey(agentGroup) && resourceGroup.customOverall.get(agentGroup).isAvailable();
                RESOURCE_TYPE overallResource = isOverallAvailable ? resourceGroup.customOverall.get(agentGroup) :  null;
                STATE_TYPE overallState = isOverallAvailable ? overallResource.getZonedUBL().state: null;
                Zone<VALUE_TYPE> overallZone = isOverallAvailable ? overallResource.getZonedUBL().zone: null;


                /*
                            Per Agent group Availability check
                 */
                boolean result = false;

                // These rules are stricter than checkPerAgent's. A per-agent value with no custom
                // overall must be a limit. Unlimited per agent needs an unlimited custom overall,
                // not merely a limited one. Blocked needs blocked. A limit needs a limited custom
                // overall at least as large.
                if (!isPerAgentAvailable) {
                    result = !isOverallAvailable || (overallState.isUnlimited() || overallState.isLimit());
                } else if (!isOverallAvailable) {
                    result = perAgentState.isLimit();
                } else if (perAgentState.isUnlimited()) {
                    result = overallState.isUnlimited();
                } else if (perAgentState.isBlocked()) {
                    result = overallState.isBlocked();
                } else if (perAgentState.isLimit() && overallState.isLimit()) {
                    result = perAgentZone.value.lessThanOrEqual(overallZone.value);
                }


                if (!result) {
                    throw new InvalidWintreConfigException("In [" + group.getPath() + "], " + "Custom Overall " + resTypeName + " and "
                            + resTypeName + " Per Agent does not matches.");
                }



                /*
                            Parent Group Availability check
                 */
                RESOURCE_TYPE parentResource;
                // If the parent has no custom entry for this agent group, the child's value is
                // compared with the parent's general per-agent zones instead.
                if(parentResourceGroup.customPerAgent.containsKey(agentGroup)){
                    parentResource = parentResourceGroup.customPerAgent.get(agentGroup);
                }else {
                    parentResource = parentResourceGroup.perAgent;
                }


                // Unavailable entries skip the parent comparison, just as in checkOverall.
                if (isPerAgentAvailable) {
                    checkParentChildResource(resTypeName, parentResource.getAppliedZones(), resourcePerAgent);
                }
            }
        } else if(!(group instanceof MajorGroup)) {  //Major group automatically allocated. else Invalid
            throw new InvalidOperationException("Cannot set Request Rate Per Agent for this group because it is a instance of ["
                    + group.getClass() + "]");
        }
    }

    private <VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL, ZONE_TYPE extends WintreZone<VALUE_TYPE, STATE_TYPE>,
            RESOURCE_TYPE extends WintreResource.Resource<VALUE_TYPE, STATE_TYPE, ZONE_TYPE>> void checkCustomOverall(
            String resTypeName, Function<WintreResource, WintreResource.ResourceGroup<VALUE_TYPE, STATE_TYPE, ZONE_TYPE, RESOURCE_TYPE>> resourceGroupProvider)
            throws InvalidWintreConfigException {

        // Checks each custom overall entry only against the parent. No comparison with per agent
        // is made here, because checkCustomPerAgent covers it.
        WintreResource.ResourceGroup<VALUE_TYPE, STATE_TYPE, ZONE_TYPE, RESOURCE_TYPE> resourceGroup = resourceGroupProvider.apply(group.getResource());

        if (group instanceof ContainsParent) {
            ContainsChild<?, ?> parentGroup = ((ContainsParent) group).getParent();
            WintreResource.ResourceGroup<VALUE_TYPE, STATE_TYPE, ZONE_TYPE, RESOURCE_TYPE> parentResourceGroup = resourceGroupProvider.apply(parentGroup.getResource());

            if(!parentResourceGroup.customOverall.isEmpty()){
                for (Map.Entry<AgentGroup, RESOURCE_TYPE> entry : parentResourceGroup.customOverall.entrySet()) {
                    if(entry.getValue().isNotAllocated()){
                        throw new InvalidOperationException("Parent [" + parentGroup.getPath() + "] " + resTypeName
                                + " resource is unallocated for agentGroup" + " [" + entry.getKey().getName() + "] [" + group.getName() + "]");
                    }
                }
            }


            // Each custom overall entry is compared with the parent's custom entry for the same
            // agent group, or with the parent's overall zones when the parent has no such entry.
            for (Map.Entry<AgentGroup, RESOURCE_TYPE> customAgentGroup : resourceGroup.customOverall.entrySet()) {
                AgentGroup agentGroup = customAgentGroup.getKey();
                RESOURCE_TYPE resourceOverall = customAgentGroup.getValue();


                boolean isOverallAvailable = resourceOverall.isAvailable();

//                Parent Group
                RESOURCE_TYPE parentResource;
                if(parentResourceGroup.customOverall.containsKey(agentGroup)){
                    parentResource = parentResourceGroup.customOverall.get(agentGroup);
                }else {
                    parentResource = parentResourceGroup.overall;
                }

                if (isOverallAvailable) {
                    checkParentChildResource(resTypeName, parentResource.getAppliedZones(), resourceOverall);
                }
            }
        } else if(!(group instanceof MajorGroup)) {  //Major group automatically allocated. else Invalid
            throw new InvalidOperationException("Cannot set Request Rate Per Agent for this group because it is a instance of ["
                    + group.getClass() + "]");
        }
    }

    private <VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL, ZONE_TYPE extends WintreZone<VALUE_TYPE, STATE_TYPE>> void checkParentChildResource(
            String resTypeName, StrictSet<ZONE_TYPE> parentZones, WintreResource.Resource<VALUE_TYPE, STATE_TYPE, ZONE_TYPE> resource
    ) throws InvalidWintreConfigException {
        // Reads the state and zone before the loop. All callers here pass only available
        // resources, so getZonedUBL is always populated.
        STATE_TYPE state = resource.getZonedUBL().state;
        Zone<VALUE_TYPE> zone = resource.getZonedUBL().zone;

        // Every parent zone must accept the child, not just the nearest one, because applied zones
        // include every zone inherited down the path.
        for (ZONE_TYPE parentZone : parentZones) {
            boolean result = false;

            // An unlimited parent zone accepts anything. An unlimited or blocked parent zone with
            // a non-limit child is covered by the branches below: only a limited parent zone with
            // a blocked child or a smaller-or-equal limit passes. Example: child limit 20 under
            // parent zone limits 50 and 30 passes, while 40 fails on the 30 zone.
            if (parentZone.getState().isUnlimited() || !resource.isAvailable()) {
                result = true;
            } else if (parentZone.getState().isLimit()) {
                if (state.isBlocked()) {
                    result = true;
                } else if (state.isLimit()) {
                    result = zone.value.lessThanOrEqual(parentZone.getValue());
                }
            }


            if (!result) {
                throw new InvalidWintreConfigException("This [" + group.getPath() + "] has Parent Zone" +
                        "[" + parentZone.getName() + "]" + " whose resource has conflicts for " + resTypeName);
            }
        }
    }

    /**
     * The same provider is used for the group and its parent, so the child inherits the parent's
     * overall zones.
     */
    private void allocateOverallRequestRate() {
        allocateResource(r -> r.getRequestRate().overall);
    }

    private void allocateRequestRatePerAgent() {
        allocateResource(r -> r.getRequestRate().perAgent);
    }

    /**
     * Newly created custom entries come from newUnallocated with false, and the result is
     * presumably unavailable, since no own zone is expected.
     */
    private void allocateRequestRateForCustomOverall() {
        allocateForCustomAgent(r -> r.getRequestRate().customOverall, WintreResource.Request::newUnallocated);
    }

    private void allocateRequestRateForCustomPerAgent() {
        allocateForCustomAgent(r -> r.getRequestRate().customPerAgent, WintreResource.Request::newUnallocated);
    }

    private void allocateOverallConnection() {
        allocateResource(r -> r.getConnection().overall);
    }

    private void allocateConnectionPerAgent() {
        allocateResource(r -> r.getConnection().perAgent);
    }

    private void allocateConnectionForCustomOverall() {
        allocateForCustomAgent(r -> r.getConnection().customOverall, WintreResource.Connection::newUnallocated);
    }

    private void allocateConnectionForCustomPerAgent() {
        allocateForCustomAgent(r -> r.getConnection().customPerAgent, WintreResource.Connection::newUnallocated);
    }


    /**
     * Ensures the group has a custom entry for each agent group the parent customises, so that
     * inherited custom zones flow down even when the child sets nothing. Each entry is then
     * allocated against the parent's matching entry.
     */
    private <VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL, ZONE_TYPE extends WintreZone<VALUE_TYPE, STATE_TYPE>,
            RESOURCE_TYPE extends WintreResource.Resource<VALUE_TYPE, STATE_TYPE, ZONE_TYPE>> void allocateForCustomAgent(
                Function<WintreResource, StrictMap<AgentGroup, RESOURCE_TYPE>> mapProvider, Function<Boolean, RESOURCE_TYPE> newUnallocated) {

        StrictMap<AgentGroup, RESOURCE_TYPE> map = mapProvider.apply(group.getResource());
        // A mutable holder lets the lambdas below read the parent map, which is filled in only
        // when the group has a parent.
        Wrapper<StrictMap<AgentGroup, RESOURCE_TYPE>> parentMap = new Wrapper<>();

        if (group instanceof ContainsParent) {
            parentMap.val = mapProvider.apply(((ContainsParent) group).getParent().getResource());

            // The placeholder entries are added to the map that the provider returns, before
            // iteration starts, so they are allocated in the loop below.
            for (AgentGroup agentGroup : parentMap.val.keySet()) {
                if (!map.containsKey(agentGroup)) {
                    map.put(agentGroup, newUnallocated.apply(false));
                }
            }
        }

        for (Map.Entry<AgentGroup, RESOURCE_TYPE> entry : map.entrySet()) {
            AgentGroup agentGroup = entry.getKey();
            // The parent supplier is only called inside allocateResource when the group has a
            // parent, so parentMap.val is never read while still empty.
            allocateResource(entry::getValue, () -> {
                // A custom entry the parent lacks is paired with a fresh unallocated resource, so
                // its inherited zones come from that placeholder rather than from the parent's
                // general value.
                if (parentMap.val.containsKey(agentGroup)) {
                    return parentMap.val.get(agentGroup);
                }

                return newUnallocated.apply(false);
            });
        }
    }

    private <VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL, ZONE_TYPE extends WintreZone<VALUE_TYPE, STATE_TYPE>,
            RESOURCE_TYPE extends WintreResource.Resource<VALUE_TYPE, STATE_TYPE, ZONE_TYPE>> void allocateResource(Function<WintreResource, RESOURCE_TYPE> resourceProvider
    ) {
        // Passes the same function for both the child and the parent, so each reads the matching
        // part of its own resource.
        allocateResource(resourceProvider, resourceProvider);
    }

    private <VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL, ZONE_TYPE extends WintreZone<VALUE_TYPE, STATE_TYPE>,
            RESOURCE_TYPE extends WintreResource.Resource<VALUE_TYPE, STATE_TYPE, ZONE_TYPE>> void allocateResource(Supplier<RESOURCE_TYPE> resourceProvider,
               Supplier<RESOURCE_TYPE> parentResourceProvider) {
        // Adapts suppliers to functions by ignoring the WintreResource argument. The custom-agent
        // path needs this because its resources come from map entries, not from the resource tree.
        allocateResource(a -> resourceProvider.get(), a -> parentResourceProvider.get());
    }

    /**
     * A child's applied zones are all of the parent's zones plus its own zone when available, so
     * limits accumulate down the tree. A MajorGroup gets just its own zone when available. Any other group type
     * is left unallocated.
     */
    private <VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL, ZONE_TYPE extends WintreZone<VALUE_TYPE, STATE_TYPE>,
            RESOURCE_TYPE extends WintreResource.Resource<VALUE_TYPE, STATE_TYPE, ZONE_TYPE>> void allocateResource(Function<WintreResource, RESOURCE_TYPE> resourceProvider,
                                    Function<WintreResource, RESOURCE_TYPE> parentResourceProvider){

        if (group instanceof ContainsParent) {
            RESOURCE_TYPE resource = resourceProvider.apply(group.getResource());
            StrictSet<ZONE_TYPE> zones = new StrictSet<>();
            
            // Inherited zones are copied into a fresh set before the own zone is added, so the
            // parent's set is not extended by this call.
            zones.addAll(parentResourceProvider.apply(((ContainsParent) group).getParent().getResource()).getAppliedZones());

            if(resource.isAvailable()){
                // newZone receives the group, so the zone is tied to this group;
                // checkParentChildResource later reports it by name.
                zones.add(resource.newZone(group));
            }

            resource.setAppliedZones(zones);
        } else if (group instanceof MajorGroup) {
            RESOURCE_TYPE resource = resourceProvider.apply(group.getResource());
            StrictSet<ZONE_TYPE> zones = new StrictSet<>();

            if(resource.isAvailable()){
                zones.add(resource.newZone(group));
            }

            resource.setAppliedZones(zones);
        }
    }
}
