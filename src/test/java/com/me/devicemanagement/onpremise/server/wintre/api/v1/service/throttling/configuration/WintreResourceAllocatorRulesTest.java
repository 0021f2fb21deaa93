/*
 * Tests the allocation rules the throttler enforces when it applies a minor profile. The module
 * XML defines many minor profiles for agent, and one Wintre is started for all tests. The helper
 * applies a minor profile by name, together with the normal major profile and infinite bandwidth.
 * Accepted profiles must not throw; refused ones must throw InvalidWintreConfigException with the
 * exact message. A separate test starts a Wintre whose minor group has no requests. The last test
 * compares request rates given in different units.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration;

import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.WintreTestBase;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.Wintre;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.apply.ApplicableProfiles;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MajorGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Bandwidth;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.RequestRate;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The allocation rules, met when the throttler applies a minor profile to the major group agent
 * (bandwidth 100, 200 connections and 20 per agent, 12000 and 600 requests a minute), whose minor
 * groups are a and b.
 */
public class WintreResourceAllocatorRulesTest extends WintreTestBase {

	/**
	 * Set once in start and used by every apply call.
	 */
	private static Wintre wintre;

	@BeforeAll
	static void start() throws Exception {
		write("allocator/main.xml", "<wintre_configuration><webserver_files><file>allocator/absent.conf</file></webserver_files>"
				+ "<throttling_files><file>allocator/module.xml</file></throttling_files>"
				+ "<constants><switch bandwidth_limiting='ON' request_rate_limiting='ON'/><usable_bandwidth percentage='90'/><locations backup_folder_path='allocator/backup'/></constants>"
				+ "<markers><header start='#H_START' end='#H_END'/><location start='#L_START_' end='#L_END_'/></markers>"
				+ "<skip_throttling><condition>$http_x_skip</condition><equal>true</equal></skip_throttling>"
				+ "<resource_sharing><major_profile name='normal' default='true'><major_group name='agent'>"
				+ "<bandwidth percentage='100'/><connection max='200' max_per_agent='20'/><request_per_minute max='12000' max_per_agent='600'/>"
				+ "</major_group></major_profile></resource_sharing>"
				+ "<profile_bargainer>com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreProfileBargainer</profile_bargainer></wintre_configuration>");
		// Each profile name states the rule it exercises; its a and b contents go into the two
		// minor groups.
		write("allocator/module.xml", "<wintre><groups><major_group name='agent'><minor_group name='a'><request name='ra'/></minor_group>"
				+ "<minor_group name='b'><request name='rb'/></minor_group></major_group></groups><minor_profile>"
				+ "<profile name='normal' major_group='agent' default='true'><minor_group name='a'/><minor_group name='b'/></profile>"
				+ profile("split100", bandwidth("60"), bandwidth("40"))
				+ profile("split90", bandwidth("60"), bandwidth("30"))
				+ profile("splitOne", bandwidth("100"), "")
				+ profile("allDontLimit", bandwidth("dont_limit"), bandwidth("dont_limit"))
				+ profile("connWithin", "<connection max='150' max_per_agent='15'/>", "<connection max='200' max_per_agent='20'/>")
				+ profile("connPerAgentOverOverall", "<connection max='10' max_per_agent='20'/>", "")
				+ profile("connOverParent", "<connection max='300' max_per_agent='20'/>", "")
				+ profile("reqPerAgentOverOverall", "<request_per_minute max='100' max_per_agent='200'/>", "")
				+ profile("reqPerAgentOverParent", "<request_per_minute max_per_agent='700'/>", "")
				+ profile("reqPerAgentUnlimitedAlone", "<request_per_minute max_per_agent='dont_limit'/>", "")
				+ "</minor_profile></wintre>");
		// Started once before all tests, so the profiles below are applied to an already
		// initialized configuration.
		wintre = new Wintre(new LoggerX("WintreLogger"), new FileX("allocator/main.xml"), new RunningWebserver());
		assertTrue(wintre.initializeAndRestart().isThrottlingApplied);
	}

	/**
	 * A bandwidth needs the overall connection count of its group.
	 */
	private static String bandwidth(String percentage) {
		// Every bandwidth comes with the same 100/10 connection limit, so these profiles pass or
		// fail on their percentages alone.
		return "<bandwidth percentage='" + percentage + "'/><connection max='100' max_per_agent='10'/>";
	}

	/**
	 * b may be empty, which gives minor group b no limits of its own.
	 */
	private static String profile(String name, String a, String b) {
		return "<profile name='" + name + "' major_group='agent'><minor_group name='a'>" + a + "</minor_group><minor_group name='b'>" + b + "</minor_group></profile>";
	}

