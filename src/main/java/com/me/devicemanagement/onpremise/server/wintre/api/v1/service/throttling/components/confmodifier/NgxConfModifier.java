/*
 * Rewrites nginx configuration files so they enforce bandwidth, connection and request-rate
 * throttling for agents. apply first builds chains of nginx map blocks: skip detection, then agent
 * id to group id, then per-group forwarding. It then builds per-request-group maps and zone
 * definitions, collecting them in an NgxConfMaps and an NgxZoneInitialize that every helper writes
 * into. It renders one header text and one block of location directives per request group, and
 * splices them between marker lines in each existing conf file. backupConf records copies in
 * confBackup, and restoreConf copies them back, which modifyConf does when writing fails; a
 * rollback only restores files that backupConf has already copied.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import com.me.devicemanagement.framework.utility.anno.NotNull;
import com.me.devicemanagement.framework.utility.anno.Nullable;
import com.me.devicemanagement.framework.utility.collections.Pair;
import com.me.devicemanagement.framework.utility.collections.StrictSet;
import com.me.devicemanagement.framework.utility.collections.map.AutoStrictMap;
import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.string.MultiLineString;
import com.me.devicemanagement.framework.utility.string.StringBuilderX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.map.NginxMap;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.BandwidthZone;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.RequestGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ConnectionState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.markers.NgxMarkers;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Bandwidth;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Holds the conf files, the backup folder, the marker definitions and the event logger for its
 * lifetime. Its only mutable state is confBackup, which accumulates across backupConf calls.
 */
public class NgxConfModifier {

    /**
     * Conf files to back up and rewrite; each entry that does not exist at the time of the call is
     * silently skipped by backupConf and overrideConf.
     */
    private final FileX[] confFiles;
    private final FolderX backupFolder;
    private final NgxMarkers markers;
    /**
     * Maps each original conf file to its backup copy. An entry is added only after a copy
     * succeeds, and insertion order is kept so restoreConf walks files in backup order. It stays
     * empty until backupConf runs, in which case restoreConf does nothing.
     */
    private final Map<FileX, FileX> confBackup = new LinkedHashMap<>();
    private final EventLogger event;

    public NgxConfModifier(FileX[] confFiles, FolderX backupFolder, NgxMarkers markers, EventLogger event) {
        this.confFiles = confFiles;
        this.backupFolder = backupFolder;
        this.markers = markers;
        this.event = event;
    }

