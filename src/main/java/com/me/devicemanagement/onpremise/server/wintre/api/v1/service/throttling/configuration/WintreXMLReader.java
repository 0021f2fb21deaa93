/*
 * Turns parsed XML throttling models into one WintreConfiguration. The main conf supplies
 * constants, markers, variables, agent groups and major profiles; each throttling file then adds
 * its own variables, a tree of minor and request groups under existing major groups, and minor
 * profiles. All steps write into the same configuration object and draw group ids from one shared
 * counter. Order matters: variables before agent groups (load_from is checked against them), agent
 * groups before any profile (profiles look them up by name), and a module's groups before its
 * minor profiles (profiles resolve groups with getChild).
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration;

import com.me.devicemanagement.framework.utility.collections.Pair;
import com.me.devicemanagement.framework.utility.collections.StrictSet;
import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.framework.utility.datatype.ContainsComparisonOperations;
import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.auto.AutoIncrement;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.function.QuadFunction;
import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.framework.utility.xml.XMLMapper;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.AgentGroupTag;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.BandwidthInXml;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.Connection;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.RequestPerMinute;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.VariableNumber;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.VariableXML;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.WintreConfXML;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.throttling.WintreModuleXML;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.variable.WintreVariableXML;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.constants.WintreConstants;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MajorGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MinorGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.RequestGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ConnectionState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsChild;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.RequestRateState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.UBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ZonedUBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.markers.NgxMarkers;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.BandwidthWithState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResourceLocked;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.RequestRate;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Zone;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Stateless apart from the event logger, so each readConfiguration call builds a fresh reader and
 * a fresh configuration.
 */
public class WintreXMLReader {
	
	/**
	 * Used both to log progress and to build the exceptions thrown on bad config; calls such as
	 * LOAD_FROM_VARIABLE_NOT_AVAILABLE return an exception that the caller throws.
	 */
	private final EventLogger event;

	public WintreXMLReader(EventLogger event) {
		this.event = event;
	}

	/**
	 * Public entry point: logs the start, then delegates to the instance method using the event's
	 * logger for XML mapping; any parse or config failure reaches the caller unchanged.
	 */
	public static WintreConfiguration readConfiguration(
			EventLogger event, WintreConfXML confXML) throws ParserConfigurationException,
	    IOException, SAXException, InvalidWintreConfigException {
		event.initialization.GOING_TO_CONVERT_XML_TO_JAVA_CONF();
		WintreXMLReader reader = new WintreXMLReader(event);
		return reader.readConfiguration(event.getLogger(), confXML);
	}

	/**
	 * Runs the whole read in a fixed order; a failure in any step stops the read, so a
	 * configuration is returned only when every file has been read.
	 */
	private WintreConfiguration readConfiguration(LoggerX logger, WintreConfXML confXML) throws ParserConfigurationException,
	    IOException, SAXException, InvalidWintreConfigException {
		WintreConstants constants = new WintreConstants(
				confXML.file,
				confXML.constants._switch.bandwidth_limiting,
				confXML.constants._switch.request_rate_limiting,
				confXML.constants.usable_bandwidth_percentage,
				confXML.constants.locations.server_location_system_property,
				confXML.constants.locations.backup_folder_path,
				confXML.constants.logger,
				confXML.constants.bandwidth_limiting_type,
				event
				);
		NgxMarkers markers = new NgxMarkers(
				confXML.markers.header.start,
				confXML.markers.header.end,
				confXML.markers.location.start,
				confXML.markers.location.end,
				event
				);
		
		WintreConfiguration configuration = new WintreConfiguration(
				constants,
				markers,
				confXML.webserver_files.paths,
				confXML.throttling_files.paths,
				confXML.profile_bargainer,
				readSkipThrottlingCondition(confXML.skip_throttling),
				event
				);
		// One counter starting at 1, passed to every call that creates a major, minor or request
		// group, so those ids come from a single sequence across the main conf and all module
		// files.
		AutoIncrement groupIds = AutoIncrement.from(1);
		// Inline variables and linked variable files must be registered before agent groups,
		// because readAgentGroups rejects a load_from naming an unknown variable.
		readVariables(configuration, confXML.variable, confXML.variable_link);
		readAgentGroups(configuration, confXML);
		// Major groups are created here, so they exist before module files refer to them in
		// readGroupsFromModuleXML.
		readMajorProfiles(configuration, confXML, groupIds);
		// Module files are read one at a time in the listed order, and each file finishes before
		// the next starts.
		for(FileX file : confXML.throttling_files.paths) {
			event.initialization.minorXml.READING(file);
			try {
				WintreModuleXML moduleXML = XMLMapper.map(logger, file, new WintreModuleXML());
				// A null link is passed, so module files can only declare inline variables and
				// cannot pull in further variable files.
				readVariables(configuration, moduleXML.variable, null);
				// Group tree first, because readMinorProfiles resolves each XML group name through
				// getChild on groups built here.
				readGroupsFromModuleXML(configuration, moduleXML, groupIds);
				for(WintreModuleXML.MinorProfiles.Profile profileXML : moduleXML.minor_profile.profiles) {
					// Each minor profile gets its own zones provider, whereas major profiles get a
					// new one per major group.
					readMinorProfiles(configuration, profileXML, new WintreZonesProvider());
				}
			} catch (Exception ex) {
				// Logs which file failed, then rethrows the same exception; the catch declares
				// Exception, but Java's precise rethrow keeps the method's declared throws clause
				// valid.
				event.initialization.minorXml.FAILED_READING(file);
				throw ex;
			}
		}
		return configuration;
  }
	
