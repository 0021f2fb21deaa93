package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.faultbridge;

import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.io.FileReader;
import java.io.Reader;
import java.util.Optional;
import java.util.Properties;

/**
 * Fault bridge flags from a properties file under the server home, keyed by the field names of
 * FaultBridgeValues. A missing file or key leaves the flag unset (normal behaviour).
 */
public class FaultBridgeFetcher {

    /**
     * Built once when the class loads, so the path stays fixed for the life of the process.
     */
    private static final FileX FAULT_BRIDGE_FILE = FolderX.SERVER_HOME().cd("conf").cd("DeviceManagementOnpremise").cd("Wintre").file("wintre_fault_bridge.properties");

    /**
     * Null until the first get. Both synchronized methods guard it with the class lock.
     */
    private static FaultBridgeValues values = null;

    /**
     * The loaded flags. Never null and never throws; a file that cannot be read gives no flags.
     */
    public static synchronized FaultBridgeValues get() {
        if (values == null) {
            values = load();
        }
        return values;
    }

    /**
     * Reads the flags file again.
     */
    public static synchronized void reload() {
        // Replaces the held flags even when the file is now gone or unreadable, so a reload can
        // clear flags that were set before.
        values = load();
    }

    private static FaultBridgeValues load() {
        // No file is the normal case and is not logged.
        if (!FAULT_BRIDGE_FILE.exists()) {
            return new FaultBridgeValues();
        }
        // The reader is closed on every path, including a parse failure inside the constructor.
        try (Reader reader = new FileReader(FAULT_BRIDGE_FILE)) {
            Properties properties = new Properties();
            properties.load(reader);
            return new FaultBridgeValues(properties);
        } catch (Exception ex) {
            WintreInstances.AppServerInstance.getEventLogger().dataActions.ERROR_FETCHING_FAULT_BRIDGE_VALUES(ex);
            return new FaultBridgeValues();
        }
    }

    /**
     * One set of flags; an empty Optional is a flag that is not set.
     */
    public static class FaultBridgeValues {
        /** true: throttling never starts, and reinitialize shuts it down fully. */
        public final Optional<Boolean> noTraceForWintre;
        /** Replaces the worked-out connection limit of direct agents. */
        public final Optional<DontLimitable<Positive<Integer>>> forceDirectAgentConnCount;
        /** Replaces the worked-out connection limit of distribution servers. */
        public final Optional<DontLimitable<Positive<Integer>>> forceDSConnCount;
        /** Replaces the worked-out bandwidth share of the distribution server group. */
        public final Optional<DontLimitable<Percentage_0_100>> forceDSBandwidth;
        /** true: distribution servers are not limited at all. */
        public final Optional<Boolean> disableDSLimiting;

        /**
         * All flags unset. This is the state for no file and for any failure.
         */
        private FaultBridgeValues() {
            this.noTraceForWintre = Optional.empty();
            this.forceDirectAgentConnCount = Optional.empty();
            this.forceDSConnCount = Optional.empty();
            this.forceDSBandwidth = Optional.empty();
            this.disableDSLimiting = Optional.empty();
        }

        /**
         * Throws when a value cannot be parsed, so a bad file sets no flag at all.
         */
        private FaultBridgeValues(Properties properties) {
            // Boolean.valueOf never throws: any text but "true" in any case, for example "yes",
            // gives false.
            this.noTraceForWintre = value(properties, "noTraceForWintre").map(Boolean::valueOf);
            this.forceDirectAgentConnCount = value(properties, "forceDirectAgentConnCount").map(DontLimitable::positiveInteger);
            this.forceDSConnCount = value(properties, "forceDSConnCount").map(DontLimitable::positiveInteger);
            this.forceDSBandwidth = value(properties, "forceDSBandwidth").map(DontLimitable::percentage);
            this.disableDSLimiting = value(properties, "disableDSLimiting").map(Boolean::valueOf);
        }

        /**
         * A value of only whitespace is also not set, and the parsers receive the trimmed text.
         */
        private static Optional<String> value(Properties properties, String key) {
            // An empty value counts as not set.
            return Optional.ofNullable(properties.getProperty(key)).map(String::trim).filter(v -> !v.isEmpty());
        }
    }
}