    /**
     * Returns modifyConf's result: true when every existing conf file was rewritten, false when
     * writing failed and a restore was attempted. Exceptions thrown while building maps or zones
     * are logged and rethrown rather than turned into false. Connection zones are emitted only
     * under isBandwidthLimitingEnabled, and request-rate zones only under
     * isRequestRateLimitingEnabled.
     */
    public boolean apply(final @Nullable AutoStrictMap<AgentGroup, String, AgentGroup> agentGroups,
                         final @NotNull StrictSet<RequestGroup> requestGroups,
                         final NgxVariable agentIdVariable,
                         final Bandwidth overallBandwidth,
                         final boolean isBandwidthLimitingEnabled,
                         final boolean isRequestRateLimitingEnabled,
                         final Optional<Pair<String, Set<String>>> skipThrottlingCondition) {
        event.confModify.MODIFYING(isBandwidthLimitingEnabled, isRequestRateLimitingEnabled);

        // Both collectors are filled by the helper calls below and read back when the header and
        // location strings are rendered, so they must outlive the whole loop.
        final NgxConfMaps maps = new NgxConfMaps();
        final NgxZoneInitialize zoneInitialize = new NgxZoneInitialize();

        final NgxVariable agentIdToGroupIdOutputVariable = new NgxVariable("agent_group_id");
        final NgxVariable skipThrottlingVariable = new NgxVariable("skip_throttling_overall");
        final NgxVariable skipThrottlingPerAgentVariable = new NgxVariable("skip_throttling_per_agent");
        // "-1" is the group id that groupIdSkipMap yields for skipped requests; the bandwidth maps
        // send it to zero and the others maps send it to empty, so skipped requests escape the
        // group limits.
        final NgxString skipThrottlingId = new NgxString("-1");

        // Order matters here. createAgentGroupMap reads maps.skip.skipThrottlingOverallMap, and
        // the request-group helpers look up maps.agent.forward and forwardEachAgent, so the skip
        // maps must be built first and the agent maps second.
        createSkipThrottlingMap(maps, skipThrottlingCondition, skipThrottlingVariable, skipThrottlingPerAgentVariable, agentIdVariable);
        createAgentGroupMap(maps, agentGroups, agentIdVariable, agentIdToGroupIdOutputVariable, skipThrottlingId);

        // A failure for one request group is logged with that group and rethrown, which aborts
        // apply before any file is touched.
        for (final RequestGroup requestGroup : requestGroups) {
            event.confModify.CREATING_DATA_FOR_REQUEST_GROUP(requestGroup);
            try {
                if (isBandwidthLimitingEnabled) {
                    createBandwidthMaps(
                            requestGroup,
                            maps,
                            agentIdVariable,
                            agentIdToGroupIdOutputVariable,
                            overallBandwidth,
                            skipThrottlingId,
                            skipThrottlingVariable,
                            skipThrottlingPerAgentVariable,
                            zoneInitialize
                    );
                }

                if (isRequestRateLimitingEnabled) {
                    createRequestRateMaps(
                            requestGroup,
                            maps,
                            agentIdVariable,
                            agentIdToGroupIdOutputVariable,
                            skipThrottlingId,
                            skipThrottlingVariable,
                            skipThrottlingPerAgentVariable,
                            zoneInitialize
                    );
                }
            } catch (final Exception ex) {
                event.confModify.FAILED_CREATING_DATA_FOR_REQUEST_GROUP(requestGroup);
                throw ex;
            }
        }

        event.confModify.CREATING_NGINX_TYPE_STRING();

        // Per request group, the directive lines that replace the content between that group's
        // location markers in the conf files.
        final Map<RequestGroup, MultiLineString> locationString = new StrictMap<>();

        requestGroups.forEach(requestGroup -> {
            final MultiLineString mls = new MultiLineString();
            if (isBandwidthLimitingEnabled) {
                // This uses the same size > 1 test as createBandwidthMaps, so a bandwidth map
                // exists exactly when it is looked up. With a single applied zone, the others zone
                // writes its rate directly using overallBandwidth.
                if (requestGroup.getResource().getBandwidth().getAppliedZones().size() > 1) {
                    mls.add(maps.bandwidthMaps.get(requestGroup).toLocationString());
                } else {
                    mls.add(requestGroup.getResource().getBandwidth().getOthersAppliedZone().toLocationString(overallBandwidth));
                }
                // Zones of every state were registered in zoneInitialize, but location lines are
                // added only for zones whose state is LIMIT. Each get(zone) finds the NgxZone that
                // createBandwidthMaps registered for the same zone.
                requestGroup.getResource().getConnection().as(group -> {

                    // overall
                    group.overall.getAppliedZones().forEach(zone -> {
                        if (zone.getState() == ConnectionState.LIMIT) {
                            mls.add(zoneInitialize.connection.overall.get(zone).getLocationString());
                        }
                    });

                    // per agent
                    group.perAgent.getAppliedZones().forEach(zone -> {
                        if (zone.getState() == ConnectionState.LIMIT) {
                            mls.add(zoneInitialize.connection.perAgent.get(zone).getLocationString());
                        }
                    });

                    // custom overall
                    group.customOverall.forEach((agentGroup, connection) -> {
                        // Zones for the others group are stored in the others_ collections, keyed
                        // on the group's dedicated others map rather than on a forward map, so
                        // they must be read from there.
                        if (agentGroup.isOthers()) {
                            connection.getAppliedZones().forEach(zone -> {
                                if (zone.getState() == ConnectionState.LIMIT) {
                                    mls.add(zoneInitialize.connection.others_customOverall.get(zone).getLocationString());
                                }
                            });
                        } else {
                            connection.getAppliedZones().forEach(zone -> {
                                if (zone.getState() == ConnectionState.LIMIT) {
                                    mls.add(zoneInitialize.connection.customOverall.get(zone).getLocationString());
                                }
                            });
                        }
                    });

                    // custom per agent
                    group.customPerAgent.forEach((agentGroup, connection) -> {
                        if (agentGroup.isOthers()) {
                            connection.getAppliedZones().forEach(zone -> {
                                if (zone.getState() == ConnectionState.LIMIT) {
                                    mls.add(zoneInitialize.connection.others_customPerAgent.get(zone).getLocationString());
                                }
                            });
                        } else {
                            connection.getAppliedZones().forEach(zone -> {
                                if (zone.getState() == ConnectionState.LIMIT) {
                                    mls.add(zoneInitialize.connection.customPerAgent.get(zone).getLocationString());
                                }
                            });
                        }
                    });
                });
            }

            // Mirrors the connection branch above, but it tests the state through isLimit()
            // instead of comparing it with ConnectionState.LIMIT.
            if (isRequestRateLimitingEnabled) {
                requestGroup.getResource().getRequestRate().as(group -> {

                    // overall
                    group.overall.getAppliedZones().forEach(zone -> {
                        if (zone.getState().isLimit()) {
                            mls.add(zoneInitialize.requestRate.overall.get(zone).getLocationString());
                        }
                    });

                    // per agent
                    group.perAgent.getAppliedZones().forEach(zone -> {
                        if (zone.getState().isLimit()) {
                            mls.add(zoneInitialize.requestRate.perAgent.get(zone).getLocationString());
                        }
                    });

                    // custom overall
                    group.customOverall.forEach((agentGroup, request) -> {
                        if (agentGroup.isOthers()) {
                            request.getAppliedZones().forEach(zone -> {
                                if (zone.getState().isLimit()) {
                                    mls.add(zoneInitialize.requestRate.others_customOverall.get(zone).getLocationString());
                                }
                            });
                        } else {
                            request.getAppliedZones().forEach(zone -> {
                                if (zone.getState().isLimit()) {
                                    mls.add(zoneInitialize.requestRate.customOverall.get(zone).getLocationString());
                                }
                            });
                        }
                    });

                    // custom per agent
                    group.customPerAgent.forEach((agentGroup, request) -> {
                        if (agentGroup.isOthers()) {
                            request.getAppliedZones().forEach(zone -> {
                                if (zone.getState().isLimit()) {
                                    mls.add(zoneInitialize.requestRate.others_customPerAgent.get(zone).getLocationString());
                                }
                            });
                        } else {
                            request.getAppliedZones().forEach(zone -> {
                                if (zone.getState().isLimit()) {
                                    mls.add(zoneInitialize.requestRate.customPerAgent.get(zone).getLocationString());
                                }
                            });
                        }
                    });

                });
            }
            // Added even when mls is empty, so every request group gets its marked region
            // replaced, possibly with nothing.
            locationString.put(requestGroup, mls);
        });

        // The header lists the maps in chain order. The request method feeds skip_head_var, which
        // is the default for skip_throttling_overall, which in turn feeds the per-agent skip map
        // and groupIdSkipMap, whose default is the temporary group id.
        final StringBuilderX header = new StringBuilderX();
        // skip
        header.append(maps.skip.skipHeadMap.toNgxString());
        header.append(maps.skip.skipThrottlingOverallMap.toNgxString());
        header.append(maps.skip.skipThrottlingPerAgentMap.toNgxString());
        // agent and group Ids
        header.append(maps.agent.agentToGroupIdMap.toNgxString());
        header.append(maps.skip.groupIdSkipMap.toNgxString());

        // Only maps flagged as used are emitted, so per-group maps that no zone or location refers
        // to never reach the file.
        maps.allMaps.stream()
                .filter(NginxMap::isUsed)
                .forEach(map -> header.append("\n" + map.toNgxString()));
        if (isBandwidthLimitingEnabled) {
            // Zone definitions are appended after the maps, and each one only if ifUsed finds it
            // used, for the same two flags that controlled the location lines.
            zoneInitialize.connection.overall.values().forEach(zone -> zone.ifUsed(z -> header.append(z.getHeaderString())));
            zoneInitialize.connection.perAgent.values().forEach(zone -> zone.ifUsed(z -> header.append(z.getHeaderString())));

            zoneInitialize.connection.customOverall.values().forEach(zone -> zone.ifUsed(z -> header.append(z.getHeaderString())));
            zoneInitialize.connection.customPerAgent.values().forEach(zone -> zone.ifUsed(z -> header.append(z.getHeaderString())));

            zoneInitialize.connection.others_customOverall.values().forEach(zone -> zone.ifUsed(z -> header.append(z.getHeaderString())));
            zoneInitialize.connection.others_customPerAgent.values().forEach(zone -> zone.ifUsed(z -> header.append(z.getHeaderString())));
        }
        if (isRequestRateLimitingEnabled) {
            zoneInitialize.requestRate.overall.values().forEach(zone -> zone.ifUsed(z -> header.append(z.getHeaderString())));
            zoneInitialize.requestRate.perAgent.values().forEach(zone -> zone.ifUsed(z -> header.append(z.getHeaderString())));

            zoneInitialize.requestRate.customOverall.values().forEach(zone -> zone.ifUsed(z -> header.append(z.getHeaderString())));
            zoneInitialize.requestRate.customPerAgent.values().forEach(zone -> zone.ifUsed(z -> header.append(z.getHeaderString())));

            zoneInitialize.requestRate.others_customOverall.values().forEach(zone -> zone.ifUsed(z -> header.append(z.getHeaderString())));
            zoneInitialize.requestRate.others_customPerAgent.values().forEach(zone -> zone.ifUsed(z -> header.append(z.getHeaderString())));
        }

        // modifyConf to write to file
        return modifyConf(header, locationString);
    }