	/**
	 * No skip_throttling element gives an empty Optional; otherwise the condition is paired with
	 * the set built from its equals values.
	 */
	private Optional<Pair<String, Set<String>>> readSkipThrottlingCondition(WintreConfXML.SkipThrottling skipThrottlingXML) {
		if(skipThrottlingXML == null) {
			return Optional.empty();
		} else {
			return Optional.of(
					new Pair<String, Set<String>>(
							skipThrottlingXML.condition,
							StrictSet.asSet(skipThrottlingXML.equals)
							)
					);
		}
	}

	/**
	 * Builds one WintreProfile per major profile, each mapping its major groups to resources. The
	 * availability flags passed to WintreResource are all true, so every bandwidth, request-rate
	 * and connection limit of a major group is read without null checks. After the first profile,
	 * each new profile must cover exactly the same groups as the one before it.
	 */
	private void readMajorProfiles(WintreConfiguration configuration,WintreConfXML confXML, AutoIncrement groupIds) throws InvalidWintreConfigException {
		// Name of the last profile added, compared against the next one; it is still null while
		// the first profile is processed, but the comparison runs only once the profile count
		// exceeds one.
		String anyProfile = null;
		for(WintreConfXML.ResourceSharing.MajorProfile majorProfileXml : confXML.resource_sharing.major_profiles) {
			event.initialization.profile.major.CREATING(majorProfileXml.name);
			try {
				StrictMap<Group<?>, WintreResource> resourceMap = new StrictMap<>();
				for(WintreConfXML.ResourceSharing.MajorProfile.MajorGroup majorGroupXml : majorProfileXml.major_groups) {
					// A new zones provider per major group, shared by every zone lambda built for
					// that group below.
					WintreZonesProvider zonesProvider = new WintreZonesProvider();
					// Reuses a major group of the same name created by an earlier profile, so
					// equal names give equal map keys and the group-set check below works.
					MajorGroup majorGroup = configuration.newOrExistingMajorGroup(majorGroupXml.name, groupIds);
					StrictMap<AgentGroup, Variable<BandwidthWithState>> bandwidthForCustomAgentGroups = convertToMapForForBWAgentGroup(configuration, majorGroupXml.bandwidth.groups);
					AgentGroupPair<RequestRate, RequestRateState> requestRateForAgentGroups = convertToMapForAgentGroupPair(
							configuration,
							majorGroup,
							majorGroupXml.request_per_minute.groups,
							RequestRateState::getState,
							RequestRate::parseForXML,
							zonesProvider::newRequestRateZone,
							WintreZonesProvider.TYPE.OVERALL_REQUEST_RATE,
							WintreZonesProvider.TYPE.REQUEST_RATE_PER_AGENT
							);
					AgentGroupPair<Positive<Integer>, ConnectionState> connectionForAgentGroups = convertToMapForAgentGroupPair(
							configuration,
							majorGroup,
							majorGroupXml.connection.groups,
							ConnectionState::getState,
							DontLimitable::getValue,
							zonesProvider::newConnectionZone,
							WintreZonesProvider.TYPE.OVERALL_CONNECTION,
							WintreZonesProvider.TYPE.CONNECTION_PER_AGENT
							);
					WintreResource resource = new WintreResource(
							true,
							true,
							BandwidthWithState.convert(majorGroupXml.bandwidth.percentage.toVariable(configuration::getVariableSupplier)),
							bandwidthForCustomAgentGroups,
							true,
							ZonedUBL.convert(
									majorGroupXml.request_per_minute.max.toVariable(configuration::getVariableSupplier),
									RequestRateState::getState,
									v -> zonesProvider.newRequestRateZone(majorGroup, null, WintreZonesProvider.TYPE.OVERALL_REQUEST_RATE, RequestRate.parseForXML(v)),
									RequestRate::parseForXML
									),
							true,
							ZonedUBL.convert(
									majorGroupXml.request_per_minute.max_per_agent.toVariable(configuration::getVariableSupplier),
									RequestRateState::getState,
									v -> zonesProvider.newRequestRateZone(majorGroup, null, WintreZonesProvider.TYPE.REQUEST_RATE_PER_AGENT, RequestRate.parseForXML(v)),
									RequestRate::parseForXML
									),
							requestRateForAgentGroups.overall,
							requestRateForAgentGroups.perAgent,
							true,
							ZonedUBL.convert(
									majorGroupXml.connection.max.toVariable(configuration::getVariableSupplier),
									ConnectionState::getState,
									v -> zonesProvider.newConnectionZone(majorGroup, null, WintreZonesProvider.TYPE.OVERALL_CONNECTION, v.getValue()),
									DontLimitable::getValue
									),
							true,
							ZonedUBL.convert(
									majorGroupXml.connection.max_per_agent.toVariable(configuration::getVariableSupplier),
									ConnectionState::getState,
									v -> zonesProvider.newConnectionZone(majorGroup, null, WintreZonesProvider.TYPE.CONNECTION_PER_AGENT, v.getValue()),
									DontLimitable::getValue
									),
							connectionForAgentGroups.overall,
							connectionForAgentGroups.perAgent,
							event
							);
					// A major group marked not modifiable gets its resource wrapped in
					// WintreResourceLocked before it is stored.
					if(majorGroupXml.modifiable == false) {
						resource = new WintreResourceLocked(resource);
					}
					resourceMap.put(majorGroup, resource);
				}
				configuration.addMajorProfile(
						new WintreProfile(
								majorProfileXml.name, 
								null,
								resourceMap,
								majorProfileXml._default
								)
						);
				//Major profiles should be same when multiple profiles exists
				if(configuration.getProfileCount() > 1) {
					// Example: the earlier profile has groups {X, Y} and the new one has {X};
					// sizes 1 < 2, so the new profile is reported as missing configuration. When
					// sizes are equal but the groups differ, or the new profile is larger, the
					// earlier profile is blamed.
					Set<Group<?>> oldGroups = configuration.getMajorProfile(anyProfile).getResourceMap().keySet();;
					Set<Group<?>> newGroups = resourceMap.keySet();
					if(oldGroups.equals(newGroups) == false) {
						String missing = newGroups.size()<oldGroups.size() ? majorProfileXml.name : anyProfile;
						throw event.initialization.profile.major.CONFIGURATION_FOR_SOME_GROUP_MISSING(missing);
					}
				}
				// Updated only after the check passes, so the next profile is compared with this
				// one.
				anyProfile = majorProfileXml.name;
				event.initialization.profile.major.CREATED(majorProfileXml.name);
			} catch (Exception ex) {
				// The failure event carries no name, so the specific cause comes from the
				// exception that is rethrown.
				event.initialization.profile.major.CREATION_FAILED();
				throw ex;
			}
		}
	}
	
