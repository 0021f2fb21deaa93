/*
 * Holds the throttling resources of a server configuration: one bandwidth group plus request-rate
 * and connection-count groups, each split into overall, per-agent and per-custom-agent-group
 * resources. The main constructor checks the availability flags against the given variables, turns
 * the raw custom-group maps into resource objects and builds the three groups. The second
 * constructor takes groups that are already built. Zones are later applied to each resource, and
 * clearAllAppliedZones resets them all at once. A request-rate or connection resource must be
 * cleared before its zones can be set again. Bandwidth and Resource check on construction that a
 * child is never available under an unavailable parent.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource;

import com.me.devicemanagement.framework.utility.anno.NotNull;
import com.me.devicemanagement.framework.utility.collections.StrictSet;
import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.framework.utility.conditions.Booleanz;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.datatype.ContainsComparisonOperations;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.exception.InvalidOperationException;
import com.me.devicemanagement.framework.utility.function.Asable;
import com.me.devicemanagement.framework.utility.function.TriFunction;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.BandwidthZone;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.BWState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ConnectionState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.RequestRateState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.UBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ZonedUBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.RequestRate;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;

import java.util.Map;
import java.util.Objects;

public class WintreResource
{
    /**
     * Master switch: when false, every sub-resource must also be unavailable, which the nested
     * constructors enforce.
     */
    private final boolean isResourceAvailable;
    /**
     * The three groups can be replaced through the setters below; WintreResourceLocked overrides
     * those setters to throw.
     */
    private BandwidthResourceGroup bandwidthResourceGroup;
    private ResourceGroup<RequestRate, RequestRateState, RequestRateZone, Request> requestRate;
    private ResourceGroup<Positive<Integer>, ConnectionState, ConnectionZone, Connection> connection;
    /**
     * Read by WintreResourceLocked when it takes over another resource, so both log through the
     * same logger.
     */
    protected final EventLogger event;

    /**
     * The custom maps may be null and then give empty maps. A failing check throws after the
     * creating event, so the created event is never logged for an invalid configuration.
     */
    public WintreResource
    (
        boolean isResourceAvailable,
        boolean isBandwidthResourceAvailable,
        Variable<BandwidthWithState> bandwidth,
        StrictMap<AgentGroup, Variable<BandwidthWithState>> bandwidthForCustomAgentGroups,

        boolean isOverallRequestRateAvailable,
        Variable<ZonedUBL<RequestRate, RequestRateState>> overallRequestRateVariable,
        boolean isRequestRatePerAgentAvailable,
        Variable<ZonedUBL<RequestRate, RequestRateState>> requestRatePerAgentVariable,
        Map<AgentGroup, Variable<ZonedUBL<RequestRate, RequestRateState>>> requestRateForCustomOverallGroup,
        Map<AgentGroup, Variable<ZonedUBL<RequestRate, RequestRateState>>> requestRateForCustomPerAgentGroup,

        boolean isOverallConnectionAvailable,
        Variable<ZonedUBL<Positive<Integer>, ConnectionState>> overallConnectionVariable,
        boolean isConnectionPerAgentAvailable,
        Variable<ZonedUBL<Positive<Integer>, ConnectionState>> connectionPerAgentVariable,
        Map<AgentGroup, Variable<ZonedUBL<Positive<Integer>, ConnectionState>>> connectionForCustomOverallGroup,
        Map<AgentGroup, Variable<ZonedUBL<Positive<Integer>, ConnectionState>>> connectionForCustomPerAgentGroup,
        EventLogger event
    )
    {
        this.event = event;

        event.initialization.resource.CREATING_RESOURCE(isResourceAvailable);

        this.isResourceAvailable = isResourceAvailable;

        if (isResourceAvailable)
        {
            // With the master switch on, at least one of the five sub-resources must be on; all
            // five flags false is rejected here even though each nested constructor would accept
            // it.
            Booleanz.requiresTrue(isBandwidthResourceAvailable || isOverallRequestRateAvailable || isRequestRatePerAgentAvailable || isOverallConnectionAvailable || isConnectionPerAgentAvailable);
            // Overall bandwidth may only be on together with the overall connection-count
            // resource.
            if (isBandwidthResourceAvailable && !isOverallConnectionAvailable)
            {
                throw event.initialization.resource.CONNECTION_COUNT_RESOURCE_SHOULD_BE_AVAILABLE();
            }
        }

        // Custom maps are converted before the bandwidth checks below, because those checks look
        // up the converted connection entries.
        StrictMap<AgentGroup, Request> requestRateForCustomOverall = convertFromRawToMap(isResourceAvailable, requestRateForCustomOverallGroup, Request::new);
        StrictMap<AgentGroup, Request> requestRateForCustomPerAgent = convertFromRawToMap(isResourceAvailable, requestRateForCustomPerAgentGroup, Request::new);
        StrictMap<AgentGroup, Connection> connectionForCustomOverall = convertFromRawToMap(isResourceAvailable, connectionForCustomOverallGroup, Connection::new);
        StrictMap<AgentGroup, Connection> connectionForCustomPerAgent = convertFromRawToMap(isResourceAvailable, connectionForCustomPerAgentGroup, Connection::new);

        // Every custom bandwidth group needs a custom overall connection entry that is available,
        // meaning its variable was non-null. A group missing from that map, or mapped to null,
        // fails here.
        if (bandwidthForCustomAgentGroups != null)
        {
            for (AgentGroup agentGroup : bandwidthForCustomAgentGroups.keySet())
            {
                if (connectionForCustomOverall.containsKey(agentGroup) && connectionForCustomOverall.get(agentGroup).isAvailable())
                {
                    continue;
                }
                throw event.initialization.resource.CONNECTION_COUNT_RESOURCE_SHOULD_BE_AVAILABLE(agentGroup);
            }
        }
        else
        {
            // Null becomes an empty map, so the BandwidthResourceGroup constructor's non-null
            // check passes.
            bandwidthForCustomAgentGroups = new StrictMap<>();
        }

        // The same rule is checked again, this time raising IllegalArgumentException that names
        // the group instead of the logged event exception.
        for (AgentGroup agentGroup : bandwidthForCustomAgentGroups.keySet())
        {
            if (connectionForCustomOverall.containsKey(agentGroup) && connectionForCustomOverall.get(agentGroup).isAvailable())
            {
                continue;
            }
            throw new IllegalArgumentException("Connection Count Resource should be available if bandwidth is throttled. For Agent Group [" + agentGroup.getName() + "]");
        }

        // The overall bandwidth goes through the Bandwidth constructor's parent/child flag and
        // variable checks.
        bandwidthResourceGroup = new BandwidthResourceGroup(new Bandwidth(isResourceAvailable, isBandwidthResourceAvailable, bandwidth), bandwidthForCustomAgentGroups, event);

        // Overall and per-agent entries are always built, even when unavailable. This lets
        // ResourceGroup's non-null checks pass and lets callers test isAvailable instead of
        // testing for null.
        requestRate = new ResourceGroup<>
        (
            new Request(isResourceAvailable, isOverallRequestRateAvailable, overallRequestRateVariable),
            new Request(isResourceAvailable, isRequestRatePerAgentAvailable, requestRatePerAgentVariable),
            requestRateForCustomOverall,
            requestRateForCustomPerAgent
        );

        connection = new ResourceGroup<>
        (
            new Connection(isResourceAvailable, isOverallConnectionAvailable, overallConnectionVariable),
            new Connection(isResourceAvailable, isConnectionPerAgentAvailable, connectionPerAgentVariable),
            connectionForCustomOverall,
            connectionForCustomPerAgent
        );

        event.initialization.resource.CREATED_RESOURCE();
    }

    /**
     * Takes the given groups by reference, with no validation and no logging. WintreResourceLocked
     * relies on this so the locked resource and the original share the same group objects.
     */
    public WintreResource(boolean isResourceAvailable, BandwidthResourceGroup bandwidthResourceGroup, ResourceGroup<RequestRate, RequestRateState, RequestRateZone, Request> requestRate, ResourceGroup<Positive<Integer>, ConnectionState, ConnectionZone, Connection> connection, EventLogger event)
    {
        this.isResourceAvailable = isResourceAvailable;
        this.bandwidthResourceGroup = bandwidthResourceGroup;
        this.requestRate = requestRate;
        this.connection = connection;
        this.event = event;
    }

    /**
     * Passing false and null everywhere skips the availability checks, leaves every custom map
     * empty and makes each sub-resource unavailable with a null variable.
     */
    public static WintreResource new_unallocatedResource(final EventLogger event)
    {
        event.initialization.resource.CREATING_UNALLOCATED_RESOURCE();
        return new WintreResource(false, false, null, null, false, null, false, null, null, null, false, null, false, null, null, null, event);
    }

    // A custom group's resource counts as available only when a variable was given for it
    private <VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL, ZONE_TYPE extends WintreZone<VALUE_TYPE, STATE_TYPE>, RESOURCE_TYPE extends Resource<VALUE_TYPE, STATE_TYPE, ZONE_TYPE>> StrictMap<AgentGroup, RESOURCE_TYPE> convertFromRawToMap(boolean isResourceAvailable, Map<AgentGroup, Variable<ZonedUBL<VALUE_TYPE, STATE_TYPE>>> rawMap, TriFunction<Boolean, Boolean, Variable<ZonedUBL<VALUE_TYPE, STATE_TYPE>>, RESOURCE_TYPE> newResource)
    {
        // A new map is returned on each call, also for a null raw map, so the caller never gets
        // null.
        final StrictMap<AgentGroup, RESOURCE_TYPE> map = new StrictMap<>();
        if (rawMap != null)
        {
            rawMap.forEach((agentGroup, variable) ->
            {
                // Availability comes from the variable alone. An entry mapped to null still takes
                // its key, so containsKey is true but isAvailable is false, which the bandwidth
                // check in the constructor rejects.
                RESOURCE_TYPE resource = map.put(agentGroup, newResource.apply(isResourceAvailable, variable != null, variable));
            });
        }
        return map;
    }

    public boolean isResourceAvailable()
    {
        return this.isResourceAvailable;
    }

    public BandwidthResourceGroup getBandwidth()
    {
        return this.bandwidthResourceGroup;
    }

    public void setBandwidthResourceGroup(BandwidthResourceGroup bandwidthResourceGroup)
    {
        this.bandwidthResourceGroup = bandwidthResourceGroup;
    }

    public ResourceGroup<RequestRate, RequestRateState, RequestRateZone, Request> getRequestRate()
    {
        return this.requestRate;
    }

    public void setRequestRate(ResourceGroup<RequestRate, RequestRateState, RequestRateZone, Request> requestRate)
    {
        this.requestRate = requestRate;
    }

    public ResourceGroup<Positive<Integer>, ConnectionState, ConnectionZone, Connection> getConnection()
    {
        return this.connection;
    }

    public void setConnection(ResourceGroup<Positive<Integer>, ConnectionState, ConnectionZone, Connection> connection)
    {
        this.connection = connection;
    }

    /**
     * Resets every resource in all three groups, including each custom entry, so a new profile can
     * be applied. Resource.setAppliedZones refuses a second call until its zones have been
     * cleared.
     */
    public void clearAllAppliedZones()
    {
        event.applyProfile.CLEARING_APPLIED_ZONES();
        bandwidthResourceGroup.clearAllAppliedZones();
        requestRate.overall.clearAllAppliedZones();
        requestRate.perAgent.clearAllAppliedZones();
        requestRate.customOverall.values().forEach(Request::clearAllAppliedZones);
        requestRate.customPerAgent.values().forEach(Request::clearAllAppliedZones);
        connection.overall.clearAllAppliedZones();
        connection.perAgent.clearAllAppliedZones();
        connection.customOverall.values().forEach(Connection::clearAllAppliedZones);
        connection.customPerAgent.values().forEach(Connection::clearAllAppliedZones);
    }

    /**
     * Overall bandwidth flag and variable; unlike Resource, the variable must be present exactly
     * when the flag says so.
     */
    public static class Bandwidth
    {
        public final boolean isAvailable;
        public final Variable<BandwidthWithState> bandwidthWithState;

        public Bandwidth(boolean isParentAvailable, boolean isAvailable, Variable<BandwidthWithState> bandwidthWithState)
        {
            // Under an available parent the variable must be non-null when the flag is on and null
            // when it is off. Under an unavailable parent the flag must be false and the variable
            // null.
            if (isParentAvailable)
            {
                this.isAvailable = isAvailable;
                if (isAvailable)
                {
                    this.bandwidthWithState = Objects.requireNonNull(bandwidthWithState);
                }
                else
                {
                    this.bandwidthWithState = Objectz.requireNull(bandwidthWithState);
                }
            }
            else
            {
                this.isAvailable = Booleanz.requiresFalse(isAvailable);
                this.bandwidthWithState = Objectz.requireNull(bandwidthWithState);
            }
        }

        /**
         * Reads the variable's current value, so call it only on an available instance; otherwise
         * the variable is null and this throws NullPointerException.
         */
        public Percentage_0_100 percent()
        {
            return bandwidthWithState.get().percent;
        }

        public BWState state()
        {
            return bandwidthWithState.get().bwState;
        }
    }

    /**
     * Keeps the overall bandwidth, the raw bandwidth variables of custom agent groups, and the
     * zone chosen for each agent group once a profile is applied.
     */
    public static class BandwidthResourceGroup
    {
        @NotNull
        private final Bandwidth overall;
        @NotNull
        private final StrictMap<AgentGroup, Variable<BandwidthWithState>> customAgent;
        @NotNull
        private StrictMap<AgentGroup, BandwidthZone> appliedZones;
        /**
         * True between apply and clearAllAppliedZones.
         */
        private boolean isAllocated;
        private final EventLogger event;

        public BandwidthResourceGroup(Bandwidth overall, StrictMap<AgentGroup, Variable<BandwidthWithState>> customAgent, EventLogger event)
        {
            this.overall = Objects.requireNonNull(overall);
            this.customAgent = Objects.requireNonNull(customAgent);
            this.appliedZones = new StrictMap<>();
            this.isAllocated = false;
            this.event = event;
        }

        public @NotNull Bandwidth overall()
        {
            return overall;
        }

        public @NotNull StrictMap<AgentGroup, Variable<BandwidthWithState>> customAgent()
        {
            return customAgent;
        }

        public boolean isAllocated()
        {
            return isAllocated;
        }

        public @NotNull StrictMap<AgentGroup, BandwidthZone> getAppliedZones()
        {
            return appliedZones;
        }

        /**
         * Meaningful only after apply, since the map starts empty and clearAllAppliedZones empties
         * it again.
         */
        public BandwidthZone getOthersAppliedZone()
        {
            return appliedZones.get(AgentGroup.OTHERS(event));
        }

        /**
         * Unlike Resource.setAppliedZones, this can be called repeatedly; each call replaces the
         * previous map.
         */
        public void apply(@NotNull StrictMap<AgentGroup, BandwidthZone> appliedBandwidthZones)
        {
            // Each zone's state must be non-null. The first null state throws NullPointerException
            // before any field changes, so a failed call keeps the earlier zones.
            appliedBandwidthZones.values().forEach(zone ->
            {
                BWState state = Objects.requireNonNull(zone.state);
            });
            // The caller's map is kept, not copied, so later changes to it show up here.
            this.appliedZones = Objects.requireNonNull(appliedBandwidthZones);
            isAllocated = true;
        }

        /**
         * Clears the map in place, which also empties the map that was handed to apply.
         */
        public void clearAllAppliedZones()
        {
            isAllocated = false;
            appliedZones.clear();
        }
    }

    /**
     * Request-rate resource that produces RequestRateZone instances. Its constructor is private,
     * so instances are made only inside WintreResource, for example through newUnallocated.
     */
    public static class Request extends Resource<RequestRate, RequestRateState, RequestRateZone>
    {
        private Request(boolean isAvailable, boolean isActualGroupAvailable, Variable<ZonedUBL<RequestRate, RequestRateState>> resource)
        {
            super(isAvailable, isActualGroupAvailable, resource);
        }

        @Override
        protected RequestRateZone newZone(Group<?> actualGroup, Variable<ZonedUBL<RequestRate, RequestRateState>> resource)
        {
            return new RequestRateZone(actualGroup, resource);
        }

        /**
         * Gives an unavailable resource with a null variable, which is accepted under either an
         * available or an unavailable parent.
         */
        public static Request newUnallocated(final boolean isResourceAvailable)
        {
            return new Request(isResourceAvailable, false, null);
        }
    }

    /**
     * Connection-count counterpart of Request, producing ConnectionZone instances; its constructor
     * is private in the same way.
     */
    public static class Connection extends Resource<Positive<Integer>, ConnectionState, ConnectionZone>
    {
        private Connection(boolean isAvailable, boolean isActualGroupAvailable, Variable<ZonedUBL<Positive<Integer>, ConnectionState>> resource)
        {
            super(isAvailable, isActualGroupAvailable, resource);
        }

        @Override
        protected ConnectionZone newZone(Group<?> actualGroup, Variable<ZonedUBL<Positive<Integer>, ConnectionState>> resource)
        {
            return new ConnectionZone(actualGroup, resource);
        }

        public static Connection newUnallocated(final boolean isResourceAvailable)
        {
            return new Connection(isResourceAvailable, false, null);
        }
    }

    /**
     * Base for request-rate and connection resources: an availability flag, an optional variable
     * holding the zoned limit, and the zones applied to it. The zones can be set once and must
     * then be cleared before they are set again.
     */
    public abstract static class Resource<VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL, ZONE_TYPE extends WintreZone<VALUE_TYPE, STATE_TYPE>>
    {
        private final boolean isAvailable;
        private boolean isAllocated;
        private final Variable<ZonedUBL<VALUE_TYPE, STATE_TYPE>> variable;
        private final StrictSet<ZONE_TYPE> appliedZones;

        /**
         * Only the parent/child flag rule is enforced; the variable is stored without a check and
         * may be null.
         */
        public Resource(boolean isParentAvailable, boolean isAvailable, Variable<ZonedUBL<VALUE_TYPE, STATE_TYPE>> variable)
        {
            if (isParentAvailable)
            {
                this.isAvailable = isAvailable;
            }
            else
            {
                this.isAvailable = Booleanz.requiresFalse(isAvailable);
            }
            this.variable = variable;
            this.appliedZones = new StrictSet<>();
            this.isAllocated = false;
        }

        public boolean isAvailable()
        {
            return isAvailable;
        }

        public boolean isNotAllocated()
        {
            return !isAllocated;
        }

        /**
         * Dereferences the variable, as recalculate does, so both need a non-null variable.
         */
        public ZonedUBL<VALUE_TYPE, STATE_TYPE> getZonedUBL()
        {
            return variable.get();
        }

        public void recalculate()
        {
            variable.recalculate();
        }

        /**
         * Skips resources flagged unavailable, such as those from newUnallocated or custom entries
         * mapped to null, whose variable is null.
         */
        public void recalculateIfAvailable()
        {
            if (this.isAvailable())
            {
                this.recalculate();
            }
        }

        public StrictSet<ZONE_TYPE> getAppliedZones()
        {
            return appliedZones;
        }

        /**
         * Subclasses choose the zone type. The zone receives this resource's own variable and
         * WintreZone reads it on every call, so the zone follows later recalculation.
         */
        public ZONE_TYPE newZone(Group<?> actualGroup)
        {
            return newZone(actualGroup, variable);
        }

        protected abstract ZONE_TYPE newZone(Group<?> actualGroup, Variable<ZonedUBL<VALUE_TYPE, STATE_TYPE>> resource);

        /**
         * A second call without clearAllAppliedZones throws InvalidOperationException. The zones
         * are added to this resource's own set, and even an empty set marks the resource as
         * allocated.
         */
        public void setAppliedZones(StrictSet<ZONE_TYPE> zones)
        {
            if (isAllocated)
            {
                throw new InvalidOperationException("Overall Resource Zones Already Set");
            }
            appliedZones.addAll(zones);
            isAllocated = true;
        }

        /**
         * Resets the allocation so setAppliedZones can be called again.
         */
        public void clearAllAppliedZones()
        {
            isAllocated = false;
            appliedZones.clear();
        }
    }

    /**
     * Bundles the overall, per-agent and per-custom-group resources of one kind. The fields are
     * public and not final, so they can be reassigned after the constructor's null checks.
     */
    public static class ResourceGroup<VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL, ZONE_TYPE extends WintreZone<VALUE_TYPE, STATE_TYPE>, RESOURCE_TYPE extends Resource<VALUE_TYPE, STATE_TYPE, ZONE_TYPE>> implements Asable<ResourceGroup<VALUE_TYPE, STATE_TYPE, ZONE_TYPE, RESOURCE_TYPE>>
    {
        public RESOURCE_TYPE overall, perAgent;
        @NotNull
        public StrictMap<AgentGroup, RESOURCE_TYPE> customOverall, customPerAgent;

        public ResourceGroup
        (
            RESOURCE_TYPE overall,
            RESOURCE_TYPE perAgent,
            StrictMap<AgentGroup, RESOURCE_TYPE> customOverall,
            StrictMap<AgentGroup, RESOURCE_TYPE> customPerAgent
        )
        {
            this.overall = Objects.requireNonNull(overall);
            this.perAgent = Objects.requireNonNull(perAgent);
            this.customOverall = Objects.requireNonNull(customOverall);
            this.customPerAgent = Objects.requireNonNull(customPerAgent);
        }
    }
}
