/*
 * Persists the throttling feature's state in four places. Configurations with their notification,
 * profiles and slots, plus one tracker row per apply attempt, go in database tables. Validation
 * values go in a properties file and general tracking data in a JSON file, both under the Wintre
 * conf folder, and the last evaluated counts stay in static memory. Every database call goes
 * through execute, which runs the bundled schema script once and then hands the work to
 * DataAccess; reads go through executeRead, so conversion failures surface as
 * UnexpectedDBDataException. A configuration must be added first, since Notification.add and
 * UserProfile.add store its generated id, and the row with the highest id counts as current
 * everywhere. A Tracker comes from one of its start factories, may record webserver results any
 * number of times and is closed by a single end call.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.function.ThrowableConsumer;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.framework.utility.properties.PropertiesCreator;
import com.me.devicemanagement.framework.utility.properties.PropertiesValue;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.AppliedResponse;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AllocationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AppliedStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.ConfigurationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.Day;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.MinBandwidthWarningType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwNotification;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfileSlot;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwValidationValues;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.ApplyFailedReason;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.ApplyStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.WebserverTrackingStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.WintreTrackingDataV2;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.UnexpectedDBDataException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Stored data of the throttling feature: tables in the H2 database, files under the server home
 * and the last computed counts in memory. Database work joins the thread's user transaction.
 */
public class WintreData {

    /**
     * Relative name, so getResourceAsStream resolves it in WintreData's own package on the
     * classpath.
     */
    private static final String SCHEMA_RESOURCE = "wintre_schema.sql";
    /**
     * Volatile so that execute can test it without the lock; it turns true only after the whole
     * script ran, so a failed attempt is retried on the next database call.
     */
    private static volatile boolean isSchemaCreated = false;

    private WintreData() {
    }

    /**
     * Runs the work after the tables exist.
     */
    private static <T> T execute(DataAccess.Work<T> work) throws DataAccessException {
        // The unlocked test keeps the common path cheap; createSchema tests again under the class
        // lock, so threads that arrive together before the first success run the script only once.
        if (!isSchemaCreated) {
            createSchema();
        }
        return DataAccess.execute(work);
    }

    /**
     * Data that cannot be converted is reported as UnexpectedDBDataException with the message.
     */
    private static <T> T executeRead(String message, DataAccess.Work<T> work) throws DataAccessException, UnexpectedDBDataException {
        try {
            // An IllegalArgumentException coming out of the work is taken as bad stored data, for
            // example the NumberFormatException of Integer.parseInt on a stored DAYS entry; other
            // failures pass on unchanged.
            return execute(work);
        } catch (IllegalArgumentException ex) {
            throw new UnexpectedDBDataException(message, ex);
        }
    }

    private static FolderX wintreConfFolder() {
        // Resolves to conf/DeviceManagementOnpremise/Wintre under the server home; the validation
        // properties and the tracking JSON both live here.
        return FolderX.SERVER_HOME().cd("conf").cd("DeviceManagementOnpremise").cd("Wintre");
    }