	private static void apply(String minorProfile) throws Exception {
		final WintreConfiguration configuration = wintre.getConfiguration();
		final MajorGroup agent = configuration.getMajorGroup("agent");
		// Looks up the minor profile by name among agent's. An unknown name throws
		// NoSuchElementException, which assertRefused would not accept as the expected type.
		final WintreProfile profile = configuration.getMinorProfiles(agent).stream().filter(p -> p.getName().equals(minorProfile)).findFirst().orElseThrow();
		// Infinite bandwidth, so only the rules decide the outcome, not the size of the link.
		wintre.apply(new ApplicableProfiles(configuration.getMajorProfile("normal"), Map.of(agent, profile)), Bandwidth.INFINITE(), false, null);
	}

	private static void assertRefused(String minorProfile, String message) {
		// The message must match exactly, including its double space and punctuation.
		assertEquals(message, assertThrows(InvalidWintreConfigException.class, () -> apply(minorProfile)).getMessage());
	}

	@Test
	public void childBandwidthsShareTheWholeParentAndNotAllAreDontLimit() {
		// 60 + 40 = 100 is accepted; 60 + 30 = 90 is refused.
		assertDoesNotThrow(() -> apply("split100"));
		assertRefused("split90", "Overall percentage for child groups of [agent<-] is not equal to 100");
		// a has a percentage while b has none, so the siblings are refused.
		assertRefused("splitOne", "Expected Bandwidth Percentage for all Child  for group [agent<-]. Because some siblings has Percentage");
		assertRefused("allDontLimit", "All Bandwidth within this group [agent] is dont_limit. So this group itself can be made dont_limit");
	}

	@Test
	public void connectionsAndRequestRatesFitTheOverallAndTheParent() {
		// a's 150/15 and b's 200/20 both fit within the parent's 200 connections and 20 per agent.
		assertDoesNotThrow(() -> apply("connWithin"));
		// 20 per agent exceeds a's overall 10.
		assertRefused("connPerAgentOverOverall", "In [a<-agent<-], Overall Connection and Connection Per Agent does not matches");
		// 300 exceeds the parent's 200, which the message reports through the parent zone
		// wz_conn_ov_g1.
		assertRefused("connOverParent", "This [a<-agent<-] has Parent Zone[wz_conn_ov_g1] whose resource has conflicts for Overall Connection");
		// 200 a minute per agent exceeds a's overall 100.
		assertRefused("reqPerAgentOverOverall", "In [a<-agent<-], Overall Request Rate and Request Rate Per Agent does not matches");
		// 700 per agent exceeds the parent's 600, reported through wz_req_pa_g1.
		assertRefused("reqPerAgentOverParent", "This [a<-agent<-] has Parent Zone[wz_req_pa_g1] whose resource has conflicts for Request Rate");
		// A dont_limit per-agent rate with no overall rate gives the same refusal as a per-agent
		// rate above the overall one.
		assertRefused("reqPerAgentUnlimitedAlone", "In [a<-agent<-], Overall Request Rate and Request Rate Per Agent does not matches");
	}

	@Test
	public void aMinorGroupWithoutRequestsIsAllocated() throws Exception {
		// Minor group c has no request element, and the default profile lists only a.
		write("allocator/childless.xml", "<wintre><groups><major_group name='agent'><minor_group name='a'><request name='ra'/></minor_group><minor_group name='c'/></major_group></groups>"
				+ "<minor_profile><profile name='normal' major_group='agent' default='true'><minor_group name='a'/></profile></minor_profile></wintre>");
		// A copy of the shared main XML that points at the childless module, leaving the shared
		// Wintre's files untouched.
		write("allocator/childless-main.xml", read("allocator/main.xml").replace("allocator/module.xml", "allocator/childless.xml"));
		assertTrue(new Wintre(new LoggerX("WintreLogger"), new FileX("allocator/childless-main.xml"), new RunningWebserver()).initializeAndRestart().isThrottlingApplied);
	}

	@Test
	public void requestRatesCompareAcrossUnits() {
		// 2 per second is 120 a minute, which is below 121 a minute.
		final RequestRate twoPerSecond = new RequestRate(new Positive<>(2), RequestRate.UNIT.RPS);
		final RequestRate perMinute = new RequestRate(new Positive<>(121), RequestRate.UNIT.RPM);
		assertTrue(twoPerSecond.lessThan(perMinute));
		assertTrue(perMinute.greaterThan(twoPerSecond));
	}
}