	/**
	 * Maps each agent group tag, resolved by name through the configuration, to its bandwidth
	 * percentage variable. A null tag array yields an empty map rather than null, so callers can
	 * pass the result straight to WintreResource.
	 */
	private StrictMap<AgentGroup, Variable<BandwidthWithState>> convertToMapForForBWAgentGroup(WintreConfiguration configuration, BandwidthInXml.AgentGroupTag[] agentGroupsXml) {
		StrictMap<AgentGroup, Variable<BandwidthWithState>> bandwidthForCustomAgentGroups = new StrictMap<>();
		if(agentGroupsXml == null) {
			return bandwidthForCustomAgentGroups;
		}
		for(BandwidthInXml.AgentGroupTag group : agentGroupsXml) {
			event.initialization.profile.CONVERTING_TO_MAP_FOR_BW_AGENT_GROUP(group);
			bandwidthForCustomAgentGroups.put(
					configuration.getAgentGroup(group.name),
					BandwidthWithState.convert(group.percentage.toVariable(configuration::getVariableSupplier))
					);
		}
		return bandwidthForCustomAgentGroups;
	}
	
	/**
	 * Holds two maps built from the same agent group tags: one for the overall limit and one for
	 * the per-agent limit.
	 */
	class AgentGroupPair<VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL> {
		Map<AgentGroup, Variable<ZonedUBL<VALUE_TYPE, STATE_TYPE>>> overall, perAgent;
	}
	
