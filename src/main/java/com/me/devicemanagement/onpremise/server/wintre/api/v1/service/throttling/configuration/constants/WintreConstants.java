/*
 * Holds the constants read from the main conf as final fields, logs them from the constructor, and
 * resolves the backup folder on demand.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.constants;

import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.log.ContainsLoggableString;
import com.me.devicemanagement.framework.utility.string.MultiLineString;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.BW_LIMITING_SWITCH;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.BW_THR_TYPE;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.REQ_RATE_LIMITING_SWITCH;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.SystemProperty;

import java.io.File;

/**
 * The constants section of the main conf, logged once when read.
 */
public class WintreConstants implements ContainsLoggableString {
	/**
	 * confFile, loggerName and bandwidthLimitingType have no getter here, so asLoggableString is
	 * the only place in this class that reads them.
	 */
	private final FileX confFile;
	private final BW_LIMITING_SWITCH bandwidthLimiting;
	private final REQ_RATE_LIMITING_SWITCH requestRateLimiting;
	private final Percentage_0_100 usableBandwidthPercentage;
	private final SystemProperty serverLocationSystemProperty;
	/**
	 * A path relative to the folder named by serverLocationSystemProperty; only getBackupFolder
	 * joins the two.
	 */
	private final String backupFolderPath;
	private final String loggerName;
	private final BW_THR_TYPE bandwidthLimitingType;

	/**
	 * All values arrive already parsed; the constructor stores them as given, without checks.
	 */
	public WintreConstants(FileX confFile, BW_LIMITING_SWITCH bandwidthLimiting, REQ_RATE_LIMITING_SWITCH requestRateLimiting,
			Percentage_0_100 usableBandwidthPercentage, SystemProperty serverLocationSystemProperty, String backupFolderPath,
			String loggerName, BW_THR_TYPE bandwidthLimitingType, EventLogger event) {
		this.confFile = confFile;
		this.bandwidthLimiting = bandwidthLimiting;
		this.requestRateLimiting = requestRateLimiting;
		this.usableBandwidthPercentage = usableBandwidthPercentage;
		this.serverLocationSystemProperty = serverLocationSystemProperty;
		this.backupFolderPath = backupFolderPath;
		this.loggerName = loggerName;
		this.bandwidthLimitingType = bandwidthLimitingType;
		// Every field is assigned before this call, so the logger's asLoggableString sees complete
		// values even though the constructor has not yet returned.
		event.initialization.READ_CONSTANTS(this);
	}

	public BW_LIMITING_SWITCH getBandwidthLimiting() {
		return bandwidthLimiting;
	}

	public REQ_RATE_LIMITING_SWITCH getRequestRateLimiting() {
		return requestRateLimiting;
	}

	/**
	 * Share of the allocated bandwidth that nginx may hand out.
	 */
	public Percentage_0_100 getUsableBandwidthPercentage() {
		return usableBandwidthPercentage;
	}

	/**
	 * The backup path resolved against the folder that the system property names, for example
	 * server.home plus "conf/.../backup". It is only built here, not created.
	 */
	public FolderX getBackupFolder() {
		// Each call reads the system property again and builds a new FolderX, so a changed
		// property value gives a different folder; nothing is cached.
		return new FolderX(new File(serverLocationSystemProperty.getValue()), backupFolderPath);
	}

	@Override
	public MultiLineString asLoggableString() {
		// Each value prints through its own toString, one labelled line per field between the
		// banner lines.
		return new MultiLineString()
				.add("********* Wintre Constants ********")
				.add("** Conf File                : " + confFile)
				.add("** Bandwidth Limiting       : " + bandwidthLimiting)
				.add("** Request Rate Limiting    : " + requestRateLimiting)
				.add("** Usable Bandwidth         : " + usableBandwidthPercentage)
				.add("** Server Location Property : " + serverLocationSystemProperty)
				.add("** Backup Folder Path       : " + backupFolderPath)
				.add("** Logger                   : " + loggerName)
				.add("** Bandwidth Limiting Type  : " + bandwidthLimitingType)
				.add("********* ****** ********* ********");
	}
}
