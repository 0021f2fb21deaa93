/*
 * Checks the limits that WintreRequiredValues derives from agent and DS counts: the minimum
 * bandwidth, the direct-agent and DS connection counts, and the DS group's bandwidth share. Counts
 * are passed in as suppliers, so FAILING shows what each method returns when reading a count
 * throws. The last test writes the fault bridge properties file and reloads FaultBridgeFetcher. It
 * then checks that the file's flags override the derived values, and afterwards puts the file
 * back.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration;

import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.WintreTestBase;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.faultbridge.FaultBridgeFetcher;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.WintreRequiredValues.getMaxDSConnectionCountOnly;
import static com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.WintreRequiredValues.getMaxDirectAgentConnectionCountOnly;
import static com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.WintreRequiredValues.getMinRequiredBandwidth;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The counts behind the limits; the expected numbers are worked out from the rules written in
 * WintreRequiredValues.
 */
public class WintreRequiredValuesTest extends WintreTestBase {

	/**
	 * A count supplier that always throws, used to reach each method's fallback.
	 */
	private static final ThrowableSupplier<Integer, Exception> FAILING = () -> {
		throw new IllegalStateException("no count");
	};

	private static ThrowableSupplier<Integer, Exception> n(int count) {
		return () -> count;
	}

	private static void assertConnection(int count, String connection, CountAndConnection actual) {
		// Count and connection value are compared as one string, so a failure shows both.
		assertEquals(count + " " + connection, actual.count + " " + actual.connection.getValue());
	}

	/**
	 * The share with the counts it was worked out from.
	 */
	private static String share(ThrowableSupplier<Integer, Exception> directAgents, int ds, int agentsUnderDS) {
		// The direct-agent count may be failing; the DS and agents-under-DS counts are always
		// fixed here.
		final CountAndBandwidth share = WintreRequiredValues.getDSGroupBandwidthOnly(directAgents, n(ds), n(agentsUnderDS));
		// An unlimited share prints as dont_limit; otherwise the value is printed. Then come the
		// direct, DS and agents-behind-DS counts.
		return (share.bandwidth.isDontLimit() ? "dont_limit" : share.bandwidth.getValue().toString()) + " " + share.directAgentCount + "," + share.dsCount + "," + share.dsAgentCount;
	}

	@Test
	public void minimumBandwidthIsTheUploadRateRoundedUpToTheStepOfItsRange() {
		// max(16, (ds + agents) * 800 / 5400), up to a multiple of 4, 8, 20, 40, 80, 100 or 200.
		assertEquals(16, getMinRequiredBandwidth(n(0), n(0)));
		// 200 times 800 / 5400 is about 29.6, above 16, and the expected result is 32.
		assertEquals(32, getMinRequiredBandwidth(n(0), n(200)));
		// 500 gives about 74.1, expected as 80; 1000 gives about 148.1, expected as 160.
		assertEquals(80, getMinRequiredBandwidth(n(0), n(500)));
		assertEquals(160, getMinRequiredBandwidth(n(0), n(1000)));
		assertEquals(320, getMinRequiredBandwidth(n(0), n(2000)));
		assertEquals(800, getMinRequiredBandwidth(n(1000), n(4000)));
		assertEquals(1500, getMinRequiredBandwidth(n(0), n(10000)));
		assertEquals(3000, getMinRequiredBandwidth(n(5000), n(15000)));
		// A failing count falls back to the floor of 16, even though the other count is 10.
		assertEquals(16, getMinRequiredBandwidth(n(10), FAILING));
	}

	@Test
	public void connectionCountsAddUpTheirBands() {
		assertConnection(0, "1", getMaxDirectAgentConnectionCountOnly(n(0)));
		assertConnection(120, "45", getMaxDirectAgentConnectionCountOnly(n(120)));
		assertConnection(20000, "307", getMaxDirectAgentConnectionCountOnly(n(20000)));
		// When the count cannot be read, the count is -1 and the connection value is 100.
		assertConnection(-1, "100", getMaxDirectAgentConnectionCountOnly(FAILING));
		assertConnection(0, "1", getMaxDSConnectionCountOnly(n(0)));
		assertConnection(20, "8", getMaxDSConnectionCountOnly(n(20)));
		assertConnection(200, "26", getMaxDSConnectionCountOnly(n(200)));
		assertConnection(-1, "100", getMaxDSConnectionCountOnly(FAILING));
	}

	@Test
	public void distributionServerShare() {
		// With no DS, the share is not limited.
		assertEquals("dont_limit 100,0,0", share(n(100), 0, 0));
		assertEquals("85 0,5,50", share(n(0), 5, 50));
		// With DS present but no agents behind them, the share is 10.
		assertEquals("10 100,5,0", share(n(100), 5, 0));
		assertEquals("50 100,100,100", share(n(100), 100, 100));
		// 80 percent by count, weighted 0.875 for half the agents behind DS.
		assertEquals("70 100,400,100", share(n(100), 400, 100));
		assertEquals("85 100,900,900", share(n(100), 900, 900));
		// Few DS: 10 percent weighted below 1 stays under the minimum.
		assertEquals("10 1000,5,500", share(n(1000), 5, 500));
		// A failing direct-agent count gives 10 and -1 for all three counts, even though DS counts
		// were supplied.
		assertEquals("10 -1,-1,-1", share(FAILING, 100, 100));
	}

	@Test
	public void faultBridgeFlagsReplaceTheWorkedOutValues() throws Exception {
		final String file = "conf/DeviceManagementOnpremise/Wintre/wintre_fault_bridge.properties";
		// Any existing file is kept so the finally block can restore it.
		final String previous = Files.exists(HOME.resolve(file)) ? read(file) : null;
		try {
			write(file, "forceDirectAgentConnCount=7\nforceDSConnCount=9\nforceDSBandwidth=30\n");
			FaultBridgeFetcher.reload();
			// A forced connection value replaces the derived one, while the count stays as
			// supplied.
			assertConnection(120, "7", getMaxDirectAgentConnectionCountOnly(n(120)));
			assertConnection(20, "9", getMaxDSConnectionCountOnly(n(20)));
			// A forced DS bandwidth gives 30 and reports -1 for all counts.
			assertEquals("30 -1,-1,-1", share(n(100), 100, 100));
			// This rewrite drops the connection flags. With disableDSLimiting set, the share is
			// unlimited even though forceDSBandwidth is still 30.
			write(file, "forceDSBandwidth=30\ndisableDSLimiting=true\n");
			FaultBridgeFetcher.reload();
			assertEquals("dont_limit -1,-1,-1", share(n(100), 100, 100));
		} finally {
			// When no file existed before, it is deleted rather than emptied, leaving the home as
			// the test found it.
			if (previous == null) {
				Files.deleteIfExists(HOME.resolve(file));
			} else {
				write(file, previous);
			}
			// Reloading after the restore makes later tests see the original flags, not the forced
			// ones.
			FaultBridgeFetcher.reload();
		}
	}
}