	/**
	 * Calls convertToMapForAgentGroup twice over the same tags: once reading max with the overall
	 * zone type, once reading max_per_agent with the per-agent zone type. Example: a tag with max
	 * set and no max_per_agent gives that agent group a value in overall and a null entry in
	 * perAgent.
	 */
	private <VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL > AgentGroupPair<VALUE_TYPE, STATE_TYPE> convertToMapForAgentGroupPair(
			WintreConfiguration configuration,
			Group<?> group,
			AgentGroupTag[] agentGroups,
			Function<DontLimitable<Positive<Integer>>, STATE_TYPE> getState,
			Function<DontLimitable<Positive<Integer>>, VALUE_TYPE> parseForXML,
			QuadFunction<Group<?>, AgentGroup, WintreZonesProvider.TYPE, VALUE_TYPE, Zone<VALUE_TYPE>> newZone,
			WintreZonesProvider.TYPE overallZone,
			WintreZonesProvider.TYPE perAgentZone
			) {
		event.initialization.profile.CONVERTING_TO_MAP_FOR_AGENT_GROUP_PAIR(group, overallZone, perAgentZone);
		AgentGroupPair<VALUE_TYPE, STATE_TYPE> agentGroupPair = new AgentGroupPair<>();
		agentGroupPair.overall = convertToMapForAgentGroup(
				configuration,
				group,
				agentGroups, g -> g.max,
				getState,
				parseForXML,
				newZone,
				overallZone
				);
		agentGroupPair.perAgent = convertToMapForAgentGroup(
				configuration,
				group,
				agentGroups, g -> g.max_per_agent,
				getState,
				parseForXML,
				newZone,
				perAgentZone
				);
		return agentGroupPair;
	}
	
	/**
	 * For each tag, resolves the agent group and converts the value chosen by the max extractor
	 * into a zoned variable. The zone lambda captures the owning group, the agent group and the
	 * zone type, so the zones it creates are tied to that combination. A null tag array yields an
	 * empty map.
	 */
	private <VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL > Map<AgentGroup, Variable<ZonedUBL<VALUE_TYPE, STATE_TYPE>>> convertToMapForAgentGroup(
			WintreConfiguration configuration,
			Group<?> group,
			AgentGroupTag[] agentGroups,
			Function<AgentGroupTag, VariableNumber> max,
			Function<DontLimitable<Positive<Integer>>, STATE_TYPE> getState,
			Function<DontLimitable<Positive<Integer>>, VALUE_TYPE> parseForXML,
			QuadFunction<Group<?>, AgentGroup, WintreZonesProvider.TYPE, VALUE_TYPE, Zone<VALUE_TYPE>> newZone,
			WintreZonesProvider.TYPE zoneType
			) {
		Map<AgentGroup, Variable<ZonedUBL<VALUE_TYPE, STATE_TYPE>>> mapForAgentGroups = new StrictMap<>();
		if(agentGroups == null) {
			return mapForAgentGroups;
		}
		for(AgentGroupTag groupXml : agentGroups) {
			AgentGroup agentGroup = configuration.getAgentGroup(groupXml.name);
			VariableNumber groupMax = max.apply(groupXml);
			// A tag lacking the chosen value still gets an entry, with a null value, instead of
			// being left out of the map.
			if(groupMax != null) {
				mapForAgentGroups.put(
						agentGroup,
						ZonedUBL.convert(
								groupMax.toVariable(configuration::getVariableSupplier),
								getState,
								v -> newZone.apply(group, agentGroup, zoneType, parseForXML.apply(v)),
								parseForXML
								)
						);
			} else {
				mapForAgentGroups.put(agentGroup, null);
			}
		}
		return mapForAgentGroups;
	}

