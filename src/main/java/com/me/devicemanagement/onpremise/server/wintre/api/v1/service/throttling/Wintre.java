package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.framework.utility.xml.XMLMapper;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.WebserverActions;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.NgxConfModifier;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.NgxVariable;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.BW_LIMITING_SWITCH;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.REQ_RATE_LIMITING_SWITCH;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.WintreConfXML;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreXMLReader;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.apply.ApplicableProfiles;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.constants.WintreConstants;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MajorGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsChild;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsParent;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Bandwidth;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

/**
 * One throttler over the local nginx. It reads the Wintre XMLs, applies profiles to the group
 * tree, rewrites the nginx conf between the markers and starts or reloads nginx. When an apply
 * fails, the backed-up conf is put back and nginx is left running without the new throttling.
 */
public class Wintre {

	/**
	 * Operations in the wrong state are rejected with STATE_SHOULD_NOT_BE.
	 */
	public enum STATE {
		NEW,
		INITIALIZED,
		PARTIALLY_SHUT_DOWN,
		FULLY_SHUT_DOWN
	}

	/**
	 * The nginx variable that tells agents apart: the resource id that agents send in the request
	 * header X-Wintre-Agent-Id, the key of the agent-group map.
	 */
	private static final NgxVariable AGENT_ID_VARIABLE = new NgxVariable("http_x_wintre_agent_id");

	private final FileX mainConfXml;
	private final WebserverActions actions;
	private final EventLogger event;

	private STATE state = STATE.NEW;
	private WintreConfiguration configuration;
	/**
	 * This stays null when initialization fails before it is built, and restoreAndRunOriginal then
	 * skips the restore.
	 */
	private NgxConfModifier confModifier;

	public Wintre(LoggerX logger, FileX mainConfXml, WebserverActions actions) {
		this.mainConfXml = mainConfXml;
		this.actions = actions;
		this.event = new EventLogger(logger);
	}

	public EventLogger getEventLogger() {
		return event;
	}

	/**
	 * The configuration read at initialization; null only before a successful read.
	 */
	public WintreConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * Every state-changing public method locks this instance, so initializing, applying, restoring
	 * and restarting never interleave.
	 */
	public synchronized WebserverStartedStatus initializeAndStart() {
		return initialize(WebserverSS.START);
	}

	public synchronized WebserverStartedStatus initializeAndRestart() {
		return initialize(WebserverSS.RESTART);
	}

	/**
	 * Re-applies the given profiles and reloads nginx. The overall bandwidth is in bits per second,
	 * INFINITE when bandwidth limiting is off; the tracker may be null.
	 */
	public synchronized WebserverStartedStatus apply(ApplicableProfiles profiles, Bandwidth overallBandwidth,
			boolean isBandwidthThrottlingEnabledInUI, WintreData.Tracker tracker) throws Exception {
		if (state != STATE.INITIALIZED) {
			event.STATE_SHOULD_NOT_BE(state);
		}
		return applyProfiles(profiles, overallBandwidth, isBandwidthThrottlingEnabledInUI, WebserverSS.RESTART, tracker);
	}

	/**
	 * Puts the backed-up conf back without touching nginx; the next instance rewrites and reloads
	 * it.
	 */
	public synchronized boolean partialShutdown() {
		if (restoreConfForShutdown() == false) {
			event.webserverActions.UNABLE_TO_DO_PARTIAL_SHUTDOWN();
			return false;
		}
		state = STATE.PARTIALLY_SHUT_DOWN;
		event.webserverActions.PARTIAL_SHUTDOWN_SUCCESSFULLY_DONE();
		return true;
	}

	/**
	 * Puts the backed-up conf back and restarts nginx with it, so nginx runs without throttling.
	 */
	public synchronized boolean fullShutdown() {
		if (restoreConfForShutdown() == false) {
			event.webserverActions.UNABLE_TO_DO_FULL_SHUTDOWN();
			return false;
		}
		// The state moves to FULLY_SHUT_DOWN once the conf is back, even when the restart below
		// fails.
		state = STATE.FULLY_SHUT_DOWN;
		if (restartWebserver() == false) {
			event.webserverActions.UNABLE_TO_DO_FULL_SHUTDOWN();
			return false;
		}
		event.webserverActions.FULL_SHUTDOWN_SUCCESSFULLY_DONE();
		return true;
	}