    /**
     * Builds the three-step skip chain. Example: a HEAD request gives skip_head_var empty, so
     * skip_throttling_overall is empty and skip_throttling_per_agent is empty. A GET whose
     * condition value is not listed gives skip_head_var the overall string, keeps it through the
     * overall map, and sets the per-agent variable to the agent id. Empty keys are not counted by
     * nginx limit zones, which is how skipping takes effect.
     */
    private void createSkipThrottlingMap(
            final NgxConfMaps maps,
            final Optional<Pair<String, Set<String>>> skipCondition,
            final NgxVariable skipThrottlingOverallVariable,
            final NgxVariable skipThrottlingPerAgentVariable,
            final NgxVariable agentVariable
    ) {
        // skipHeadMap for head method
        final NginxMap skipHeadMap = new NginxMap(
                "Skip Head Map",
                new NgxVariable("request_method"),
                new NgxVariable("skip_head_var"),
                NgxString.overall
        );
        // Only HEAD is matched; every other method falls to the default NgxString.overall, a
        // non-empty key shared by all requests.
        skipHeadMap.put(NgxString.of("HEAD"), NgxString.empty);
        maps.skip.skipHeadMap = skipHeadMap;

        // The map source is the condition's first element, or the constant overall string when
        // there is no condition. In that case no entries are added and the output always equals
        // skip_head_var.
        final NginxMap skipThrottlingMap = new NginxMap(
                "Skip Throttling Overall Map",
                skipCondition.map(pair -> NgxString.of(pair.getFirst())).orElse(NgxString.overall),
                skipThrottlingOverallVariable,
                skipHeadMap.getOutputVariable()
        );
        if (skipCondition.isPresent()) {
            // values matching the skip condition map to empty, which skips throttling
            for (final String equal : skipCondition.get().getSecond()) {
                // Every listed value maps to empty. A duplicate value is just put twice into the
                // same map.
                skipThrottlingMap.put(NgxString.of(equal), NgxString.empty);
            }
        }
        maps.skip.skipThrottlingOverallMap = skipThrottlingMap;

        final NginxMap skipThrottlingPerAgentMap = new NginxMap(
                "Skip Throttling Per Agent Map",
                skipThrottlingOverallVariable,
                skipThrottlingPerAgentVariable,
                agentVariable
        );
        // When the overall skip map yields empty, the skip condition matched or the request is a
        // HEAD. Mapping empty to empty here makes the per-agent key empty as well, so per-agent
        // zones are skipped too. Every other value falls through to the agent id as the key.
        skipThrottlingPerAgentMap.put(NgxString.empty, NgxString.empty);
        maps.skip.skipThrottlingPerAgentMap = skipThrottlingPerAgentMap;
    }