	/**
	 * Creates agent groups in XML order with ids counting from 1, kept separate from the group id
	 * counter. A group either loads from a named variable, which must already exist, or uses
	 * static ids; with neither, it gets an empty id set.
	 */
	private void readAgentGroups(WintreConfiguration configuration, WintreConfXML confXML) throws InvalidWintreConfigException {
		if(confXML.agent_groups != null) {
			event.initialization.agentGroup.START_READING();
			AutoIncrement i = AutoIncrement.from(1);
			for(WintreConfXML.AgentGroup.Group groupXml : confXML.agent_groups.groups) {
				ThrowableSupplier<Object, InvalidWintreConfigException> loadFrom = null;
				if(groupXml.load_from != null) {
					event.initialization.agentGroup.LOADING_AGENT_GROUP_FROM_VARIABLE(groupXml.load_from);
					if(configuration.hasVariable(groupXml.load_from) == false) {
						throw event.initialization.agentGroup.LOAD_FROM_VARIABLE_NOT_AVAILABLE(groupXml.load_from);
					}
					// Stores the variable's supplier, not its current value, so the ids are read
					// whenever AgentGroup uses the supplier.
					loadFrom = configuration.getVariableSupplier(groupXml.load_from);
				} else {
					event.initialization.agentGroup.LOADING_AGENT_GROUP_FROM_STATIC_IDS();
				}
				AgentGroup agentGroup = new AgentGroup(
						groupXml.name,
						i.next(),
						loadFrom,
						groupXml.ids != null ? StrictSet.asSet(groupXml.ids) : new StrictSet<>(),
						event
						);
				configuration.addAgentGroup(agentGroup);
			}
		}
	}
	
	/**
	 * Recursive step for one minor group: stores its resource, then descends into child minor
	 * groups and request groups, resolving each by name on the current group. All levels write
	 * into the same resourceMap, so a minor profile holds one flat map covering its whole subtree.
	 */
	private void readMinorProfiles(
			WintreConfiguration configuration, 
			StrictMap<Group<?>, WintreResource> resourceMap, 
			WintreModuleXML.MinorProfiles.Profile.MinorGroup minorGroupXML,
			MinorGroup<?, ?> minorGroup,
			WintreZonesProvider zonesProvider
			) {
		readGroupProfile(
				configuration,
				resourceMap, 
				minorGroupXML.bandwidth,
				minorGroupXML.request_per_minute,
				minorGroupXML.connection, 
				minorGroup,
				zonesProvider
				);
		if(minorGroupXML.minor_groups != null) {
			for(WintreModuleXML.MinorProfiles.Profile.MinorGroup minor_group : minorGroupXML.minor_groups) {
				// The cast requires that the named child is a minor group; a name that resolves to
				// another kind of child raises ClassCastException.
				MinorGroup<?, ?> nextMinorGroup = (MinorGroup<?, ?>) minorGroup.getChild(minor_group.name);
				readMinorProfiles(configuration, resourceMap, minor_group, nextMinorGroup, zonesProvider);
			}
		}
		if(minorGroupXML.request_groups != null) {
			for(WintreModuleXML.MinorProfiles.Profile.MinorGroup.RequestGroup request_group : minorGroupXML.request_groups) {
				RequestGroup nextRequestGroup = (RequestGroup) minorGroup.getChild(request_group.name);
				readRequestGroupProfile(configuration, resourceMap, request_group, nextRequestGroup, zonesProvider);
			}
		}
	}
	
	/**
	 * Request groups are leaves, so only their own resource is read.
	 */
	private void readRequestGroupProfile(
			WintreConfiguration configuration, 
			StrictMap<Group<?>, WintreResource> resourceMap, 
			WintreModuleXML.MinorProfiles.Profile.MinorGroup.RequestGroup requestGroupXML, 
			RequestGroup requestGroup,
			WintreZonesProvider zonesProvider
			) {
		readGroupProfile(
				configuration,
				resourceMap, 
				requestGroupXML.bandwidth,
				requestGroupXML.request_per_minute,
				requestGroupXML.connection,
				requestGroup,
				zonesProvider
				);
	}
	