	/**
	 * False when the backed-up conf could not be put back.
	 */
	private boolean restoreConfForShutdown() {
		if (state == STATE.NEW) {
			event.STATE_SHOULD_NOT_BE(state);
		}
		try {
			confModifier.restoreConf();
			return true;
		} catch (Exception ex) {
			event.confModify.EXCEPTION_IN_RESTORING_WEBSERVER_CONF(ex);
			return false;
		}
	}

	/**
	 * Applies the default profiles with bandwidth limiting off. Any failure puts the backed-up
	 * conf back and leaves nginx running without throttling.
	 */
	private WebserverStartedStatus initialize(WebserverSS startState) {
		if (state != STATE.NEW) {
			event.STATE_SHOULD_NOT_BE(state);
		}
		event.initialization.INITIALIZING_ACTION(startState);
		WebserverStartedStatus status;
		try {
			event.initialization.GOING_TO_READ_MAIN_CONF();
			final WintreConfXML confXML;
			try {
				// A read failure is logged with the file and rethrown, so the outer catch restores
				// and runs the original conf.
				confXML = XMLMapper.map(event.getLogger(), mainConfXml, new WintreConfXML());
			} catch (Exception ex) {
				event.initialization.failed.CANT_READ_CONFIGURATION_XML(mainConfXml);
				throw ex;
			}
			event.initialization.SUCCESSFULLY_READ_MAIN_XML();
			configuration = WintreXMLReader.readConfiguration(event, confXML);

			// NgxConfModifier creates only the two folder levels below the backup folder.
			final FolderX backupFolder = configuration.getConstants().getBackupFolder();
			backupFolder.mkdirs();
			confModifier = new NgxConfModifier(configuration.getWebserverFiles(), backupFolder, configuration.getMarkers(), event);
			// The backup is taken before any rewrite, and every later restore puts this copy back.
			confModifier.backupConf();

			event.applyProfile.DEFAULT();
			// The UI switch is false here, so bandwidth limiting stays off at start whatever the
			// XML switch says.
			status = applyProfiles(ApplicableProfiles.getDefault(configuration), Bandwidth.INFINITE(), false, startState, startTracker());
		} catch (Exception ex) {
			event.initialization.failed.FAILED_INITIALIZATION(ex);
			// This also runs when confModifier was never built. Nginx is then started or restarted
			// as it is.
			status = restoreAndRunOriginal(startState);
		}
		// isThrottlingApplied is also true when the backed-up conf could not be put back, since
		// the rewritten conf is then still in place.
		if (status.isThrottlingApplied) {
			state = STATE.INITIALIZED;
		}
		return status;
	}

	/**
	 * The start applies with bandwidth limiting off, so it is tracked as a disabled apply. A
	 * tracking failure does not stop throttling.
	 */
	private WintreData.Tracker startTracker() {
		try {
			return WintreData.Tracker.applyingDisabled(null);
		} catch (Exception ex) {
			event.eventData.EXCEPTION_STORING_EVENT_IN_DB(ex);
			return null;
		}
	}