    /**
     * H2 commits the open transaction before any CREATE TABLE, so the schema runs on a thread of
     * its own, outside the caller's transaction.
     */
    private static synchronized void createSchema() throws DataAccessException {
        // Second test under the lock: a thread that waited while another created the tables
        // returns here.
        if (isSchemaCreated) {
            return;
        }
        final String schema;
        try (InputStream in = WintreData.class.getResourceAsStream(SCHEMA_RESOURCE)) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new DataAccessException("Unable to read " + SCHEMA_RESOURCE, ex);
        }
        // One-element array because the lambda cannot assign a local; the worker stores its
        // exception here, and join makes that write visible to this thread.
        final Exception[] error = new Exception[1];
        Thread thread = new Thread(() -> {
            try {
                DataAccess.execute(connection -> {
                    try (Statement statement = connection.createStatement()) {
                        // The script is cut at every semicolon, so no single statement may contain
                        // one of its own; the blank piece after a trailing semicolon is skipped.
                        for (String sql : schema.split(";")) {
                            if (!sql.isBlank()) {
                                statement.execute(sql);
                            }
                        }
                    }
                    return null;
                });
            } catch (Exception ex) {
                error[0] = ex;
            }
        }, "WintreSchema");
        thread.start();
        try {
            // Blocks until the worker ends, so the tables exist, or the error is known, before the
            // caller's work runs.
            thread.join();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that catching InterruptedException cleared, so code
            // higher up can still see it.
            Thread.currentThread().interrupt();
            throw new DataAccessException("Interrupted while creating the Wintre tables", ex);
        }
        if (error[0] != null) {
            throw new DataAccessException("Unable to create the Wintre tables", error[0]);
        }
        // Set only after a clean run; every exit above leaves it false.
        isSchemaCreated = true;
    }

    /**
     * Reads the first column of the first generated-keys row; callers use it right after a
     * single-row insert prepared with RETURN_GENERATED_KEYS.
     */
    private static long generatedId(PreparedStatement statement) throws SQLException {
        try (ResultSet keys = statement.getGeneratedKeys()) {
            keys.next();
            return keys.getLong(1);
        }
    }

    /**
     * Configurations, one row each; the one with the highest id is the latest. The applied status
     * is kept on the configuration's own row.
     */
    public static class Configuration {

        /**
         * Delay between status reads in getFinalAppliedResponse; with maxTimeToSaveInSeconds at 10
         * the loop sleeps at most about 20 times.
         */
        private static final long STATUS_POLL_INTERVAL_MILLIS = 500;

        /**
         * The latest configuration with its profiles and slots (null profiles when it has none), or
         * empty when nothing is stored.
         */
        public static Optional<BwConfiguration> get() throws DataAccessException, UnexpectedDBDataException {
            // ORDER BY id DESC LIMIT 1 returns only the latest row, so older configurations are
            // never mapped.
            return executeRead("Unexpected configuration data in DB", connection -> {
                try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM WINTRE_CONFIGURATION ORDER BY CONFIGURATION_ID DESC LIMIT 1");
                     ResultSet resultSet = statement.executeQuery()) {
                    if (!resultSet.next()) {
                        return Optional.empty();
                    }
                    BwConfiguration configuration = new BwConfiguration().setLastUpdatedTime(resultSet.getLong("LAST_UPDATED_TIME"));
                    configuration.configurationId = resultSet.getLong("CONFIGURATION_ID");
                    configuration.isBandwidthControlEnabled = resultSet.getBoolean("IS_BANDWIDTH_CONTROL_ENABLED");
                    configuration.configurationType = ConfigurationType.convert(resultSet.getInt("CONFIGURATION_TYPE"));
                    configuration.outgoingBandwidth = resultSet.getInt("OUTGOING_BANDWIDTH");
                    // getObject with Integer.class keeps a SQL NULL as null, where getInt would
                    // give 0; a null allocation type stays null instead of going through convert.
                    Integer allocationType = resultSet.getObject("ALLOCATION_TYPE", Integer.class);
                    configuration.allocationType = allocationType == null ? null : AllocationType.convert(allocationType);
                    configuration.allocatedBandwidthForAllDays = resultSet.getObject("ALLOCATED_BANDWIDTH_FOR_ALL_DAYS", Integer.class);
                    // Profiles are read on the same connection inside the same unit of work, so
                    // they belong to the configuration just read.
                    configuration.userProfiles = UserProfile.get(connection, configuration.configurationId);
                    return Optional.of(configuration);
                }
            });
        }

        /**
         * Applied status of the latest configuration; INVALID_ID when nothing is stored.
         */
        public static AppliedStatus getAppliedStatus() throws DataAccessException, UnexpectedDBDataException {
            return getAppliedStatus(true);
        }

        /**
         * The flag does not change the answer: the stored status is returned either way.
         */
        public static AppliedStatus getAppliedStatus(boolean flag) throws DataAccessException, UnexpectedDBDataException {
            // Goes through executeRead, so an IllegalArgumentException from AppliedStatus.convert
            // becomes UnexpectedDBDataException.
            return executeRead("Unexpected applied status in DB", Configuration::readAppliedStatus);
        }

        /**
         * Polls until the status is final or maxTimeToSaveInSeconds has passed, so the result may
         * still be IN_PROGRESS. Each poll sees what other threads committed meanwhile.
         */
        public static AppliedResponse getFinalAppliedResponse() throws DataAccessException, InterruptedException {
            // The deadline is fixed once from the validation values, which fall back to the
            // defaults on any read error. Example: maxTimeToSaveInSeconds 30 with now at T gives
            // waitUntil T + 30000 ms.
            final long waitUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(ValidationValues.get(WintreInstances.AppServerInstance.getEventLogger()).maxTimeToSaveInSeconds);
            // Read once before the loop, so a status that is already final returns without
            // sleeping.
            AppliedStatus status = execute(Configuration::readAppliedStatus);
            // The deadline is checked before each sleep, so the last read can land up to one
            // interval after it.
            while (!status.isFinalStatus() && System.currentTimeMillis() < waitUntil) {
                Thread.sleep(STATUS_POLL_INTERVAL_MILLIS);
                status = execute(Configuration::readAppliedStatus);
            }
            AppliedResponse response = new AppliedResponse();
            response.status = status;
            return response;
        }

        private static AppliedStatus readAppliedStatus(Connection connection) throws SQLException {
            try (PreparedStatement statement = connection.prepareStatement("SELECT APPLIED_STATUS FROM WINTRE_CONFIGURATION ORDER BY CONFIGURATION_ID DESC LIMIT 1");
                 ResultSet resultSet = statement.executeQuery()) {
                // The column is read as Integer so a SQL NULL reaches AppliedStatus.convert as
                // null rather than 0; an empty table gives INVALID_ID without any conversion.
                return resultSet.next() ? AppliedStatus.convert(resultSet.getObject(1, Integer.class)) : AppliedStatus.INVALID_ID;
            }
        }

        /**
         * True when the id is that of the latest configuration. With nothing stored the id of the
         * default configuration (-1) matches.
         */
        public static boolean isLastConfigurationIdEquals(Long configurationId) throws DataAccessException {
            // MAX over an empty table still returns one row holding NULL, so next() finds a row
            // and the result is null.
            Long lastConfigurationId = execute(connection -> {
                try (PreparedStatement statement = connection.prepareStatement("SELECT MAX(CONFIGURATION_ID) FROM WINTRE_CONFIGURATION");
                     ResultSet resultSet = statement.executeQuery()) {
                    resultSet.next();
                    return resultSet.getObject(1, Long.class);
                }
            });
            // Example: with nothing stored, the default configuration's id is compared; with a
            // stored maximum of 7, id 7 gives true and 6 or null give false.
            return Objects.equals(configurationId, lastConfigurationId == null ? BwConfiguration.getDefault().configurationId : lastConfigurationId);
        }

        /**
         * Stores a new row without profiles or applied status; the given object gets the generated
         * id and the current time as its last updated time.
         */
        public static BwConfiguration add(BwConfiguration configuration) throws DataAccessException {
            // One timestamp is both stored and set on the object, so the two agree exactly.
            final long now = System.currentTimeMillis();
            configuration.configurationId = execute(connection -> {
                try (PreparedStatement statement = connection.prepareStatement("INSERT INTO WINTRE_CONFIGURATION (IS_BANDWIDTH_CONTROL_ENABLED, CONFIGURATION_TYPE, OUTGOING_BANDWIDTH, ALLOCATION_TYPE, ALLOCATED_BANDWIDTH_FOR_ALL_DAYS, LAST_UPDATED_TIME) VALUES (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                    statement.setBoolean(1, configuration.isBandwidthControlEnabled);
                    // configurationType must be set, since getId is called on it; the allocation
                    // fields below may be null and are stored as NULL.
                    statement.setInt(2, configuration.configurationType.getId());
                    statement.setInt(3, configuration.outgoingBandwidth);
                    statement.setObject(4, configuration.allocationType == null ? null : configuration.allocationType.getId());
                    statement.setObject(5, configuration.allocatedBandwidthForAllDays);
                    statement.setLong(6, now);
                    statement.executeUpdate();
                    // The generated id replaces whatever configurationId the object held before.
                    return generatedId(statement);
                }
            });
            return configuration.setLastUpdatedTime(now);
        }

        /**
         * NONE is stored as null.
         */
        public static void updateAppliedStatus(Long configurationId, AppliedStatus status) throws DataAccessException {
            execute(connection -> {
                try (PreparedStatement statement = connection.prepareStatement("UPDATE WINTRE_CONFIGURATION SET APPLIED_STATUS = ? WHERE CONFIGURATION_ID = ?")) {
                    // setObject stores a null id from status.getId() as NULL; configurationId must
                    // be non-null because setLong unboxes it.
                    statement.setObject(1, status.getId());
                    statement.setLong(2, configurationId);
                    // An id with no row updates nothing and raises no error.
                    return statement.executeUpdate();
                }
            });
        }

        public static long count() throws DataAccessException {
            return execute(connection -> {
                try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM WINTRE_CONFIGURATION");
                     ResultSet resultSet = statement.executeQuery()) {
                    // COUNT(*) always yields one row, so the result of next() is not checked.
                    resultSet.next();
                    return resultSet.getLong(1);
                }
            });
        }
    }

    /**
     * One notification row per configuration; mail ids and mobile user ids are comma-separated.
     */
    public static class Notification {

        /**
         * Notification of the latest configuration; disabled when there is none.
         */
        public static BwNotification get() throws DataAccessException, UnexpectedDBDataException {
            return executeRead("Unexpected notification data in DB", connection -> {
                // The subquery picks the latest configuration id; no configuration, or no
                // notification row for it, ends in the disabled notification.
                try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM WINTRE_NOTIFICATION WHERE CONFIGURATION_ID = (SELECT MAX(CONFIGURATION_ID) FROM WINTRE_CONFIGURATION)");
                     ResultSet resultSet = statement.executeQuery()) {
                    if (!resultSet.next()) {
                        return BwNotification.disabled();
                    }
                    BwNotification notification = new BwNotification();
                    notification.isEnabled = resultSet.getBoolean("IS_ENABLED");
                    notification.setCommaSeparatedEmailIds(resultSet.getString("EMAIL_IDS"));
                    notification.setCommaSeparatedMobileNotificationIds(resultSet.getString("MOBILE_NOTIFICATION_IDS"));
                    notification.isLowBandwidthAlertSent = resultSet.getBoolean("IS_LOW_BANDWIDTH_ALERT_SENT");
                    return notification;
                }
            });
        }

        /**
         * A new notification starts with the low-bandwidth alert not sent.
         */
        public static void add(Long configurationId, BwNotification notification) throws DataAccessException {
            execute(connection -> {
                try (PreparedStatement statement = connection.prepareStatement("INSERT INTO WINTRE_NOTIFICATION (CONFIGURATION_ID, IS_ENABLED, EMAIL_IDS, MOBILE_NOTIFICATION_IDS, IS_LOW_BANDWIDTH_ALERT_SENT) VALUES (?, ?, ?, ?, FALSE)")) {
                    statement.setLong(1, configurationId);
                    statement.setBoolean(2, notification.isEnabled);
                    statement.setString(3, notification.getCommaSeparatedEmailIds());
                    statement.setString(4, notification.getCommaSeparatedMobileNotificationIds());
                    return statement.executeUpdate();
                }
            });
        }

        /**
         * Touches only the row of the given configuration, which must be non-null; an id with no
         * notification row changes nothing.
         */
        public static void toggleNotificationSent(Long configurationId, boolean isSent) throws DataAccessException {
            execute(connection -> {
                try (PreparedStatement statement = connection.prepareStatement("UPDATE WINTRE_NOTIFICATION SET IS_LOW_BANDWIDTH_ALERT_SENT = ? WHERE CONFIGURATION_ID = ?")) {
                    statement.setBoolean(1, isSent);
                    statement.setLong(2, configurationId);
                    return statement.executeUpdate();
                }
            });
        }
    }

    /**
     * Profiles of a configuration, with the days as comma-separated Day ids, and their slots in a
     * table of their own. Ids are generated on insert.
     */
    public static class UserProfile {

        /**
         * Profiles of the configuration with their slots, or empty when it has none.
         */
        public static Optional<Set<BwUserProfile>> get(Long configurationId) throws DataAccessException, UnexpectedDBDataException {
            // The private overload returns null for no profiles, and Optional.ofNullable turns
            // that into empty.
            return Optional.ofNullable(executeRead("Unexpected user profile data in DB", connection -> get(connection, configurationId)));
        }

        /**
         * Null when the configuration has no profiles.
         */
        private static Set<BwUserProfile> get(Connection connection, long configurationId) throws SQLException {
            // Keyed by profile id in PROFILE_ID order, so the slot query can attach each slot to
            // its profile and the result keeps that order.
            Map<Long, BwUserProfile> profiles = new LinkedHashMap<>();
            try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM WINTRE_USER_PROFILE WHERE CONFIGURATION_ID = ? ORDER BY PROFILE_ID")) {
                statement.setLong(1, configurationId);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        BwUserProfile profile = new BwUserProfile(resultSet.getLong("PROFILE_ID"), configurationId);
                        profile.profileName = resultSet.getString("PROFILE_NAME");
                        String days = resultSet.getString("DAYS");
                        // Empty pieces are dropped and each remaining piece goes through
                        // Integer.parseInt and Day.convert. Example: "2,,5" gives days 2 and 5, ""
                        // gives an empty set and NULL stays null; "x" throws
                        // NumberFormatException, which executeRead reports as bad data.
                        profile.days = days == null ? null : Arrays.stream(days.split(",")).filter(day -> !day.isEmpty()).map(day -> Day.convert(Integer.parseInt(day))).collect(Collectors.toCollection(LinkedHashSet::new));
                        // Every profile starts with an empty slot set, so one with no slots has an
                        // empty set rather than null.
                        profile.timeSlots = new LinkedHashSet<>();
                        profiles.put(resultSet.getLong("PROFILE_ID"), profile);
                    }
                }
            }
            // No profiles means null, and the slot query is skipped.
            if (profiles.isEmpty()) {
                return null;
            }
            // One join query loads the slots of all this configuration's profiles at once, in
            // SLOT_ID order, instead of one query per profile.
            try (PreparedStatement statement = connection.prepareStatement("SELECT S.* FROM WINTRE_USER_PROFILE_SLOT S JOIN WINTRE_USER_PROFILE P ON S.PROFILE_ID = P.PROFILE_ID WHERE P.CONFIGURATION_ID = ? ORDER BY S.SLOT_ID")) {
                statement.setLong(1, configurationId);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        BwUserProfileSlot slot = new BwUserProfileSlot(resultSet.getLong("SLOT_ID"), resultSet.getLong("PROFILE_ID"));
                        slot.from = resultSet.getString("FROM_TIME");
                        slot.to = resultSet.getString("TO_TIME");
                        slot.bandwidth = resultSet.getInt("BANDWIDTH");
                        // The join limits rows to profiles of this configuration, the same set
                        // loaded above in this unit of work.
                        profiles.get(slot.profileId).timeSlots.add(slot);
                    }
                }
            }
            return new LinkedHashSet<>(profiles.values());
        }

        /**
         * Stores the profile under its configurationId, with every slot.
         */
        public static void add(BwUserProfile profile) throws DataAccessException {
            // The profile row and its slot rows are written in one unit of work.
            execute(connection -> {
                final long profileId;
                try (PreparedStatement statement = connection.prepareStatement("INSERT INTO WINTRE_USER_PROFILE (CONFIGURATION_ID, PROFILE_NAME, DAYS) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                    statement.setLong(1, profile.configurationId);
                    statement.setString(2, profile.profileName);
                    // Days are stored as their ids joined by commas. Example: days with ids 1 and
                    // 3 give "1,3"; an empty set gives "", which reads back as an empty set; null
                    // stays NULL.
                    statement.setString(3, profile.days == null ? null : profile.days.stream().map(day -> String.valueOf(day.id)).collect(Collectors.joining(",")));
                    statement.executeUpdate();
                    // The generated id serves only as the slots' PROFILE_ID; it is not written
                    // back to the profile object, and slot ids held by the objects are not stored.
                    profileId = generatedId(statement);
                }
                // With null slots, only the profile row is stored.
                if (profile.timeSlots != null) {
                    try (PreparedStatement statement = connection.prepareStatement("INSERT INTO WINTRE_USER_PROFILE_SLOT (PROFILE_ID, FROM_TIME, TO_TIME, BANDWIDTH) VALUES (?, ?, ?, ?)")) {
                        // One statement is reused: its parameters are overwritten and it runs once
                        // per slot.
                        for (BwUserProfileSlot slot : profile.timeSlots) {
                            statement.setLong(1, profileId);
                            statement.setString(2, slot.from);
                            statement.setString(3, slot.to);
                            statement.setInt(4, slot.bandwidth);
                            statement.executeUpdate();
                        }
                    }
                }
                return null;
            });
        }
    }

    /**
     * The "default conf": one properties key per public field of BwValidationValues. A missing key
     * keeps the value of BwValidationValues.DEFAULT(); an empty or null value is written as none.
     */
    public static class ValidationValues {

        /**
         * Written as the first line of every saved file; Properties.load treats it as a comment.
         */
        private static final String HEADER = "# Wintre default conf: one key per BwValidationValues field. A missing key takes the built-in default.\n";

        private static FileX file() {
            return wintreConfFolder().file("wintre_default_conf.properties");
        }

        /**
         * Any read error is logged and gives BwValidationValues.DEFAULT(), which has the bandwidth
         * settings disabled.
         */
        public static synchronized BwValidationValues get(EventLogger event) {
            // A missing file is included: Files.newBufferedReader throws NoSuchFileException, an
            // IOException, so an absent file also yields the defaults.
            try {
                return read();
            } catch (Exception ex) {
                event.dataActions.ERROR_FETCHING_VALIDATION_VALUES(ex);
                return BwValidationValues.DEFAULT();
            }
        }

        public static boolean doesFileExists() {
            return file().exists();
        }

        /**
         * Writes the file only when the value differs; errors are logged only.
         */
        public static synchronized void updateMinimumBandwidth(EventLogger event, int minimumBandwidth) {
            try {
                // read throws when the file is missing, which lands in the catch, so this method
                // only changes an existing file and never creates one.
                BwValidationValues values = read();
                // The same values object is given to isChanged and then to write.
                if (values.isChanged(v -> v.minimumBandwidth = minimumBandwidth)) {
                    event.dataActions.UPDATING_MIN_REQ_BANDWIDTH(minimumBandwidth);
                    write(values);
                }
            } catch (Exception ex) {
                event.dataActions.ERROR_UPDATING_MIN_REQ_BANDWIDTH_IN_FILE(file(), minimumBandwidth, ex);
            }
        }

        /**
         * Writes the file only when the value or the type differs; errors are logged only.
         */
        public static synchronized void updateWarnMinimumBandwidth(EventLogger event, int minimumBandwidth, MinBandwidthWarningType type) {
            try {
                BwValidationValues values = read();
                boolean isChanged = values.isChanged(v -> {
                    // Both are set as present values, so after a write both keys are in the file.
                    v.warningMinimumBandwidth = Optional.of(minimumBandwidth);
                    v.warningType = Optional.of(type);
                });
                if (isChanged) {
                    event.dataActions.UPDATING_WARN_MIN_REQ_BANDWIDTH(minimumBandwidth, type);
                    write(values);
                }
            } catch (Exception ex) {
                event.dataActions.ERROR_UPDATING_WARN_MIN_REQ_BANDWIDTH_IN_FILE(file(), minimumBandwidth, type, ex);
            }
        }

        /**
         * Starts from BwValidationValues.DEFAULT() and overwrites, through reflection, each public
         * field whose name is a key; keys that match no field are ignored.
         */
        private static BwValidationValues read() throws IOException, ReflectiveOperationException {
            Properties properties = new Properties();
            // Files.newBufferedReader decodes UTF-8, so the text is not read with the Latin-1
            // rules of Properties.load(InputStream).
            try (Reader reader = Files.newBufferedReader(file().toPath())) {
                properties.load(reader);
            }
            BwValidationValues values = BwValidationValues.DEFAULT();
            for (Field field : BwValidationValues.class.getFields()) {
                String text = properties.getProperty(field.getName());
                if (text != null) {
                    // The trimmed text is converted by the field's declared generic type. Example:
                    // an Optional<Integer> field gets Optional.of(12) from "12".
                    field.set(values, fromText(field.getGenericType(), text.trim()));
                }
            }
            return values;
        }

        /**
         * Fields that are null or an empty Optional get no line, so the next read restores their
         * DEFAULT() value.
         */
        private static void write(BwValidationValues values) throws IOException, ReflectiveOperationException {
            StringBuilder text = new StringBuilder(HEADER);
            // getFields has no defined order, so the order of keys in the file is not fixed.
            for (Field field : BwValidationValues.class.getFields()) {
                Object value = field.get(values);
                if (value instanceof Optional) {
                    value = ((Optional<?>) value).orElse(null);
                }
                if (value != null) {
                    text.append(field.getName()).append('=').append(toText(value)).append('\n');
                }
            }
            // The whole file, header included, is rewritten.
            file().write(writer -> writer.write(text.toString()));
        }

        private static Object fromText(Type type, String text) throws ReflectiveOperationException {
            // Optional is unwrapped first and its element type converted recursively; the checks
            // after it compare the exact declared type.
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Optional.class) {
                return Optional.of(fromText(((ParameterizedType) type).getActualTypeArguments()[0], text));
            }
            if (type == boolean.class) {
                // parseBoolean gives true only for "true" in any letter case; any other text is
                // false.
                return Boolean.parseBoolean(text);
            }
            if (type == int.class || type == Integer.class) {
                // Bad numeric text throws NumberFormatException, which get turns into the logged
                // defaults and the update methods into a logged error with no write.
                return Integer.valueOf(text);
            }
            if (type == float.class) {
                return Float.valueOf(text);
            }
            if (type == Long.class) {
                return Long.valueOf(text);
            }
            if (type == MinBandwidthWarningType.class) {
                return MinBandwidthWarningType.convert(text);
            }
            // Other types need a public method annotated with PropertiesCreator, invoked
            // statically with the text; getMethods has no fixed order, so a type should carry only
            // one such method.
            for (Method method : ((Class<?>) type).getMethods()) {
                if (method.isAnnotationPresent(PropertiesCreator.class)) {
                    return method.invoke(null, text);
                }
            }
            // Nothing matched, so read fails: get returns the defaults and the update methods
            // write nothing.
            throw new IllegalArgumentException("No properties text conversion for " + type);
        }

        private static String toText(Object value) throws ReflectiveOperationException {
            // A public method annotated with PropertiesValue gives the text, otherwise
            // String.valueOf. Example: Integer 12 becomes "12" and float 0.5 becomes "0.5".
            for (Method method : value.getClass().getMethods()) {
                if (method.isAnnotationPresent(PropertiesValue.class)) {
                    return (String) method.invoke(value);
                }
            }
            return String.valueOf(value);
        }
    }

    /**
     * Values last computed while the throttling XML evaluated its variables, kept in memory only so
     * that later counts can be compared against them. They are null (0 for the counts) until then.
     */
    public static class StaticData {
        /**
         * Each field is volatile on its own, so a reader sees each single value whole but may see
         * fields from different evaluations side by side.
         */
        public static volatile DontLimitable<Positive<Integer>> directAgentConnCount;
        public static volatile int directAgentCount;
        public static volatile DontLimitable<Positive<Integer>> dsConnCount;
        public static volatile int dsCount;
        public static volatile Set<String> dsList;
        public static volatile DontLimitable<Percentage_0_100> dsBandwidth;
        public static volatile int dsAgentCount;
    }

    /**
     * One object is one apply attempt, a row of the tracker table. The general tracking data is a
     * JSON file under the server home, cached after the first read.
     */
    public static class Tracker {

        /**
         * What an attempt applied, stored by name.
         */
        private enum ApplyType {
            /**
             * Stored by name(), so renaming a constant changes what new rows say and no longer
             * matches older rows.
             */
            DISABLED, ALL_DAY, SLOT, NO_SLOT, NO_CONFIGURATION, PRE_APPLYING_ERROR, UNTRACABLE
        }

        private static final String WEBSERVER_STARTED = "STARTED";
        private static final String WEBSERVER_RESTARTED = "RESTARTED";
        /**
         * One shared mapper reads and writes the JSON file.
         */
        private static final ObjectMapper MAPPER = new ObjectMapper();
        /**
         * Cache of the whole file, read once; it is used only in synchronized static methods, so
         * always under the Tracker class lock.
         */
        private static WintreTrackingDataV2 trackingData = null;

        /**
         * Generated LOG_ID of this attempt's row; every instance update targets it.
         */
        private final long logId;

        private Tracker(long logId) {
            this.logId = logId;
        }

        private static FileX trackingFile() {
            return wintreConfFolder().file("wintre_tracking_general.json");
        }

        /**
         * The same cached object on every call; changes to it are stored by updatedGenericData().
         */
        public static synchronized WintreTrackingDataV2.GeneralData getGeneralData() throws IOException {
            // Loaded on first use only, from the file or as a fresh object when there is none;
            // later edits to the file on disk are not picked up.
            if (trackingData == null) {
                FileX file = trackingFile();
                trackingData = file.exists() ? MAPPER.readValue(file, WintreTrackingDataV2.class) : new WintreTrackingDataV2();
            }
            return trackingData.generalData;
        }

        public static synchronized void updatedGenericData() throws IOException {
            // Makes sure the cache is loaded, so a save before any read writes the file's data and
            // not null.
            getGeneralData();
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(trackingFile(), trackingData);
        }

        public static synchronized void updatedGenericData(Consumer<WintreTrackingDataV2.GeneralData> update) throws IOException {
            // Change and save happen under one lock, so two updaters cannot interleave.
            update.accept(getGeneralData());
            updatedGenericData();
        }

        /**
         * Row for a failure while fetching the data to apply; the attempt stays open for the
         * failure that follows.
         */
        public static Tracker preApplyingError(ApplyFailedReason reason) throws DataAccessException {
            // No configuration, slot or bandwidth is known yet; the reason is stored at once.
            return start(ApplyType.PRE_APPLYING_ERROR, null, null, null, reason);
        }

        /**
         * A failure with no row of its own gets a row that is ended at once.
         */
        public static void untracablyFailedApplying(ApplyFailedReason reason) throws DataAccessException {
            // The failure is recorded with the same reason as the start row, and END_TIME is set
            // immediately.
            start(ApplyType.UNTRACABLE, null, null, null, reason).failedApplying(ApplyStatus.EXCEPTION_OCCURRED, reason);
        }

        /**
         * The applying factories differ only in the type stored and which of configuration, slot
         * and bandwidth they fill; the others stay NULL.
         */
        public static Tracker applyingDisabled(Long configurationId) throws DataAccessException {
            return start(ApplyType.DISABLED, configurationId, null, null, null);
        }

        public static Tracker applyingAllDay(Long configurationId, Integer bandwidth) throws DataAccessException {
            return start(ApplyType.ALL_DAY, configurationId, null, bandwidth, null);
        }

        public static Tracker applyingSlot(Long configurationId, Long slotId, Integer bandwidth) throws DataAccessException {
            return start(ApplyType.SLOT, configurationId, slotId, bandwidth, null);
        }

        public static Tracker applyingNoSlot(Long configurationId, Integer bandwidth) throws DataAccessException {
            return start(ApplyType.NO_SLOT, configurationId, null, bandwidth, null);
        }

        public static Tracker applyingNoConfiguration() throws DataAccessException {
            return start(ApplyType.NO_CONFIGURATION, null, null, null, null);
        }

        /**
         * Hands every tracker row, oldest first, to the consumer; each row carries the column names.
         */
        public static void consumeAllRows(ThrowableConsumer<Row, Exception> consumer) throws Exception {
            // Rows are collected inside the unit of work and handed to the consumer only after it
            // returns, so the consumer runs outside the database call and its exceptions propagate
            // unchanged.
            List<Row> rows = execute(connection -> {
                try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM WINTRE_TRACKER ORDER BY LOG_ID");
                     ResultSet resultSet = statement.executeQuery()) {
                    ResultSetMetaData metaData = resultSet.getMetaData();
                    List<String> columns = new ArrayList<>();
                    // JDBC column indexes start at 1; labels follow any alias.
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        columns.add(metaData.getColumnLabel(i));
                    }
                    List<Row> result = new ArrayList<>();
                    while (resultSet.next()) {
                        List<Object> values = new ArrayList<>();
                        for (int i = 1; i <= columns.size(); i++) {
                            values.add(resultSet.getObject(i));
                        }
                        // Every Row shares the same column list.
                        result.add(new Row(columns, values));
                    }
                    return result;
                }
            });
            for (Row row : rows) {
                consumer.accept(row);
            }
        }

        private static Tracker start(ApplyType type, Long configurationId, Long slotId, Integer bandwidth, ApplyFailedReason reason) throws DataAccessException {
            // END_TIME is left out of the insert so that end can later claim the row; START_TIME
            // is the insert time.
            return new Tracker(execute(connection -> {
                try (PreparedStatement statement = connection.prepareStatement("INSERT INTO WINTRE_TRACKER (APPLY_TYPE, CONFIGURATION_ID, SLOT_ID, BANDWIDTH, START_TIME, FAILED_REASON) VALUES (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                    statement.setString(1, type.name());
                    statement.setObject(2, configurationId);
                    statement.setObject(3, slotId);
                    statement.setObject(4, bandwidth);
                    statement.setLong(5, System.currentTimeMillis());
                    statement.setString(6, reason == null ? null : reason.toString());
                    statement.executeUpdate();
                    return generatedId(statement);
                }
            }));
        }

        /**
         * Webserver results overwrite the three webserver columns each time and leave END_TIME
         * alone, so they can be recorded before or after the attempt ends.
         */
        public void successStartingWebserver(int duration) throws DataAccessException {
            updateWebserver(WEBSERVER_STARTED, null, duration);
        }

        public void successRestartingWebserver(int duration) throws DataAccessException {
            updateWebserver(WEBSERVER_RESTARTED, null, duration);
        }

        /**
         * The status name shares the column with STARTED and RESTARTED; shortReason goes into the
         * console text.
         */
        public void failedApplyingToWebserver(WebserverTrackingStatus status, String shortReason, int duration) throws DataAccessException {
            updateWebserver(status.name(), shortReason, duration);
        }

        public void failedApplying(ApplyStatus status) throws DataAccessException {
            end(status, null);
        }

        public void failedApplying(ApplyStatus status, ApplyFailedReason reason) throws DataAccessException {
            end(status, reason);
        }

        public void successfullyApplied() throws DataAccessException {
            end(ApplyStatus.SUCCESS, null);
        }

        private void updateWebserver(String status, String consoleText, int duration) throws DataAccessException {
            execute(connection -> {
                try (PreparedStatement statement = connection.prepareStatement("UPDATE WINTRE_TRACKER SET WEBSERVER_STATUS = ?, WEBSERVER_CONSOLE_TEXT = ?, WEBSERVER_DURATION = ? WHERE LOG_ID = ?")) {
                    statement.setString(1, status);
                    statement.setString(2, consoleText);
                    statement.setInt(3, duration);
                    statement.setLong(4, logId);
                    return statement.executeUpdate();
                }
            });
        }

        /**
         * An attempt ends once; a second end leaves the row as it is and is logged.
         */
        private void end(ApplyStatus status, ApplyFailedReason reason) throws DataAccessException {
            int updatedCount = execute(connection -> {
                // The END_TIME IS NULL condition lets only the first end write status, reason and
                // time.
                try (PreparedStatement statement = connection.prepareStatement("UPDATE WINTRE_TRACKER SET END_TIME = ?, APPLY_STATUS = ?, FAILED_REASON = ? WHERE LOG_ID = ? AND END_TIME IS NULL")) {
                    statement.setLong(1, System.currentTimeMillis());
                    statement.setString(2, status.name());
                    statement.setString(3, reason == null ? null : reason.toString());
                    statement.setLong(4, logId);
                    return statement.executeUpdate();
                }
            });
            // Zero rows means the attempt had already ended, or no row has this id.
            if (updatedCount == 0) {
                WintreInstances.AppServerInstance.getEventLogger().eventData.UNEXPECTED_END_TIME_ALREADY_PRESENT(logId);
            }
        }
    }

    /**
     * Deletes configurations last updated more than maxConfigurationStorageDays ago, with their
     * notification, profiles and slots, but never the latest one. Tracker rows are kept.
     */
    public static class Cleaner {
        public static int clean(EventLogger event) throws DataAccessException {
            // Example: maxConfigurationStorageDays 30 gives a cutoff 2,592,000,000 ms before now;
            // rows last updated before it are candidates.
            final long oldestKept = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(ValidationValues.get(event).maxConfigurationStorageDays);
            return execute(connection -> {
                // The MAX subquery keeps the latest row however old it is; on an empty table MAX
                // is NULL, the comparison is unknown and nothing is deleted.
                try (PreparedStatement statement = connection.prepareStatement("DELETE FROM WINTRE_CONFIGURATION WHERE LAST_UPDATED_TIME < ? AND CONFIGURATION_ID < (SELECT MAX(CONFIGURATION_ID) FROM WINTRE_CONFIGURATION)")) {
                    statement.setLong(1, oldestKept);
                    return statement.executeUpdate();
                }
            });
        }
    }
}