	/**
	 * Builds and stores the resource for one group. If none of the bandwidth, request_per_minute
	 * and connection elements is present, the group gets an unallocated resource. Otherwise each
	 * limit is flagged available only when its element, and for rates and connections its max or
	 * max_per_agent, is present. Example: only request_per_minute with max set gives bandwidth
	 * false, overall request rate true, request rate per agent false and both connection flags
	 * false.
	 */
	private void readGroupProfile(
			WintreConfiguration configuration, 
			StrictMap<Group<?>, WintreResource> resourceMap, 
			BandwidthInXml bandwidthXml,
			RequestPerMinute requestPerMinuteXml,
			Connection connectionXml,
			Group<?> group,
			WintreZonesProvider zonesProvider
			) {
		WintreResource resource;
		boolean isBandwidthThrottlingExists = bandwidthXml != null;
		boolean isReqRateThrottlingExists = requestPerMinuteXml != null;
		boolean isConnectionThrottlingExists = connectionXml != null;
		if(isBandwidthThrottlingExists == false && isReqRateThrottlingExists == false && isConnectionThrottlingExists == false) {
			resource = WintreResource.new_unallocatedResource(event);
		} else {
			boolean isOverallRequestRateAvailable = isReqRateThrottlingExists && requestPerMinuteXml.max != null;
			boolean isRequestRatePreAgentAvailable = isReqRateThrottlingExists && requestPerMinuteXml.max_per_agent != null;
			boolean isOverallConnectionAvailable = isConnectionThrottlingExists && connectionXml.max != null;
			boolean isConnectionPerAgentAvailable = isConnectionThrottlingExists && connectionXml.max_per_agent != null;
			// Agent group maps default to empty maps when their element is absent, so
			// WintreResource never receives null maps from this method.
			StrictMap<AgentGroup, Variable<BandwidthWithState>> bandwidthForCustomAgentGroups = bandwidthXml == null ? new StrictMap<>() : convertToMapForForBWAgentGroup(configuration, bandwidthXml.groups);
			AgentGroupPair<RequestRate, RequestRateState> requestRateForAgentGroups = requestPerMinuteXml == null ? null : convertToMapForAgentGroupPair(
					configuration,
					group,
					requestPerMinuteXml.groups,
					RequestRateState::getState,
					RequestRate::parseForXML,
					zonesProvider::newRequestRateZone,
					WintreZonesProvider.TYPE.OVERALL_REQUEST_RATE,
					WintreZonesProvider.TYPE.REQUEST_RATE_PER_AGENT
					);
			AgentGroupPair<Positive<Integer>, ConnectionState> connectionForAgentGroups = connectionXml == null ? null : convertToMapForAgentGroupPair(
					configuration,
					group,
					connectionXml.groups,
					ConnectionState::getState,
					DontLimitable::getValue,
					zonesProvider::newConnectionZone,
					WintreZonesProvider.TYPE.OVERALL_CONNECTION,
					WintreZonesProvider.TYPE.CONNECTION_PER_AGENT
					);
			Map<AgentGroup, Variable<ZonedUBL<RequestRate, RequestRateState>>> overallRequestRateForAgentGroups = requestRateForAgentGroups == null ? new StrictMap<>() : requestRateForAgentGroups.overall;
			Map<AgentGroup, Variable<ZonedUBL<RequestRate, RequestRateState>>> requestRatePerAgentForAgentGroups = requestRateForAgentGroups == null ? new StrictMap<>() : requestRateForAgentGroups.perAgent;
			Map<AgentGroup, Variable<ZonedUBL<Positive<Integer>, ConnectionState>>> overallConnectionForAgentGroups = connectionForAgentGroups == null ? new StrictMap<>() : connectionForAgentGroups.overall;;
			Map<AgentGroup, Variable<ZonedUBL<Positive<Integer>, ConnectionState>>> connectionPerAgentForAgentGroups = connectionForAgentGroups == null ? new StrictMap<>() : connectionForAgentGroups.perAgent;
			// Unlike major groups, each value passed here is null when its flag is false; the
			// first argument stays true.
			resource = new WintreResource(
					true,
					isBandwidthThrottlingExists,
					isBandwidthThrottlingExists == false ? null : BandwidthWithState.convert(bandwidthXml.percentage.toVariable(configuration::getVariableSupplier)),
					bandwidthForCustomAgentGroups,
					isOverallRequestRateAvailable,
					isOverallRequestRateAvailable ? ZonedUBL.convert(
							requestPerMinuteXml.max.toVariable(configuration::getVariableSupplier),
							RequestRateState::getState,
							v -> zonesProvider.newRequestRateZone(group, null, WintreZonesProvider.TYPE.OVERALL_REQUEST_RATE, RequestRate.parseForXML(v)),
							RequestRate::parseForXML
							) : null,
					isRequestRatePreAgentAvailable,
					isRequestRatePreAgentAvailable ? ZonedUBL.convert(
							requestPerMinuteXml.max_per_agent.toVariable(configuration::getVariableSupplier),
							RequestRateState::getState,
							v -> zonesProvider.newRequestRateZone(group, null, WintreZonesProvider.TYPE.REQUEST_RATE_PER_AGENT, RequestRate.parseForXML(v)),
							RequestRate::parseForXML
							) : null,
					overallRequestRateForAgentGroups,
					requestRatePerAgentForAgentGroups,
					isOverallConnectionAvailable,
					isOverallConnectionAvailable ? ZonedUBL.convert(
							connectionXml.max.toVariable(configuration::getVariableSupplier),
							ConnectionState::getState,
							v -> zonesProvider.newConnectionZone(group, null, WintreZonesProvider.TYPE.OVERALL_CONNECTION, v.getValue()),
							DontLimitable::getValue
							) : null,
					isConnectionPerAgentAvailable,
					isConnectionPerAgentAvailable ? ZonedUBL.convert(
							connectionXml.max_per_agent.toVariable(configuration::getVariableSupplier),
							ConnectionState::getState,
							v -> zonesProvider.newConnectionZone(group, null, WintreZonesProvider.TYPE.CONNECTION_PER_AGENT, v.getValue()),
							DontLimitable::getValue
							) : null,
					overallConnectionForAgentGroups,
					connectionPerAgentForAgentGroups,
					event
					);
		}
		// Each group writes one entry, into the map shared across the whole profile tree.
		resourceMap.put(group, resource);
	}
	
