/*
 * Keeps one process-wide throttler for the app server and decides when it may run. initialize runs
 * the checks in order: allowed product, then the validation file, then the fault-bridge switch.
 * Only after all three pass does it build a Wintre over the local main configuration file and
 * start it. reinitialize either fully shuts the throttler down when the fault bridge disables it,
 * or partially shuts down the old instance and builds a fresh one. The shared static throttler is
 * set to null whenever throttling is not in effect, so hasInstance and getEventLogger reflect the
 * last outcome.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling;

import com.me.devicemanagement.framework.server.wintre.WintreInstancesInFw;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.alert.WintreAlerts;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.faultbridge.FaultBridgeFetcher;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule.BwScheduleUtil;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule.WintreModificationScheduler;

import java.util.HashSet;
import java.util.Set;

public class WintreInstances extends WintreInstancesInFw {

	public static class AppServerInstance extends WintreInstancesInFw.AppServerInstance {

		private static final LoggerX logger = new LoggerX("WintreLogger");
		/**
		 * Shared by every static method; non-null only after a start or restart reported
		 * isThrottlingApplied.
		 */
		private static Wintre throttler = null;

		private static final FileX LOCAL_NGINX_CONF = FolderX.SERVER_HOME().cd("conf").cd("DeviceManagementOnpremise").cd("Wintre").file("wintre_main_configuration.xml");

		/**
		 * Filled once in the static block; isProductAllowed upper-cases the current code before
		 * the lookup, so matching ignores case.
		 */
		private static final Set<String> productsAllowed = new HashSet<>();

		static {
			productsAllowed.add("DCEE".toUpperCase());
			productsAllowed.add("PMP".toUpperCase());
			productsAllowed.add("DCMSP".toUpperCase());
		}

		public static WebserverStartedStatus initialize() {
			final EventLogger event = getEventLogger();
			try {
				// A disallowed product hides every alert as well, since throttling will never run
				// there.
				if (isProductAllowed() == false) {
					event.initialization.PRODUCT_NOT_ALLOWED();
					WintreAlerts.hideAll(event);
					return WebserverStartedStatus.notStarted();
				}
				event.initialization.INITIALIZATION_STARTED();

				if (WintreData.ValidationValues.doesFileExists() == false) {
					event.initialization.INITIALIZATION_SKIPPED();
					return WebserverStartedStatus.notStarted();
				}

				// An absent fault-bridge value counts as false, so throttling proceeds unless the
				// flag is explicitly true.
				if (FaultBridgeFetcher.get().noTraceForWintre.orElse(false)) {
					event.faultBridge.WINTRE_COMPLETELY_DISABLED_DURING_STARTUP();
					return WebserverStartedStatus.notStarted();
				}

				event.initialization.THROTTLING_MAIN_CONF(LOCAL_NGINX_CONF);
				throttler = new Wintre(logger, LOCAL_NGINX_CONF, new AppServerWebserverActions(event));
				final WebserverStartedStatus status = throttler.initializeAndStart();
				// Clearing the field before updating alerts lets showOrHideAlerts see that no
				// throttler exists.
				if (status.isThrottlingApplied == false) {
					throttler = null;
					event.initialization.ERROR_INITIALIZING_LOCAL_WINTRE();
					WintreAlerts.showOrHideAlerts(event);
				}
				return status;
			} catch (Exception ex) {
				throttler = null;
				event.initialization.ERROR_INITIALIZING_LOCAL_WINTRE(ex);
				WintreAlerts.showOrHideAlerts(event);
				return WebserverStartedStatus.notStarted();
			}
		}

		public static WebserverStartedStatus reinitialize() {
			final EventLogger event = getEventLogger();
			try {
				// When fault bridge disables throttling, a full shutdown runs and its result is
				// reported; with no instance this reports false. A shut-down instance is cleared.
				if (FaultBridgeFetcher.get().noTraceForWintre.orElse(false)) {
					final boolean isShutDown = throttler != null && throttler.fullShutdown();
					if (isShutDown) {
						throttler = null;
					}
					return WebserverStartedStatus.started(isShutDown, null);
				}

				// A failed partial shutdown returns early and keeps the old instance in place;
				// with no instance this step is skipped.
				if (throttler != null && throttler.partialShutdown() == false) {
					event.initialization.UNABLE_TO_RESTORE_CONF_AND_PARTIAL_SHUTDOWN();
					return WebserverStartedStatus.notThrottled();
				}

				throttler = new Wintre(logger, LOCAL_NGINX_CONF, new AppServerWebserverActions(event));
				final WebserverStartedStatus status = throttler.initializeAndRestart();
				if (status.isThrottlingApplied == false) {
					throttler = null;
					event.initialization.ERROR_REINITIALIZING_LOCAL_WINTRE();
					WintreAlerts.showOrHideAlerts(event);
				} else {
					// The rebuilt throttler starts unlimited, so the stored configuration is applied again.
					BwScheduleUtil.scheduleNow(throttler.getEventLogger());
				}
				return status;
			} catch (Exception ex) {
				throttler = null;
				event.initialization.ERROR_REINITIALIZING_LOCAL_WINTRE(ex);
				return WebserverStartedStatus.notStarted();
			}
		}

		/**
		 * Schedules a modification run only when the scheduler reports a pending change.
		 */
		public static void modified() {
			if (WintreModificationScheduler.isModified()) {
				WintreModificationScheduler.schedule();
			}
		}

		public static Wintre getInstance() {
			return throttler;
		}

		public static boolean hasInstance() {
			return throttler != null;
		}

		public static LoggerX getLogger() {
			return logger;
		}

		/**
		 * Without an instance, each call returns a new EventLogger over the shared logger.
		 */
		public static EventLogger getEventLogger() {
			if (hasInstance()) {
				return getInstance().getEventLogger();
			}
			else {
				return new EventLogger(logger);
			}
		}

		public static boolean isProductAllowed() {
			final String currentProduct = ProductUrlLoader.getInstance().getValue("productcode");
			// Summary servers are excluded even when their product code is in the allowed set.
			return productsAllowed.contains(currentProduct.toUpperCase()) && SyMUtil.isSummaryServer() == false;
		}
	}
}
