/*
 * Holds one read throttling configuration in memory and checks each piece as it is added:
 * variables as lazy suppliers, agent groups whose agent ids must not overlap, a tree of major,
 * minor and request groups, and the major and minor profiles. Group ids are not chosen here; each
 * creating method takes the next value of the AutoIncrement its caller passes in, and only when a
 * group is really created. Every name-keyed map is a LinkedHashMap, so getters return entries in
 * the order they were added.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration;

import com.me.devicemanagement.framework.utility.collections.Pair;
import com.me.devicemanagement.framework.utility.collections.StrictSet;
import com.me.devicemanagement.framework.utility.collections.map.AutoStrictMap;
import com.me.devicemanagement.framework.utility.datatype.auto.AutoIncrement;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreProfileBargainer;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.constants.WintreConstants;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MajorGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MinorGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.RequestGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsChild;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsParent;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.markers.NgxMarkers;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The Java form of the main conf and its module files: constants, markers, variables, agent
 * groups, the group tree and the major and minor profiles. WintreXMLReader fills it.
 */
public class WintreConfiguration {
	private final WintreConstants constants;
	private final NgxMarkers markers;
	private final FileX[] webserverFiles;
	private final Class<? extends WintreProfileBargainer> profileBargainer;
	private final Optional<Pair<String, Set<String>>> skipThrottling;
	private final EventLogger event;

	/**
	 * Suppliers run only when read, so a failing variable raises its InvalidWintreConfigException
	 * at read time, not when added; adding the same name again replaces the earlier supplier.
	 */
	private final Map<String, ThrowableSupplier<Object, InvalidWintreConfigException>> variables = new LinkedHashMap<>();
	/**
	 * Keyed by each group's getName and storing the group itself, so put takes just the group and
	 * getAgentGroup looks it up by name.
	 */
	private final AutoStrictMap<AgentGroup, String, AgentGroup> agentGroups = new AutoStrictMap<>(AgentGroup::getName, i -> i);
	private final Map<String, MajorGroup> majorGroups = new LinkedHashMap<>();
	/**
	 * A flat set of every request group under any minor group, kept beside the tree so newRequest
	 * can check names across all parents in one scan.
	 */
	private final StrictSet<RequestGroup> requestGroups = new StrictSet<>();
	private final Map<String, WintreProfile> majorProfiles = new LinkedHashMap<>();
	/**
	 * Keyed by the MajorGroup object, so lookups rely on MajorGroup's equals and hashCode.
	 */
	private final Map<MajorGroup, Map<String, WintreProfile>> minorProfiles = new LinkedHashMap<>();

	/**
	 * The UI switch of bandwidth limiting, given with every apply.
	 */
	private boolean isBandwidthThrottlingEnabledInUI = false;

	public WintreConfiguration(WintreConstants constants, NgxMarkers markers, FileX[] webserverFiles, FileX[] throttlingFiles,
			Class<? extends WintreProfileBargainer> profileBargainer, Optional<Pair<String, Set<String>>> skipThrottling, EventLogger event) {
		this.constants = constants;
		this.markers = markers;
		this.webserverFiles = webserverFiles;
		this.profileBargainer = profileBargainer;
		this.skipThrottling = skipThrottling;
		this.event = event;
		// The event logger is used already here, so it must not be null.
		event.initialization.WINTRE_CONF_CONSTRUCTOR_CALLED(skipThrottling);
	}

	/**
	 * An unknown name gives a supplier that fails on its first read with "Variable not found".
	 */
	public ThrowableSupplier<Object, InvalidWintreConfigException> getVariableSupplier(String name) {
		if (variables.containsKey(name)) {
			return variables.get(name);
		}
		// Nothing is stored for an unknown name, so hasVariable stays false and a variable added
		// later is not seen through a supplier returned earlier; the error comes only when the
		// caller invokes it.
		return () -> {
			throw event.initialization.agentGroup.LOAD_FROM_VARIABLE_NOT_AVAILABLE(name);
		};
	}

	public void addVariable(String name, ThrowableSupplier<Object, InvalidWintreConfigException> supplier) {
		variables.put(name, supplier);
	}

	public boolean hasVariable(String name) {
		return variables.containsKey(name);
	}

	/**
	 * An agent id may belong to one agent group only.
	 */
	public void addAgentGroup(AgentGroup agentGroup) throws InvalidWintreConfigException {
		// Each existing group is asked whether it already holds an agent of the new one; the check
		// runs before the put, so on rejection the map is unchanged and the message names both
		// groups.
		for (AgentGroup existing : agentGroups.values()) {
			if (existing.isAgentsAlreadyAvailable(agentGroup)) {
				throw event.initialization.agentGroup.AGENT_GROUP_ALREADY_AVAILABLE(agentGroup.getName(), existing.getName());
			}
		}
		agentGroups.put(agentGroup);
	}

	public AgentGroup getAgentGroup(String name) {
		return agentGroups.get(name);
	}