    /**
     * Builds agent id to temporary group id, and lets groupIdSkipMap override it with
     * skipThrottlingId when skipping. Example: agent 42 in group 7 resolves to "7" normally and
     * "-1" when skipped, while an agent in no group resolves to empty. Each group then gets a
     * forward map from its id to itself, and a forward-each map from its id to the agent id.
     */
    private void createAgentGroupMap(
            final NgxConfMaps maps,
            final @Nullable AutoStrictMap<AgentGroup, String, AgentGroup> agentGroups,
            final NgxVariable agentVariable,
            final NgxVariable agentToGroupIdOutputVariable,
            final NgxString skipThrottlingId
    ) {
        // With no agent groups, nothing is logged and no agent, group-id or forward maps are
        // created here; the later header code still reads maps.agent.agentToGroupIdMap and
        // maps.skip.groupIdSkipMap.
        if (agentGroups == null) return;
        event.confModify.CREATING_AGENT_MAP();
        try {
            final NgxVariable agentToGroupIdTempVariable = new NgxVariable("agent_group_id_temp");

            maps.agent.agentToGroupIdMap = new NginxMap(
                    "Agent Resource Id To Group Id map",
                    agentVariable,
                    agentToGroupIdTempVariable,
                    NgxString.empty
            );
            // when throttling is skipped the group id becomes the skip id
            maps.skip.groupIdSkipMap = new NginxMap(
                    "Group Id Skip Map",
                    maps.skip.skipThrottlingOverallMap.getOutputVariable(),
                    agentToGroupIdOutputVariable,
                    agentToGroupIdTempVariable
            );
            // The empty source value means the overall skip chain fired, so the group id becomes
            // the skip id instead of the agent's real group.
            maps.skip.groupIdSkipMap.put(NgxString.empty, skipThrottlingId);

            for (final AgentGroup agentGroup : agentGroups.values()) {
                agentGroup.getAgentListAsNgxStr().forEach(agent -> maps.agent.agentToGroupIdMap.put(agent, agentGroup.getIdNgxStr()));

                // for overall bandwidth based and request based
                final NginxMap forwardMap = new NginxMap(
                        "Forward : " + agentGroup.getName(),
                        agentToGroupIdOutputVariable,
                        NgxVariable.forward(agentGroup),
                        NgxString.empty
                );
                forwardMap.put(agentGroup.getIdNgxStr(), agentGroup.getIdNgxStr());
                // What is stored is whatever getSimilarMap returns for forwardMap, and later zones
                // use that map's output variable, not forwardMap's own.
                maps.agent.forward.put(agentGroup, maps.getSimilarMap(forwardMap));

                // for per agent bandwidth based and request based
                final NginxMap forwardEachMap = new NginxMap(
                        "Forward Each Agent: " + agentGroup.getName(),
                        agentToGroupIdOutputVariable,
                        NgxVariable.forwardEachAgent(agentGroup),
                        NgxString.empty
                );
                // Maps the group id to the agent variable. A zone keyed on this output counts each
                // agent of the group separately, and any other group gets an empty key and is not
                // counted.
                forwardEachMap.put(agentGroup.getIdNgxStr(), agentVariable);
                maps.agent.forwardEachAgent.put(agentGroup, maps.getSimilarMap(forwardEachMap));
            }
        } catch (final Exception ex) {
            event.confModify.FAILED_CREATING_AGENT_MAP();
            throw ex;
        }
    }