	/**
	 * Allocates the profiles, rewrites the conf, checks it and starts or restarts nginx. An invalid
	 * conf or an nginx that does not come up puts the backed-up conf back.
	 */
	private WebserverStartedStatus applyProfiles(ApplicableProfiles profiles, Bandwidth overallBandwidth,
			boolean isBandwidthThrottlingEnabledInUI, WebserverSS startState, WintreData.Tracker tracker) throws Exception {
		final long startTime = System.currentTimeMillis();
		// This is stored even when the apply later fails, so the configuration keeps the last
		// requested UI switch.
		configuration.setBandwidthThrottlingEnabledInUI(isBandwidthThrottlingEnabledInUI);
		// An invalid allocation throws before the conf is touched. apply passes the exception on,
		// and initialize restores.
		allocate(profiles);

		event.confModify.PRE_CHECK_BEFORE_MODIFICATION(configuration);
		final WintreConstants constants = configuration.getConstants();
		// Bandwidth limiting needs all three: the XML switch, the UI switch and the stored
		// validation values.
		final boolean isBandwidthLimitingEnabled = constants.getBandwidthLimiting() == BW_LIMITING_SWITCH.ON
				&& configuration.isBandwidthThrottlingEnabledInUI()
				&& WintreData.ValidationValues.get(event).isBandwidthSettingsEnabled;
		final boolean isRequestRateLimitingEnabled = constants.getRequestRateLimiting() == REQ_RATE_LIMITING_SWITCH.ON;
		// Only the usable share of the given bandwidth is handed out to the groups.
		final Bandwidth usableBandwidth = overallBandwidth.isInfinite() ? overallBandwidth
				: overallBandwidth.getPercent(constants.getUsableBandwidthPercentage().get());
		// With 10000 overall and a usable percentage of 80, 8000 is handed out, and INFINITE stays
		// INFINITE. Agents are told apart by $http_x_wintre_agent_id, which is how nginx exposes
		// the header X-Wintre-Agent-Id.
		final boolean isModified = confModifier.apply(configuration.getAgentGroups(), configuration.getRequestGroups(), AGENT_ID_VARIABLE,
				usableBandwidth, isBandwidthLimitingEnabled, isRequestRateLimitingEnabled, configuration.getSkipThrottlingCondition());
		if (isModified == false) {
			// The modifier has already put the backed-up conf back. A running nginx keeps its
			// previous configuration; a fresh start still starts nginx.
			event.confModify.UNABLE_TO_MODIFY_SO_STAYING_IN_PREVIOUS_CONFIGURATION(tracker);
			if (startState == WebserverSS.START) {
				return restoreAndRunOriginal(startState);
			}
			// The status reports whether nginx still runs, with throttling not applied.
			return new WebserverStartedStatus(actions.isNginxRunning(), false, null);
		}

		boolean isReady;
		try {
			// The rewritten conf is checked before any stop or restart, so a bad conf does not
			// take down a running nginx.
			isReady = actions.isNginxConfValid();
			if (isReady == false) {
				event.webserverActions.NGINX_CONF_INVALID();
			} else if (startState == WebserverSS.START && actions.isNginxRunning()) {
				// A fresh start stops an nginx left running on this prefix.
				actions.stopNginx();
			}
		} catch (Exception ex) {
			event.webserverActions.EXCEPTION_IN_VALIDATING_AND_STOPPING_WEBSERVER(ex);
			isReady = false;
		}
		if (isReady == false) {
			// What gets started or restarted here is the backed-up conf, not the rewritten one.
			return failedModification(startTime, restoreAndRunOriginal(startState), startState, tracker);
		}

		final long webserverStartTime = System.currentTimeMillis();
		String consoleText = null;
		final boolean isRunning;
		if (startState == WebserverSS.START) {
			// The start output is kept so that a failure below can say why.
			consoleText = actions.startNginx();
			isRunning = actions.isNginxRunning();
			if (isRunning) {
				event.webserverActions.STARTED_WEBSERVER_AFTER_THROTTLING(webserverStartTime);
			} else {
				event.webserverActions.UNABLE_TO_START_WEBSERVER_AFTER_THROTTLING();
			}
		} else {
			isRunning = restartWebserver();
			if (isRunning == false) {
				event.webserverActions.WEBSERVER_NOT_RUNNING();
			}
		}
		if (isRunning) {
			event.confModify.SUCCESSFULLY_MODIFIED_AND_RESTARTED((int) (System.currentTimeMillis() - startTime), startState, tracker);
			if (startState == WebserverSS.START) {
				event.initialization.success.THROTTLING_APPLIED_ONSTART();
			}
			// started(true) sets isThrottlingApplied, which initialize uses to move to
			// INITIALIZED.
			return WebserverStartedStatus.started(true, consoleText);
		}
		// The console text of the failed start tells why; the restored start may print nothing.
		final WebserverStartedStatus restored = restoreAndRunOriginal(startState);
		return failedModification(startTime, new WebserverStartedStatus(restored.isStarted, restored.isThrottlingApplied,
				consoleText != null ? consoleText : restored.consoleText), startState, tracker);
	}

	private WebserverStartedStatus failedModification(long startTime, WebserverStartedStatus status, WebserverSS startState, WintreData.Tracker tracker) {
		event.initialization.failed.UNABLE_TO_APPLY_THROTTLING(status);
		event.confModify.FAILED_CONF_MODIFICATION((int) (System.currentTimeMillis() - startTime), status, startState, tracker);
		return status;
	}

	/**
	 * Sets every group's resource from the profiles, then allocates from the major groups down.
	 * All resources are set first, because a group's checks read its children's resources and a
	 * child's checks need the parent allocated.
	 */
	private void allocate(ApplicableProfiles profiles) throws InvalidWintreConfigException {
		event.applyProfile.INITIALIZE(profiles);
		try {
			for (AgentGroup agentGroup : configuration.getAgentGroups().values()) {
				agentGroup.reload();
			}
			final WintreProfile majorProfile = profiles.getMajorProfile();
			for (MajorGroup majorGroup : configuration.getMajorGroups()) {
				event.applyProfile.APPLYING_MAJOR_PROFILE(majorProfile, majorGroup);
				setResource(majorGroup, majorProfile.getResourceMap().get(majorGroup));
				// Levels start at 1 for the major group's direct children and only feed the log. A
				// major group with no minor profile gives every child an unallocated resource.
				setChildResources(1, majorGroup, profiles.getMinorProfile(majorGroup));
				allocateTree(majorGroup);
			}
		} catch (Exception ex) {
			// The error is logged here and rethrown, so the caller decides whether to restore.
			event.applyProfile.ERROR_INITIALIZING();
			throw ex;
		}
	}