	/**
	 * Every major profile names the same major groups, so only the first profile creates them.
	 */
	public MajorGroup newOrExistingMajorGroup(String name, AutoIncrement ids) {
		// An existing group is returned without taking an id, so ids stay dense: if ids.next()
		// gives 5 then 6, a first profile naming A and B creates A as 5 and B as 6, and a second
		// profile naming them takes none.
		if (majorGroups.containsKey(name)) {
			return majorGroups.get(name);
		}
		event.initialization.majorGroup.CREATING_MAJOR_GROUP(name);
		final MajorGroup majorGroup = new MajorGroup(name, ids.next(), event);
		majorGroups.put(name, majorGroup);
		event.initialization.majorGroup.CREATED_MAJOR_GROUP(name);
		return majorGroup;
	}

	public void addMajorProfile(WintreProfile profile) {
		event.initialization.profile.major.ADDING(profile);
		// A profile with a name already held replaces the earlier one, so getProfileCount counts
		// distinct names.
		majorProfiles.put(profile.getName(), profile);
	}

	public int getProfileCount() {
		return majorProfiles.size();
	}

	public WintreProfile getMajorProfile(String name) {
		return majorProfiles.get(name);
	}

	public Collection<WintreProfile> getMajorProfiles() {
		return majorProfiles.values();
	}

	public boolean hasMajorGroup(String name) {
		return majorGroups.containsKey(name);
	}

	public MajorGroup getMajorGroup(String name) {
		return majorGroups.get(name);
	}

	public Collection<MajorGroup> getMajorGroups() {
		return majorGroups.values();
	}

	/**
	 * The parent is a major group or a minor group.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public MinorGroup<?, ?> newMinorGroup(ContainsChild<?, ?> parent, String name, AutoIncrement ids) throws InvalidWintreConfigException {
		// Logged before the check, so a rejected name still shows a creating event followed by the
		// failure.
		event.initialization.minorGroup.CREATING_MINOR_GROUP(name);
		// Names are unique only among one parent's children; two parents may each have a minor
		// group of the same name, unlike request groups.
		if (parent.hasChild(name)) {
			throw event.initialization.minorGroup.MINOR_GROUP_ALREADY_EXISTS_CREATION_FAILED(name, parent.getName());
		}
		// The new group takes the next id and points to its parent; the raw cast on the next line
		// lets it be added to a parent whose child type is a wildcard.
		final MinorGroup<ContainsChild<?, ?>, ContainsParent<?, ?>> minorGroup = new MinorGroup<>(name, ids.next(), parent, event);
		((ContainsChild) parent).addChild(minorGroup);
		event.initialization.minorGroup.CREATED_MINOR_GROUP(name);
		return minorGroup;
	}

	/**
	 * Request group names are unique across all module files, because the nginx location markers
	 * carry the name only.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public RequestGroup newRequest(MinorGroup<?, ?> parent, String name, AutoIncrement ids) throws InvalidWintreConfigException {
		// The scan spans every parent; a clash throws the minor-group exists event naming the
		// parent of the request group already held.
		for (RequestGroup requestGroup : requestGroups) {
			if (requestGroup.getName().equals(name)) {
				throw event.initialization.minorGroup.MINOR_GROUP_ALREADY_EXISTS_CREATION_FAILED(name, requestGroup.getParent().getName());
			}
		}
		final RequestGroup requestGroup = new RequestGroup(name, ids.next(), (MinorGroup) parent, markers.getLocation(), event);
		((MinorGroup) parent).addChild(requestGroup);
		// Added to the flat set after the tree, so both hold the same group.
		requestGroups.add(requestGroup);
		return requestGroup;
	}

	/**
	 * No reading step marks a major group as failed (a failed major profile stops the whole read),
	 * so this is always false.
	 */
	public boolean isMajorGroupWasError(String majorGroupName) {
		return false;
	}

	public void addMinorProfile(MajorGroup majorGroup, WintreProfile profile) {
		// computeIfAbsent creates the inner map on a major group's first profile; a repeated
		// profile name replaces the earlier one.
		minorProfiles.computeIfAbsent(majorGroup, g -> new LinkedHashMap<>()).put(profile.getName(), profile);
	}

	/**
	 * Empty when no module file has a profile for the major group.
	 */
	public Collection<WintreProfile> getMinorProfiles(MajorGroup majorGroup) {
		// For an absent group, emptyMap gives an empty view that cannot be changed; otherwise the
		// view is live.
		return minorProfiles.getOrDefault(majorGroup, Collections.emptyMap()).values();
	}

	public WintreConstants getConstants() {
		return constants;
	}

	public NgxMarkers getMarkers() {
		return markers;
	}

	public FileX[] getWebserverFiles() {
		return webserverFiles;
	}

	public Class<? extends WintreProfileBargainer> getProfileBargainer() {
		return profileBargainer;
	}

	public Optional<Pair<String, Set<String>>> getSkipThrottlingCondition() {
		return skipThrottling;
	}

	/**
	 * Returns the held map itself, not a copy, so a put by a caller skips the overlap check of
	 * addAgentGroup.
	 */
	public AutoStrictMap<AgentGroup, String, AgentGroup> getAgentGroups() {
		return agentGroups;
	}

	public StrictSet<RequestGroup> getRequestGroups() {
		return requestGroups;
	}

	public boolean isBandwidthThrottlingEnabledInUI() {
		return isBandwidthThrottlingEnabledInUI;
	}

	public void setBandwidthThrottlingEnabledInUI(boolean isBandwidthThrottlingEnabledInUI) {
		this.isBandwidthThrottlingEnabledInUI = isBandwidthThrottlingEnabledInUI;
	}
}