    /**
     * Registers connection zones and, for bandwidth, builds one map per request group from group
     * id to rate. Example: zones for group A and Others give a map with -1 to zero, A to A's
     * value, and a default of the Others value. The connection sections split each custom map into
     * a dedicated others map plus forward-map-keyed zones for named groups.
     */
    private void createBandwidthMaps(
            final RequestGroup requestGroup,
            final NgxConfMaps maps,
            final NgxVariable agentVariable,
            final NgxVariable agentIdToGroupIdOutputVariable,

            final Bandwidth overallBandwidth,
            final NgxString skipThrottlingId,
            final NgxVariable skipThrottlingVar,
            final NgxVariable skipThrottlingPerAgentVariable,

            final NgxZoneInitialize zoneInitialize
    ) {

        // if zone size is lesser than or equal to 1
        // then throttling happens only for others so direct limit_** is more optimised and
        // avoids map call.
        requestGroup.getResource().getBandwidth().getAppliedZones().as(appliedZones -> {
            if (appliedZones.size() > 1) {
                final BandwidthZone othersAppliedZone = requestGroup.getResource().getBandwidth().getOthersAppliedZone();
                final NginxMap nginxMap = new NginxMap(
                        requestGroup,
                        agentIdToGroupIdOutputVariable,
                        NgxVariable.bandwidth(requestGroup),
                        othersAppliedZone.getValue(overallBandwidth)
                );
                // A zero rate leaves skipped requests unlimited, since nginx treats limit_rate 0
                // as no limit.
                nginxMap.put(skipThrottlingId, NgxString.zero);
                appliedZones.forEach((agentGroup, zone) -> {
                    // The others zone is not added as an entry because it is already the map's
                    // default.
                    if (agentGroup.isNotOthers()) {
                        nginxMap.put(
                                agentGroup.getIdNgxStr(),
                                zone.getValue(overallBandwidth)
                        );
                    }
                });
                maps.bandwidthMaps.put(requestGroup, maps.getSimilarMap(nginxMap));
            }
        });

        // For connection

        requestGroup.getResource().getConnection().customPerAgent.as(map -> {
            // Empty custom maps produce no others map and no zones.
            if (map.isEmpty()) return;
            map.forEach((agentGroup, connection) -> {
                if (agentGroup.isOthers()) {
                    // Keys the others zone by agent id, but sends skipped requests and agents of
                    // every named group in this custom map to empty. Example: for {A, Others},
                    // agents of group A are counted only by A's forward-each zone, while agents of
                    // an unlisted group B are counted per agent in the others zone.
                    final NginxMap initialOthersMap = new NginxMap(
                            "Others : Connection CustomPerAgent : " + requestGroup.getPath(),
                            agentIdToGroupIdOutputVariable,
                            NgxVariable.others_conn_customPerAgent(requestGroup),
                            agentVariable
                    );
                    initialOthersMap.put(skipThrottlingId, NgxString.empty);
                    map.keySet().stream()
                            .filter(AgentGroup::isNotOthers)
                            .forEach(nonOtherGroup -> {
                                initialOthersMap.put(nonOtherGroup.getIdNgxStr(), NgxString.empty);
                            });
                    final NginxMap othersMap = maps.getSimilarMap(initialOthersMap);
                    maps.connection.othersAgent.put(requestGroup, othersMap);

                    connection.getAppliedZones().forEach(zone -> {
                        zoneInitialize.connection.others_customPerAgent.put(
                                new NgxZone(othersMap.getOutputVariable(), zone)
                        );
                    });
                } else {
                    // Named groups reuse the forward-each map created in createAgentGroupMap, so
                    // that group must be among the agentGroups passed to apply.
                    connection.getAppliedZones().forEach(zone -> {
                        zoneInitialize.connection.customPerAgent.put(
                                new NgxZone(maps.agent.forwardEachAgent.get(agentGroup).getOutputVariable(), zone)
                        );
                    });
                }
            });
        });

        requestGroup.getResource().getConnection().customOverall.as(map -> {
            if (map.isEmpty()) return;
            map.forEach((agentGroup, connection) -> {
                if (agentGroup.isOthers()) {
                    // Same exclusions as the per-agent others map, but the default is the constant
                    // overall string, so all remaining agents share one counter instead of one
                    // each.
                    final NginxMap initialOthersMap = new NginxMap(
                            "Others : Connection Custom Overall : " + requestGroup.getPath(),
                            agentIdToGroupIdOutputVariable,
                            NgxVariable.others_conn_customOverall(requestGroup),
                            NgxString.overall
                    );
                    initialOthersMap.put(skipThrottlingId, NgxString.empty);
                    map.keySet().stream()
                            .filter(AgentGroup::isNotOthers)
                            .forEach(nonOtherGroup -> {
                                initialOthersMap.put(nonOtherGroup.getIdNgxStr(), NgxString.empty);
                            });
                    final NginxMap othersMap = maps.getSimilarMap(initialOthersMap);
                    maps.connection.othersOverall.put(requestGroup, othersMap);

                    connection.getAppliedZones().forEach(zone -> {
                        zoneInitialize.connection.others_customOverall.put(
                                new NgxZone(othersMap.getOutputVariable(), zone)
                        );
                    });
                } else {
                    connection.getAppliedZones().forEach(zone -> {
                        zoneInitialize.connection.customOverall.put(
                                new NgxZone(maps.agent.forward.get(agentGroup).getOutputVariable(), zone)
                        );
                    });
                }
            });
        });

        // Overall zones key on the skip variable, which is one shared non-empty value for normal
        // requests and empty for skipped ones. Per-agent zones key on the per-agent skip variable,
        // which holds the agent id or empty.
        requestGroup.getResource().getConnection().overall.getAppliedZones().forEach(zone -> {
            zoneInitialize.connection.overall.put(
                    new NgxZone(skipThrottlingVar, zone)
            );
        });

        requestGroup.getResource().getConnection().perAgent.getAppliedZones().forEach(zone -> {
            zoneInitialize.connection.perAgent.put(
                    new NgxZone(skipThrottlingPerAgentVariable, zone)
            );
        });
    }