	/**
	 * Builds one minor profile from the module XML and registers it under its major group. If the
	 * named major group was recorded as erroneous, the profile is skipped: nothing is added and no
	 * CREATED event is logged.
	 */
	private void readMinorProfiles(
			WintreConfiguration configuration, 
			WintreModuleXML.MinorProfiles.Profile profileXML,
			WintreZonesProvider zonesProvider
			) {
		event.initialization.profile.minor.CREATING(profileXML.name);
		try {
			StrictMap<Group<?>, WintreResource> resourceMap = new StrictMap<>();
			if(configuration.isMajorGroupWasError(profileXML.major_group)) {
				return;
			}
			MajorGroup majorGroup = configuration.getMajorGroup(profileXML.major_group);
			// Top-level minor groups are resolved as children of the major group; deeper levels go
			// through the recursive overload.
			for(WintreModuleXML.MinorProfiles.Profile.MinorGroup minorGroupXML : profileXML.minor_groups) {
				MinorGroup<?, ?> minorGroup = majorGroup.getChild(minorGroupXML.name);
				readMinorProfiles(configuration, resourceMap, minorGroupXML, minorGroup, zonesProvider);
			}
			// The major group is passed both as the registration key and as the profile's parent,
			// together with the default flag from the XML.
			configuration.addMinorProfile(
					majorGroup,
					new WintreProfile(
							profileXML.name, 
							majorGroup,
							resourceMap,
							profileXML._default
							)
					);
			event.initialization.profile.minor.CREATED(profileXML.name);
		} catch (Exception ex) {
			event.initialization.profile.minor.CREATION_FAILED(profileXML.name);
			throw ex;
		}
	}
	