	/**
	 * A group the minor profile does not name gets an unallocated resource, so it inherits its
	 * parent's zones.
	 */
	private void setChildResources(int level, ContainsChild<?, ?> parent, WintreProfile minorProfile) {
		for (ContainsParent<?, ?> child : parent.getChildren()) {
			final WintreResource resource;
			if (minorProfile != null && minorProfile.getResourceMap().containsKey(child)) {
				event.applyProfile.APPLYING_PROFILE_FOR(level, minorProfile, child);
				resource = minorProfile.getResourceMap().get(child);
			} else {
				event.applyProfile.APPLYING_UNALLOCATED_PROFILE_FOR(level, child);
				resource = WintreResource.new_unallocatedResource(event);
			}
			setResource(child, resource);
			if (child instanceof ContainsChild) {
				// The one minor profile covers every depth below the major group.
				setChildResources(level + 1, (ContainsChild<?, ?>) child, minorProfile);
			}
		}
	}

	/**
	 * A parent's checks read its children's bandwidth before the children are allocated, so the
	 * bandwidth is worked out when the resource is set.
	 */
	private void setResource(Group<?> group, WintreResource resource) {
		group.setResource(resource);
		// Zones are cleared on every set, so none from an earlier apply remain on the resource.
		resource.clearAllAppliedZones();
		if (resource.getBandwidth().overall().isAvailable) {
			resource.getBandwidth().overall().bandwidthWithState.recalculate();
		}
	}

	private void allocateTree(Group<?> group) throws InvalidWintreConfigException {
		// A parent is allocated before its children, since a child's checks need the parent
		// allocated.
		group.allocate();
		if (group instanceof ContainsChild) {
			for (ContainsParent<?, ?> child : ((ContainsChild<?, ?>) group).getChildren()) {
				allocateTree(child);
			}
		}
	}

	/**
	 * Quick restart first, then a forced stop and start. True when nginx runs afterwards.
	 */
	private boolean restartWebserver() {
		try {
			// A failed quick restart or an exception falls through to a full stop and start.
			if (actions.quickRestart().isSuccess) {
				return true;
			}
		} catch (Exception ex) {
			event.webserverActions.EXCEPTION_WHILE_RESTARTING_WEBSERVER(ex);
		}
		try {
			actions.stopNginx();
			actions.startNginx();
			return actions.isNginxRunning();
		} catch (Exception ex) {
			event.webserverActions.EXCEPTION_WHILE_FORCE_RESTARTING_WEBSERVER(ex);
			return false;
		}
	}

	/**
	 * Puts the backed-up conf back (when a backup was taken) and starts or restarts nginx with it.
	 * Throttling counts as applied only when the conf could not be put back.
	 */
	private WebserverStartedStatus restoreAndRunOriginal(WebserverSS startState) {
		// The flag stays true when no modifier exists, since then nothing was rewritten.
		boolean isRestored = true;
		if (confModifier != null) {
			try {
				confModifier.restoreConf();
			} catch (Exception ex) {
				event.confModify.FAILED_RESTORING_WEBSERVER_CONF(ex);
				isRestored = false;
			}
		}
		String consoleText = null;
		boolean isRunning = false;
		try {
			// A fresh start starts nginx only when it is down. A running nginx, or a restart, goes
			// through restartWebserver.
			if (startState == WebserverSS.START && actions.isNginxNotRunning()) {
				consoleText = actions.startNginx();
				isRunning = actions.isNginxRunning();
			} else {
				isRunning = restartWebserver();
			}
			if (isRunning) {
				event.webserverActions.STARTED_WEBSERVER_AFTER_RESTORE();
			}
		} catch (Exception ex) {
			// An exception still returns a status, with isRunning at its last set value.
			event.webserverActions.EXCEPTION_IN_STARTING_WEBSERVER(ex);
		}
		return new WebserverStartedStatus(isRunning, isRestored == false, consoleText);
	}
}
