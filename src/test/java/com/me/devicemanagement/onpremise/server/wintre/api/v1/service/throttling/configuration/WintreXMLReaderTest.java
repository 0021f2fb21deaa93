/*
 * Reads a configuration the same way the throttler does. XMLMapper maps the main XML onto
 * WintreConfXML, and WintreXMLReader.readConfiguration then builds the configuration, reading the
 * module file the main XML names. The single test first reads the base pair, then makes
 * single-string changes to MAIN or MODULE. It checks the exception type and message each change
 * produces.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration;

import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.framework.utility.xml.InvalidXmlException;
import com.me.devicemanagement.framework.utility.xml.XMLMapper;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.WintreTestBase;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.WintreConfXML;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A main and a module XML read as the throttler reads them; each refused one is an accepted one
 * with one change.
 */
public class WintreXMLReaderTest extends WintreTestBase {

	/**
	 * Names reader/module.xml, the file the read helper writes, so the module argument is the
	 * module actually read.
	 */
	private static final String MAIN = "<wintre_configuration>"
			+ "<webserver_files><file>reader/nginx.conf</file></webserver_files>"
			+ "<throttling_files><file>reader/module.xml</file></throttling_files>"
			+ "<constants><switch bandwidth_limiting='ON' request_rate_limiting='ON'/><usable_bandwidth percentage='90'/>"
			+ "<locations backup_folder_path='reader/backup'/></constants>"
			+ "<markers><header start='#H_START' end='#H_END'/><location start='#L_START_' end='#L_END_'/></markers>"
			+ "<skip_throttling><condition>$http_x_skip</condition><equal>true</equal></skip_throttling>"
			+ "<agent_groups><group name='fixed'><id>10.0.0.9</id></group></agent_groups>"
			+ "<resource_sharing><major_profile name='normal' default='true'><major_group name='agent'>"
			+ "<bandwidth percentage='100'/><connection max='200' max_per_agent='20'/><request_per_minute max='12000' max_per_agent='600'/>"
			+ "</major_group></major_profile></resource_sharing>"
			+ "<profile_bargainer>com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreProfileBargainer</profile_bargainer>"
			+ "</wintre_configuration>";
	private static final String MODULE = "<wintre><groups><major_group name='agent'><minor_group name='all'><request name='api'/></minor_group></major_group></groups>"
			+ "<minor_profile><profile name='normal' major_group='agent' default='true'><minor_group name='all'/></profile></minor_profile></wintre>";
	/**
	 * Ends with the closing resource_sharing tag because it replaces that tag, inserting a second
	 * default major profile while keeping the XML well formed.
	 */
	private static final String SECOND_DEFAULT = "<major_profile name='busy' default='true'><major_group name='agent'>"
			+ "<bandwidth percentage='50'/><connection max='100' max_per_agent='10'/><request_per_minute max='6000' max_per_agent='300'/>"
			+ "</major_group></major_profile></resource_sharing>";

	/**
	 * Both files are rewritten on each call, so every case reads only its own pair.
	 */
	private static WintreConfiguration read(String main, String module) throws Exception {
		write("reader/main.xml", main);
		write("reader/module.xml", module);
		final LoggerX logger = new LoggerX("WintreLogger");
		final WintreConfXML confXML = XMLMapper.map(logger, new FileX("reader/main.xml"), new WintreConfXML());
		return WintreXMLReader.readConfiguration(new EventLogger(logger), confXML);
	}

	@Test
	public void refusesABadConfiguration() throws Exception {
		// The base module defines exactly one request, api.
		assertEquals("api", read(MAIN, MODULE).getRequestGroups().iterator().next().getName());
		// Adding a connection limit to the minor group within the profile is still accepted.
		assertDoesNotThrow(() -> read(MAIN, MODULE.replace("<minor_group name='all'/>", "<minor_group name='all'><connection max='150'/></minor_group>")));

		// Two default major profiles are rejected while the XML is mapped. Only the start of the
		// message is fixed.
		final InvalidXmlException twoDefaults = assertThrows(InvalidXmlException.class, () -> read(MAIN.replace("</resource_sharing>", SECOND_DEFAULT), MODULE));
		assertTrue(twoDefaults.getMessage().startsWith("More than one default major profiles are present"), twoDefaults.getMessage());

		// Renaming the major group to server leaves it without a major profile.
		assertEquals("[INIT] Major Group [server] should be configured in Major Profile",
				assertThrows(InvalidWintreConfigException.class, () -> read(MAIN, MODULE.replace("<major_group name='agent'>", "<major_group name='server'>"))).getMessage());

		// The message quotes the marker without its missing #.
		assertEquals("Marker String [H_START] should start with #",
				assertThrows(IllegalArgumentException.class, () -> read(MAIN.replace("'#H_START'", "'H_START'"), MODULE)).getMessage());

		// MAIN declares no variable element, so load_from='agentIds' refers to nothing.
		assertEquals("[INIT] Variable [agentIds] not found",
				assertThrows(InvalidWintreConfigException.class, () -> read(MAIN.replace("<group name='fixed'>", "<group name='fixed' load_from='agentIds'>"), MODULE)).getMessage());
	}
}