	/**
	 * Collects variable definitions from the inline block and then from each linked file in path
	 * order. For each declared class, creates one instance with a no-argument constructor and
	 * registers a supplier per listed method under the method's variable name. Instantiation or
	 * method lookup failures are turned into config exceptions at read time.
	 */
	@SuppressWarnings("unchecked")
	private void readVariables(
			WintreConfiguration configuration, 
			VariableXML variableXML, 
			WintreConfXML.VariableLink variableLinkXML
			) throws InvalidWintreConfigException, ParserConfigurationException, IOException, SAXException {
		event.initialization.variables.START_READING();
		List<VariableXML> xmls = new LinkedList<>();
		if(variableXML != null) {
			event.initialization.variables.VARIABLE_WITHIN_MAIN_CONF_PRESENT();
			xmls.add(variableXML);
		}
		if(variableLinkXML != null) {
			event.initialization.variables.VARIABLE_LINK_FOR_MAIN_CONF_PRESENT(variableLinkXML.paths);
			if(variableLinkXML.paths != null) {
				for(FileX variableFile : variableLinkXML.paths) {
					event.initialization.variables.READING_VARIABLE_LINK_FILE(variableFile);
					WintreVariableXML variableModel = XMLMapper.map(event.getLogger(), variableFile, new WintreVariableXML());
					if(variableModel.variable != null) {
						event.initialization.variables.VARIABLE_WITHIN_VARIABLE_LINK_CONF_PRESENT(variableFile);
						xmls.add(variableModel.variable);
					}
				}
			}
		}
		for(VariableXML xml : xmls) {
			// Only the inline block or a linked file's variable block is ever added, so these
			// checks mainly skip a block with no classes.
			if(xml == null || xml.classes == null) {
				continue;
			}
			for(VariableXML.Clazz clazz : xml.classes) {
				Object obj;
				try {
					event.initialization.variables.READING_CLASS(clazz);
					// One instance per class, shared by the suppliers of all its methods.
					obj = clazz.name.newInstance();
				}  catch (Exception ex) {
					throw event.initialization.variables.UNABLE_TO_INSTANTIATE_CLASS(clazz, ex);
				}
				// A class without methods is still instantiated, so its constructor runs, but it
				// contributes no variables.
				if(clazz.methods == null) {
					event.initialization.variables.NO_METHOD_AVAILABLE(clazz);
					continue;
				}
				for(VariableXML.Clazz.Method method : clazz.methods) {
					Method methodObj;
					try {
						event.initialization.variables.METHOD_AVAILABLE(clazz);
						// getMethod with no parameter types finds only public methods that take no
						// arguments.
						methodObj = clazz.name.getMethod(method.name);
					} catch (Exception ex) {
						throw event.initialization.variables.UNABLE_TO_GET_METHOD(clazz, method, ex);
					}
					event.initialization.variables.VARIABLE_CREATED(clazz, method, method.variable);
					// Nothing is invoked here; the lambda calls the method on the shared instance
					// whenever the supplier is used, and a failure at that point is wrapped as
					// UNABLE_TO_INVOKE_METHOD.
					configuration.addVariable(method.variable, () -> {
						try {
							return methodObj.invoke(obj);
						} catch (Exception ex) {
							throw event.initialization.variables.UNABLE_TO_INVOKE_METHOD(clazz, method, ex);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Every major group a module names must already exist from the main conf's major profiles; an
	 * unknown name throws. The minor group trees below it are then created.
	 */
	private void readGroupsFromModuleXML(
			WintreConfiguration configuration, 
			WintreModuleXML moduleXML,
			AutoIncrement groupIds
			) throws InvalidWintreConfigException {
		for(WintreModuleXML.Groups.MajorGroup majorGroupXML : moduleXML.groups.major_groups) {
			if(configuration.hasMajorGroup(majorGroupXML.name) == false) {
				throw event.initialization.minorXml.MAJOR_GROUP_NOT_FOUND(majorGroupXML.name);
			}
			MajorGroup majorGroup = configuration.getMajorGroup(majorGroupXML.name);
			for(WintreModuleXML.Groups.MajorGroup.MinorGroup minorGroupXML : majorGroupXML.minor_groups) {
				addAllGroups(configuration, majorGroup, minorGroupXML, groupIds);
			}
		}
	}
	
	/**
	 * Creates one minor group under its parent, choosing the newMinorGroup overload by the
	 * parent's runtime type, then creates its children depth-first and finally its requests.
	 * Example: minor A containing minor B and request r creates A, then B and B's subtree, then r,
	 * each taking the next id from groupIds.
	 */
	private <PARENT_TYPE extends ContainsChild<?, ?>> void addAllGroups(
			WintreConfiguration configuration, 
			PARENT_TYPE parent,
			WintreModuleXML.Groups.MajorGroup.MinorGroup minorGroupXML,
			AutoIncrement groupIds
			) throws InvalidWintreConfigException {
		MinorGroup<?, ?> minorGroup;
		if(parent instanceof MinorGroup) {
			minorGroup = configuration.newMinorGroup((MinorGroup<?, ?>)parent, minorGroupXML.name, groupIds);
		} else if (parent instanceof MajorGroup) {
			minorGroup = configuration.newMinorGroup((MajorGroup)parent, minorGroupXML.name, groupIds);
		} else {
			// Only major or minor groups can hold minor groups; any other parent type stops the
			// read.
			throw event.initialization.minorXml.UNEXPECTED_OPERATION();
		}
		if(minorGroupXML.minor_groups != null) {
			for(WintreModuleXML.Groups.MajorGroup.MinorGroup childMinorGroupXML : minorGroupXML.minor_groups) {
				addAllGroups(configuration, minorGroup, childMinorGroupXML, groupIds);
			}
		}
		if(minorGroupXML.requests != null) {
			for(WintreModuleXML.Groups.MajorGroup.MinorGroup.Request request_group : minorGroupXML.requests) {
				// Requests are created after all child minor groups, so they take later ids than
				// that whole subtree.
				configuration.newRequest(minorGroup, request_group.name, groupIds);
			}
		}
	}

}