    /**
     * Mirrors the connection part of createBandwidthMaps for request-rate zones, with the same
     * others-map exclusions, forward-map lookups and skip-variable keys. It builds no per-group
     * rate map.
     */
    private void createRequestRateMaps(
            final RequestGroup requestGroup,
            final NgxConfMaps maps,
            final NgxVariable agentVariable,
            final NgxVariable agentIdToGroupIdOutputVariable,

            final NgxString skipThrottlingId,
            final NgxVariable skipThrottlingVar,
            final NgxVariable skipThrottlingPerAgentVariable,

            final NgxZoneInitialize zoneInitialize
    ) {
        // For request rate
        requestGroup.getResource().getRequestRate().customPerAgent.as(map -> {
            if (map.isEmpty()) return;
            map.forEach((agentGroup, request) -> {
                if (agentGroup.isOthers()) {
                    final NginxMap initialOthersMap = new NginxMap(
                            "Others : RequestRate CustomPerAgent : " + requestGroup.getPath(),
                            agentIdToGroupIdOutputVariable,
                            NgxVariable.others_req_customPerAgent(requestGroup),
                            agentVariable
                    );
                    initialOthersMap.put(skipThrottlingId, NgxString.empty);
                    map.keySet().stream()
                            .filter(AgentGroup::isNotOthers)
                            .forEach(nonOtherGroup -> {
                                initialOthersMap.put(nonOtherGroup.getIdNgxStr(), NgxString.empty);
                            });
                    final NginxMap othersMap = maps.getSimilarMap(initialOthersMap);
                    maps.requestRate.othersAgent.put(requestGroup, othersMap);

                    request.getAppliedZones().forEach(zone -> {
                        zoneInitialize.requestRate.others_customPerAgent.put(
                                new NgxZone(othersMap.getOutputVariable(), zone)
                        );
                    });
                } else {
                    request.getAppliedZones().forEach(zone -> {
                        zoneInitialize.requestRate.customPerAgent.put(
                                new NgxZone(maps.agent.forwardEachAgent.get(agentGroup).getOutputVariable(), zone)
                        );
                    });
                }
            });
        });

        requestGroup.getResource().getRequestRate().customOverall.as(map -> {
            if (map.isEmpty()) return;
            map.forEach((agentGroup, request) -> {
                if (agentGroup.isOthers()) {
                    final NginxMap initialOthersMap = new NginxMap(
                            "Others : RequestRate Custom Overall : " + requestGroup.getPath(),
                            agentIdToGroupIdOutputVariable,
                            NgxVariable.others_req_customOverall(requestGroup),
                            NgxString.overall
                    );
                    initialOthersMap.put(skipThrottlingId, NgxString.empty);
                    map.keySet().stream()
                            .filter(AgentGroup::isNotOthers)
                            .forEach(nonOtherGroup -> {
                                initialOthersMap.put(nonOtherGroup.getIdNgxStr(), NgxString.empty);
                            });
                    final NginxMap othersMap = maps.getSimilarMap(initialOthersMap);
                    maps.requestRate.othersOverall.put(requestGroup, othersMap);

                    request.getAppliedZones().forEach(zone -> {
                        zoneInitialize.requestRate.others_customOverall.put(
                                new NgxZone(othersMap.getOutputVariable(), zone)
                        );
                    });
                } else {
                    request.getAppliedZones().forEach(zone -> {
                        zoneInitialize.requestRate.customOverall.put(
                                new NgxZone(maps.agent.forward.get(agentGroup).getOutputVariable(), zone)
                        );
                    });
                }
            });
        });

        requestGroup.getResource().getRequestRate().overall.getAppliedZones().forEach(zone -> {
            zoneInitialize.requestRate.overall.put(
                    new NgxZone(skipThrottlingVar, zone)
            );
        });

        requestGroup.getResource().getRequestRate().perAgent.getAppliedZones().forEach(zone -> {
            zoneInitialize.requestRate.perAgent.put(
                    new NgxZone(skipThrottlingPerAgentVariable, zone)
            );
        });
    }

    /**
     * Finds regions that begin at the header start marker or at a location start marker followed
     * by a request group name. Each region ends at the matching end marker, and a location region
     * needs the same group name on both markers. The header region is replaced by the header text
     * unindented; each location region is replaced by its lines shifted to the start line's
     * indentation. Conf files that do not exist are skipped.
     */
    private void overrideConf(
            final NgxMarkers markers,
            final StringBuilderX header,
            final Map<RequestGroup, MultiLineString> locationString
    ) throws IOException {
        for (final FileX file : confFiles) {
            if (file.exists()) {
                event.confModify.OVERRIDING_WEBSERVER_CONF(file);
                file.replaceLinesWithin(
                        line -> line.trim().equals(markers.getHeader().getStartString()) ||
                                locationString.keySet().stream().anyMatch(
                                        r -> line.trim().equals(markers.getLocation().getStartString() + r.getName())
                                ),
                        (start, line) -> {
                            if (start.trim().equals(markers.getHeader().getStartString())) {
                                return line.trim().equals(markers.getHeader().getEndString());
                            }
                            return locationString.keySet().stream().anyMatch(
                                    r -> line.trim().equals(markers.getLocation().getEndString() + r.getName()) &&
                                            start.trim().equals(markers.getLocation().getStartString() + r.getName())
                            );
                        },
                        (start, end) -> {
                            final String cStart = start.replaceAll("\t", "    ");
                            // Leading indentation is counted after tabs become four spaces.
                            // Example: a start line beginning with a tab and two spaces gives
                            // cStart six leading spaces, so intend is 6.
                            final int intend = cStart.length() - cStart.replaceFirst("^ *", "").length();
                            if (start.trim().equals(markers.getHeader().getStartString())) {
                                return header.toString();
                            }
                            return locationString.keySet().stream()
                                    .filter(r -> start.trim().equals(markers.getLocation().getStartString() + r.getName()))
                                    .findFirst().map(r -> locationString.get(r).intend(intend).toString())
                                    .orElseThrow(IllegalArgumentException::new);
                        });
            }
        }
    }

    /**
     * Any exception from the rewrite is logged and answered by restoring every backed-up file. A
     * restore failure is only logged, so the caller sees false in both cases.
     */
    private boolean modifyConf(
            final StringBuilderX header,
            final Map<RequestGroup, MultiLineString> locationString
    ) {
        try {
            overrideConf(
                    markers,
                    header,
                    locationString
            );
            return true;
        } catch (final Exception ex) {
            event.confModify.FAILED_OVERRIDING_WEBSERVER_CONF(ex);
            try {
                restoreConf();
            } catch (final Exception e) {
                event.confModify.EXCEPTION_IN_RESTORING_WEBSERVER_CONF(e);
            }
            return false;
        }
    }

    public void backupConf() throws IOException {
        for (final FileX file : confFiles) {
            if (file.exists()) {
                final FolderX level2Folder = backupFolder.cd(file.getParentFile().getParentFile().getName());
                if (!level2Folder.exists()) {
                    level2Folder.mkdir();
                }
                final FolderX level1Folder = level2Folder.cd(file.getParentFile().getName());
                if (!level1Folder.exists()) {
                    level1Folder.mkdir();
                }
                final FileX backupFile = level1Folder.file(file.getName());
                event.initialization.backup.BACKING_UP(file, backupFile);
                try {
                    if (backupFile.exists()) {
                        backupFile.delete();
                    }
                    file.pasteTo(backupFile);
                    confBackup.put(file, backupFile);
                } catch (final Exception ex) {
                    event.initialization.backup.FAILED(file, backupFile);
                    throw ex;
                }
            }
        }
    }

    /**
     * Copies each recorded backup over its original in backup order, stopping at the first
     * failure, which is logged and rethrown. confBackup is not cleared, so calling this again
     * restores the same copies.
     */
    public void restoreConf() throws IOException {
        for (final Map.Entry<FileX, FileX> entry : confBackup.entrySet()) {
            event.confModify.RESTORING_WEBSERVER_CONF(entry.getValue(), entry.getKey());
            try {
                entry.getValue().pasteTo(entry.getKey());
            } catch (final Exception ex) {
                event.confModify.FAILED_RESTORING_WEBSERVER_CONF(entry.getValue(), entry.getKey());
                throw ex;
            }
        }
    }

}
