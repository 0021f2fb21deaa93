/*
 * Collects the log messages of the bandwidth-throttling subsystem, and many of the exceptions and
 * validation results it raises, into one object whose groups are reached through public fields
 * such as initialization.variables, schedule.throttlingEnabled or api.saveCompleteDetail. Each
 * group is a non-static inner class, so every group writes through the same LoggerX and reads the
 * same EventData as its enclosing EventLogger. Some methods only write a line tagged by area
 * ([INIT], [APPLY], [CONF], [SCHEDULE], [API], [DATA], [Alert], [MOD], [EVENT], [TRACK]), some
 * build and return an exception or ValidationResponse for the caller to throw or return, and some
 * also record an outcome through WintreData.Tracker. Failures while recording those outcomes are
 * caught inside these methods and logged through the eventData group instead of being passed back
 * to the caller.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.utility.APIUtil;
import com.me.devicemanagement.framework.utility.collections.Pair;
import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.exception.InvalidOperationException;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.framework.utility.string.StringUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.BandwidthAndConnectionInput;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.CompleteDetail;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.CompleteDetailToSave;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.ToggleData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AllocationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AppliedStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.CalculationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.Day;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.MinBandwidthWarningType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwNotification;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfileSlot;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.CurrentBandwidth;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.ValidationResponse;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule.Scheduler;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WebserverSS;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WebserverStartedStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.Wintre;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.BandwidthInXml;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.VariableXML;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.BW_LIMITING_SWITCH;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.REQ_RATE_LIMITING_SWITCH;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreZonesProvider;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.apply.ApplicableProfiles;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.constants.WintreConstants;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.RequestGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.markers.NgxMarkers;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Bandwidth;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;
import com.me.ems.framework.common.api.utils.APIException;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

/**
 * The field initializers that create the group objects run before the constructor body assigns
 * logger, which works because each group reaches logger through EventLogger.this when one of its
 * methods runs, not when the group object is built. A method called from inside the constructor
 * would therefore still see a null logger.
 */
public class EventLogger {
    private final LoggerX logger;
    /**
     * Each EventLogger creates its own EventData; it is consulted by GetCompeteDetails.RECEIVED
     * through isFirstAPI() and by SaveCompleteDetail.SUCCESSFULLY_SAVED through
     * isOneConfigurationPresent().
     */
    private final EventData data;

    public static final String WEBSERVER_NAME = "Nginx";

    /**
     * Only stores the given logger and creates the EventData; every group field already holds its
     * object by the time this body runs, so nothing else needs wiring here.
     */
    public EventLogger(final LoggerX logger) {
        this.logger = logger;
        this.data = new EventData();
    }

    public LoggerX getLogger() {
        return this.logger;
    }

    /*   APIS RELATED TO SOME FAULT BRIDGE ACTIONS  */
    public class FaultBridge {
        /**
         * The one severe message of the [BRIDGE] group; the other three trace the switch of the
         * throttling log level to debug and back.
         */
        public void WINTRE_COMPLETELY_DISABLED_DURING_STARTUP() {
            logger.severe("[BRIDGE] Wintre completely disabled during startup");
        }

        public void ENABLING_DEBUG_LEVEL_LOG() {
            logger.info("[BRIDGE] Enabling Throttling logs to debug level");
        }

        public void ENABLED_DEBUG_LEVEL_LOG() {
            // Written at fine level through a lambda, so this test line appears only if the logger
            // actually passes fine messages on; comparing it with the ENABLING line above shows
            // whether the switch to debug took effect.
            logger.fine(() -> "[BRIDGE] Test log in debug level");
        }

        public void REVERTING_LOG_LEVEL_TO_INFO() {
            logger.info("[BRIDGE] Reverting log level to info");
        }
    }

    /**
     * Not the same class as api.faultBridge: that one is the API group's class of the same simple
     * name and logs the reload request under [API], while this one logs the bridge actions
     * themselves.
     */
    public FaultBridge faultBridge = new FaultBridge();

    /**
     * Holds the [INIT] messages plus nested groups as fields (variables, agentGroup, majorGroup,
     * minorGroup, requestGroup, profile, resource, minorXml, backup, failed, success); those
     * nested classes are inner classes of this inner class, so they still reach the outer logger.
     */
    public class Initialization {
        public void PRODUCT_NOT_ALLOWED() {
            // The product code is looked up from ProductUrlLoader at the moment of logging, so the
            // line names the product that was turned away rather than any value cached earlier.
            final String productCode = ProductUrlLoader.getInstance().getValue("productcode");
            logger.info("[INIT] Product not allowed, so skipping bandwidth limitation : " + productCode);
        }

        public void INITIALIZATION_STARTED() {
            // Three empty lines and a countdown come before the real start message so that a new
            // initialization stands out from earlier entries when the same log file is read.
            logger.info("");
            logger.info("");
            logger.info("");
            logger.info("3");
            logger.info("2");
            logger.info("1");
            logger.info("Go... Wintre on the way");
            logger.info("[INIT] Webserver Integrated Request Regulator initialization instance creation started");
        }

        public void INITIALIZATION_SKIPPED() {
            logger.info("[INIT] Webserver Integrated Request Regulator initialization skipped because default conf not available. May be due to un-supported product");

        }

        /**
         * conf.exists() is evaluated while the message is built, so the line records whether the
         * file was present at this moment; conf must not be null because its method is called
         * directly.
         */
        public void THROTTLING_MAIN_CONF(final FileX conf) {
            logger.info("[INIT] Wintre main conf : [" + conf + "] : IsExists : " + conf.exists());
        }

        public void INITIALIZING_ACTION(final WebserverSS action) {
            logger.info("[INIT] Initializing with action : " + action);
        }

        public void GOING_TO_READ_MAIN_CONF() {
            logger.fine(() -> "[INIT] Going to read main conf");
        }

        public void SUCCESSFULLY_READ_MAIN_XML() {
            logger.info("[INIT] Successfully read main xml");
        }

        public void GOING_TO_CONVERT_XML_TO_JAVA_CONF() {
            logger.fine(() -> "[INIT] Going to convert xml to java conf");
        }

        public void READ_CONSTANTS(final WintreConstants wintreConstants) {
            // The constants object renders its own multi-line text through asLoggableString(),
            // placed after a newline so it starts on a fresh log line; READ_MARKERS below does the
            // same for the markers.
            logger.info("[INIT] Successfully Read Constants\n" + wintreConstants.asLoggableString());
        }

        public void READ_MARKERS(final NgxMarkers markers) {
            logger.info("[INIT] Successfully Read Markers\n" + markers.asLoggableString());
        }

        /**
         * The Optional pairs a skip condition (first) with the set of values it applies to
         * (second); the two detail lines are written only when it is present, so an empty Optional
         * yields a single line ending in false.
         */
        public void WINTRE_CONF_CONSTRUCTOR_CALLED(final Optional<Pair<String, Set<String>>> skipThrottling) {
            logger.info("[INIT] WintreConfiguration constructor called. Is Skip Throttling available : " + skipThrottling.isPresent() + ".");
            if (skipThrottling.isPresent()) {
                logger.info("[INIT] Skip Throttling condition : " + skipThrottling.get().getFirst());
                logger.info("[INIT] Skip Throttling values    : " + skipThrottling.get().getSecond());
            }
        }

        /**
         * Overloads come in pairs: the forms without an exception log a plain severe line, while
         * the forms taking an exception go through logger.exception so the cause travels with the
         * message.
         */
        public void ERROR_INITIALIZING_LOCAL_WINTRE() {
            logger.severe("[INIT] Couldn't initialize Local Wintre. Internal Error");
        }

        public void ERROR_INITIALIZING_LOCAL_WINTRE(final Exception e) {
            logger.exception("[INIT] Couldn't initialize Local Wintre", e);
        }

        public void ERROR_REINITIALIZING_LOCAL_WINTRE(final Exception e) {
            logger.exception("[INIT] Couldn't re-initialize Local Wintre", e);
        }

        public void ERROR_REINITIALIZING_LOCAL_WINTRE() {
            logger.severe("[INIT] Couldn't re-initialize Local Wintre");
        }

        public void UNABLE_TO_RESTORE_CONF_AND_PARTIAL_SHUTDOWN() {
            logger.severe("[INIT] Unable to retore conf, so unable to do partial shutdown");
        }

        /*   APIS RELATED TO VARIABLES  */
        public class Variables {
            public void START_READING() {
                // Most messages in this variables group are fine-level traces built inside
                // lambdas, so the string concatenation runs only when the logger evaluates the
                // lambda.
                logger.fine(() -> "[INIT] Start Reading Variables");
            }

            public void VARIABLE_WITHIN_MAIN_CONF_PRESENT() {
                logger.fine(() -> "[INIT] Variable within main conf present");
            }

            public void VARIABLE_LINK_FOR_MAIN_CONF_PRESENT(final FileX[] paths) {
                // Logs only whether any link paths exist, not the paths themselves: a null array
                // or an array of length zero both print false, and one or more entries print true.
                logger.fine(() -> "[INIT] Variable within main conf present : Is Paths present : " + (paths != null && paths.length > 0));
            }

            public void READING_VARIABLE_LINK_FILE(final FileX file) {
                logger.fine(() -> "[INIT] Reading variable link file : " + file);
            }

            public void VARIABLE_WITHIN_VARIABLE_LINK_CONF_PRESENT(final FileX file) {
                logger.fine(() -> "[INIT] Variable within variable link conf present : " + file);
            }

            public void READING_CLASS(final VariableXML.Clazz clazz) {
                logger.fine(() -> "[INIT] Reading class for a variable : " + clazz.name);
            }

            /**
             * Builds and returns the exception instead of throwing it, so the caller writes throw
             * at the call site and the compiler sees that path end there; nothing is logged here,
             * so the message and cause surface only where the exception is finally reported.
             */
            public InvalidWintreConfigException UNABLE_TO_INSTANTIATE_CLASS(final VariableXML.Clazz clazz, final Exception e) {
                final Object claz = clazz.name == null ? null : clazz.name;
                return new InvalidWintreConfigException("[INIT] Wrong Variable, Unable to instantiate class : " + claz, e);
            }

            public void NO_METHOD_AVAILABLE(final VariableXML.Clazz clazz) {
                logger.info("[INIT] No method available for : " + clazz.name);
            }

            public void METHOD_AVAILABLE(final VariableXML.Clazz clazz) {
                logger.fine(() -> "[INIT] Method available for : " + clazz.name);
            }

            public InvalidWintreConfigException UNABLE_TO_GET_METHOD(final VariableXML.Clazz clazz,
                                                                     final VariableXML.Clazz.Method method, final Exception e) {
                // The label is the class name, a hash sign and the method name, so a class named
                // Foo with a method named bar gives Foo#bar; a null name is concatenated as the
                // text null. The exception keeps e as its cause.
                final String metho = clazz.name + "#" + (method.name == null ? null : method.name);
                return new InvalidWintreConfigException("[INIT] Wrong Variable, Unable to get method : " + metho + " (No Parameters)", e);
            }

            /**
             * Same label format as UNABLE_TO_GET_METHOD; the two differ only in the message text,
             * so callers must pick the one matching the step that failed, lookup or invocation.
             */
            public InvalidWintreConfigException UNABLE_TO_INVOKE_METHOD(final VariableXML.Clazz clazz,
                                                                        final VariableXML.Clazz.Method method, final Exception e) {
                final String metho = clazz.name + "#" + (method.name == null ? null : method.name);
                return new InvalidWintreConfigException("[INIT] Unable to invoke method : " + metho + " (No Parameters)", e);
            }

            /**
             * Logged at info, unlike the fine-level steps around it, so each resolved variable
             * value is kept in the log together with the class and no-argument method that
             * produced it.
             */
            public void VARIABLE_CREATED(final VariableXML.Clazz clazz, final VariableXML.Clazz.Method method,
                                         final String variable) {
                logger.info("[INIT] Variable created : " + clazz.name + '#' + method.name + " (No parameter) ==> " + variable);
            }
        }

        public Variables variables = new Variables();

        /*   APIS RELATED TO Agent Group  */
        public class AgentGroupEvent {
            public void START_READING() {
                logger.fine(() -> "[INIT] Start Reading Agent Group");
            }

            /**
             * The variable name is bracketed in the message so an empty or whitespace name is
             * still visible in the log.
             */
            public void LOADING_AGENT_GROUP_FROM_VARIABLE(final String variable) {
                logger.info("[INIT] Loading agent group from variable : [" + variable + "]");
            }

            /**
             * Returned for the caller to throw when the named variable cannot be found; no line is
             * logged here.
             */
            public InvalidWintreConfigException LOAD_FROM_VARIABLE_NOT_AVAILABLE(final String variable) {
                return new InvalidWintreConfigException("[INIT] Variable [" + variable + "] not found");
            }

            public void LOADING_AGENT_GROUP_FROM_STATIC_IDS() {
                logger.fine(() -> "[INIT] Loading agent group from static Ids");
            }

            /**
             * Returns IllegalArgumentException rather than InvalidWintreConfigException, so a
             * handler that catches only InvalidWintreConfigException will not catch this one; the
             * message fixes the reserved name as others.
             */
            public IllegalArgumentException AGENT_GROUP_SHOULD_NOT_HAVE_NAME_OTHERS() {
                return new IllegalArgumentException("[INIT] Name should not be [others]");
            }

            /**
             * The agent group is printed twice: its toString inside the brackets and its
             * asLoggableString() dump on the following lines.
             */
            public void CREATED_AGENT_GROUP(final AgentGroup agentGroup) {
                logger.info("[INIT] Created Agent Group [" + agentGroup + "]\n" + agentGroup.asLoggableString());
            }

            /**
             * newName is the group being created and name is the existing group that already holds
             * some of the same ids; swapping the arguments would swap the groups in the message.
             */
            public InvalidWintreConfigException AGENT_GROUP_ALREADY_AVAILABLE(final String newName, final String name) {
                return new InvalidWintreConfigException("[INIT] Some ids in group [" + newName + "] is already available in group [" + name + "]");
            }
        }

        public AgentGroupEvent agentGroup = new AgentGroupEvent();

        /*   APIS RELATED TO Major Group  */
        public class MajorGroup {
            public void CREATING_MAJOR_GROUP(final String displayName) {
                logger.info("[INIT] Creating Major Group : " + displayName);
            }

            public void CREATED_MAJOR_GROUP(final String majorProfileDisplayName) {
                logger.fine(() -> "[INIT] Created Major Group : " + majorProfileDisplayName);
            }

            /**
             * Logs e with its stack trace, but the returned exception is built from the display
             * name alone without e as its cause, so the original failure is visible only in this
             * log entry.
             */
            public InvalidWintreConfigException MAJOR_GROUP_ALREADY_EXISTS_CREATION_FAILED(final String majorGroupDisplayName, final Exception e) {
                logger.exception("[INIT] Major Group Creation Failed : " + majorGroupDisplayName, e);
                return new InvalidWintreConfigException("Major Group [" + majorGroupDisplayName + "] already exists");
            }
        }

        public MajorGroup majorGroup = new MajorGroup();

        /*   APIS RELATED TO Minor Group  */
        public class MinorGroup {
            public void CREATING_MINOR_GROUP(final String name) {
                logger.info("[INIT] Creating Minor Group : " + name);
            }

            public void CREATED_MINOR_GROUP(final String name) {
                logger.fine(() -> "[INIT] Created Minor Group : " + name);
            }

            /**
             * Names both the child group and the parent it was being added to, returned for the
             * caller to throw; nothing is logged here.
             */
            public InvalidWintreConfigException MINOR_GROUP_ALREADY_EXISTS_CREATION_FAILED(final String name,
                                                                                           final String parentName) {
                return new InvalidWintreConfigException("[INIT] Child Group [" + name + "] already exists in Parent [" + parentName + "]");
            }
        }

        public MinorGroup minorGroup = new MinorGroup();

        /*   APIS RELATED TO Request Group  */
        public class RequestGroupEvent {
            /**
             * The only message in the request group holder, a fine-level trace once a request
             * group exists.
             */
            public void CREATED_REQUEST_GROUP(final String name) {
                logger.fine(() -> "[INIT] Created Request Group : " + name);
            }
        }

        public RequestGroupEvent requestGroup = new RequestGroupEvent();

        /*   APIS RELATED TO Profile  */
        public class Profile {
            public class Major {
                /**
                 * Logs the raw XML of the major profile at info, so the whole definition being
                 * parsed appears in the log before any creation error.
                 */
                public void CREATING(final String rawXml) {
                    logger.info("[INIT] Creating Major Profile : " + rawXml);
                }

                public void ADDING(final WintreProfile profile) {
                    logger.fine(() -> "[INIT] Adding major profile : " + profile.getName());
                }

                /**
                 * Returned for the caller to throw when a major profile lacks configuration for
                 * one or more groups; the profile name is the only detail carried.
                 */
                public InvalidWintreConfigException CONFIGURATION_FOR_SOME_GROUP_MISSING(final String name) {
                    return new InvalidWintreConfigException("[INIT] Configuration for some groups are missing in Major Profile [" + name + "]");
                }

                public void CREATED(final String name) {
                    logger.info("[INIT] Created Major Profile : " + name);
                }

                /**
                 * Takes no argument, unlike the minor profile's CREATION_FAILED below, which also
                 * logs the raw XML that failed.
                 */
                public void CREATION_FAILED() {
                    logger.severe("[INIT] Major Profile Creation Failed");
                }
            }

            public Major major = new Major();

            public class Minor {
                public void CREATING(final String name) {
                    logger.info("[INIT] Creating Minor Profile : " + name);
                }

                public void CREATED(final String name) {
                    logger.fine(() -> "[INIT] Created Minor Profile : " + name);
                }

                /**
                 * The raw XML is logged at severe so the failing minor profile definition is kept
                 * even when fine-level traces are off.
                 */
                public void CREATION_FAILED(final String rawXml) {
                    logger.severe("[INIT] Minor Profile Creation Failed : " + rawXml);
                }
            }

            public Minor minor = new Minor();

            /**
             * Reads agentGroup.name directly inside the lambda, so the argument is dereferenced
             * only when the message is built.
             */
            public void CONVERTING_TO_MAP_FOR_BW_AGENT_GROUP(final BandwidthInXml.AgentGroupTag agentGroup) {
                logger.fine(() -> "[INIT] Converting to map for bandwidth agent group [" + agentGroup.name + "]");
            }

            public void CONVERTING_TO_MAP_FOR_AGENT_GROUP_PAIR(final Group<?> agentGroup, final WintreZonesProvider.TYPE throttling, final WintreZonesProvider.TYPE limiting) {
                // The throttling argument is printed under Overall and the limiting argument under
                // Per Agent; the argument order must match that mapping.
                logger.fine(() -> "[INIT] Converting to map for agent group pair [" + agentGroup + "] : Overall [" + throttling + "] : Per Agent [" + limiting + "]");
            }
        }

        public Profile profile = new Profile();

        /*   APIS RELATED TO Resource  */
        public class ResourceEvent {
            public void CREATING_RESOURCE(final boolean isResourceAvailable) {
                logger.fine(() -> "[INIT] Creating resource : isResourceAvailable : " + isResourceAvailable);
            }

            public void CREATING_UNALLOCATED_RESOURCE() {
                logger.fine(() -> "[INIT] Creating unallocated resource");
            }

            /**
             * Two overloads: the one without arguments covers the resource as a whole and the one
             * taking an AgentGroup adds that group's name; both are returned for the caller to
             * throw.
             */
            public IllegalArgumentException CONNECTION_COUNT_RESOURCE_SHOULD_BE_AVAILABLE() {
                return new IllegalArgumentException("[INIT] Connection Count Resource should be available if bandwidth is throttled");
            }

            public IllegalArgumentException CONNECTION_COUNT_RESOURCE_SHOULD_BE_AVAILABLE(final AgentGroup group) {
                return new IllegalArgumentException("[INIT] Connection Count Resource should be available if bandwidth is throttled for agent group : " + group.getName());
            }

            public void CREATED_RESOURCE() {
                logger.fine(() -> "[INIT] Created resource");
            }

            public void LOCKING_RESOURCE() {
                logger.fine(() -> "[INIT] Locking resource");
            }
        }

        public ResourceEvent resource = new ResourceEvent();

        /**
         * Messages and exceptions for reading minor XML files; READING and FAILED_READING bracket
         * one file, while the two factories return exceptions for the caller to throw.
         */
        public class MinorXml {
            public void READING(final FileX minor) {
                logger.info("[INIT] Reading minor xml [" + minor + "]");
            }

            /**
             * Returned when a minor XML names a major group that the major profile does not
             * configure.
             */
            public InvalidWintreConfigException MAJOR_GROUP_NOT_FOUND(final String name) {
                return new InvalidWintreConfigException("[INIT] Major Group [" + name + "] should be configured in Major Profile");
            }

            public void FAILED_READING(final FileX minorXmlFile) {
                logger.severe("[INIT] Failed Reading minor xml [" + minorXmlFile + "]");
            }

            /**
             * Returns InvalidOperationException, a different type from the configuration
             * exceptions in the other groups, for the caller to throw.
             */
            public InvalidOperationException UNEXPECTED_OPERATION() {
                return new InvalidOperationException("[INIT] Unexpected Operation");
            }
        }

        public MinorXml minorXml = new MinorXml();

        public class Backup {
            /**
             * webserverConf is the source being copied and originalWebserverConf the backup
             * target; FAILED below takes the same two paths in the same order.
             */
            public void BACKING_UP(final FileX webserverConf, final FileX originalWebserverConf) {
                logger.info("[INIT] Backing up Nginx conf from [" + webserverConf + "] to [" + originalWebserverConf + "]");
            }

            public void FAILED(final FileX webserverConf, final FileX originalWebserverConf) {
                logger.severe("[INIT] Backing up Nginx conf FAILED from [" + webserverConf + "] to [" + originalWebserverConf + "]");
            }
        }

        public Backup backup = new Backup();

        public class Failed {
            public void FAILED_INITIALIZATION(final Exception e) {
                logger.exception("[INIT] Wintre failed initialization.", e);
            }

            public void UNABLE_TO_APPLY_THROTTLING(final WebserverStartedStatus status) {
                // The status object's toString output follows on new lines so its full content is
                // logged with the failure.
                logger.severe("[INIT] Unable to apply throttling : \n" + status.toString());
            }

            public void CANT_READ_CONFIGURATION_XML(final FileX configurationXML) {
                logger.severe("[INIT] Failed Initialization. Cause: Cant read configuration file : " + configurationXML);
            }
        }

        public Failed failed = new Failed();

        public class Success {
            /**
             * Besides logging, records in the tracking data the first time throttling was ever
             * applied at startup.
             */
            public void THROTTLING_APPLIED_ONSTART() {
                logger.info("[INIT] Throttling applied successfully on start");
                try {
                    // settingsIntroducedTime is written only while it is still null, so the first
                    // successful start sets it to the current epoch milliseconds and later starts
                    // leave it unchanged.
                    if (WintreData.Tracker.getGeneralData().settingsIntroducedTime == null) {
                        WintreData.Tracker.updatedGenericData((WintreTrackingDataV2.GeneralData trackingData) -> trackingData.settingsIntroducedTime = System.currentTimeMillis());

                    }
                } catch (final Exception e) {
                    // Any failure reading or updating the tracking data is logged through the
                    // event logger returned by WintreInstances.AppServerInstance, not through this
                    // object's groups, and is not rethrown, so a tracking error does not change
                    // the success that was reported.
                    WintreInstances.AppServerInstance.getEventLogger().eventData.EXCEPTION_STORING_EVENT_IN_FILE(e);
                }
            }
        }

        public Success success = new Success();
    }

    public Initialization initialization = new Initialization();

    /*   APIS RELATED TO Applying Profiles  */
    public class ApplyProfile {
        public void DEFAULT() {
            logger.info("[APPLY] Applying Default Profile");
        }

        /**
         * The applicable profiles render their own multi-line text through asLoggableString(),
         * which follows the heading line.
         */
        public void INITIALIZE(final ApplicableProfiles applicableProfiles) {
            logger.info("[APPLY] Applying Profiles\n" + applicableProfiles.asLoggableString());
        }

        public void RELOADING_AGENT_GROUP(final AgentGroup agentGroup) {
            logger.info("[APPLY] Reloading agent group : " + agentGroup);
        }

        public void APPLYING_MAJOR_PROFILE(final WintreProfile profile,
                                           final com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MajorGroup majorGroup) {
            logger.fine(() -> "[APPLY] Applying Major Profile [" + profile + "] for [" + majorGroup + "]");
        }

        public void CLEARING_APPLIED_ZONES() {
            logger.fine(() -> "[APPLY] Clearing all applied zones");
        }

        public void APPLYING_PROFILE_FOR(final int level, final WintreProfile wintreProfile, final Group<?> group) {
            // The prefix comes from StringUtil.repeatTab(level) and is built inside the lambda
            // together with the profile and group names, so none of that work runs unless the fine
            // message is evaluated.
            logger.fine(() -> "[APPLY] " + StringUtil.repeatTab(level) + "Applying Profile [" + wintreProfile.getName() + "] for [" + group.getName() + "]");
        }

        public void APPLYING_UNALLOCATED_PROFILE_FOR(final int secondLine, final Group<?> group) {
            // Uses the same prefix scheme as APPLYING_PROFILE_FOR, with the depth value passed in
            // as secondLine.
            logger.fine(() -> "[APPLY] " + StringUtil.repeatTab(secondLine) + "Applying Unallocated Profile for [" + group.getName() + "]");
        }

        public void ERROR_INITIALIZING() {
            logger.severe("[APPLY] Error while initializing resource");
        }
    }

    public ApplyProfile applyProfile = new ApplyProfile();

    /*   APIS RELATED TO Conf Modification  */
    public class ConfModify {
        /**
         * Writes four lines that together show every switch consulted before the webserver conf is
         * changed.
         */
        public void PRE_CHECK_BEFORE_MODIFICATION(final WintreConfiguration wintreConfiguration) {
            // Bandwidth counts as enabled in the main conf only when the constant equals
            // BW_LIMITING_SWITCH.ON; any other value prints false. The request-rate line below
            // follows the same rule with REQ_RATE_LIMITING_SWITCH.ON.
            logger.info("[CONF] Is Bandwidth enabled in main conf      : " + (wintreConfiguration.getConstants().getBandwidthLimiting() == BW_LIMITING_SWITCH.ON));
            logger.info("[CONF] Is Bandwidth enabled from UI           : " + wintreConfiguration.isBandwidthThrottlingEnabledInUI());
            // Passes this EventLogger to WintreData.ValidationValues.get and reads
            // isBandwidthSettingsEnabled from the result, so the three bandwidth lines, from main
            // conf, UI and default conf, can be compared when they disagree.
            logger.info("[CONF] Is Bandwidth enabled from default conf : " + WintreData.ValidationValues.get(EventLogger.this).isBandwidthSettingsEnabled);
            logger.info("[CONF] Is Request rate enabled                : " + (wintreConfiguration.getConstants().getRequestRateLimiting() == REQ_RATE_LIMITING_SWITCH.ON));

        }

        public void MODIFYING(final boolean isBandwidthLimitingEnabled, final boolean isRequestRateLimitingEnabled) {
            logger.info("[CONF] Modifying Conf. Bandwidth Limiting : " + isBandwidthLimitingEnabled + ", Request Rate Limiting : " + isRequestRateLimitingEnabled);
        }

        public void CREATING_AGENT_MAP() {
            logger.info("[CONF] Creating AGENT Map");
        }

        public void FAILED_CREATING_AGENT_MAP() {
            logger.severe("[CONF] Failed creating AGENT Map");
        }

        public void CREATING_DATA_FOR_REQUEST_GROUP(final RequestGroup requestGroup) {
            logger.info("[CONF] Creating Data for Request Group : [" + requestGroup.getPath() + "]");
        }

        public void FAILED_CREATING_DATA_FOR_REQUEST_GROUP(final RequestGroup requestGroup) {
            logger.severe("[CONF] Failed creating Data for Request Group : [" + requestGroup.getPath() + "]");
        }

        public void CREATING_NGINX_TYPE_STRING() {
            logger.info("[CONF] Creating Nginx Type String");
        }

        /**
         * The following pairs (overriding, restoring) each have a plain line and an exception
         * form, so a failure is logged with its cause while the path lines show which files were
         * involved.
         */
        public void OVERRIDING_WEBSERVER_CONF(final FileX webserverConf) {
            logger.info("[CONF] Overriding Nginx Conf [" + webserverConf + "]");
        }

        public void FAILED_OVERRIDING_WEBSERVER_CONF(final Exception e) {
            logger.exception("[CONF] Failed Overriding Nginx Conf.", e);
        }

        public void RESTORING_WEBSERVER_CONF(final FileX from, final FileX to) {
            logger.info("[CONF] Restoring Nginx Files From [" + from + "] To [" + to + "]");
        }

        public void EXCEPTION_IN_RESTORING_WEBSERVER_CONF(final Exception e) {
            logger.exception("[CONF] Exception while restoring old conf", e);
        }

        /**
         * Logged at info even though it reports a failure, while the exception overload below logs
         * the cause with its stack trace.
         */
        public void FAILED_RESTORING_WEBSERVER_CONF(final FileX from, final FileX to) {
            logger.info("[CONF] Failed Restoring Nginx Files From [" + from + "] To [" + to + "]");
        }

        public void FAILED_RESTORING_WEBSERVER_CONF(final Exception e) {
            logger.exception("[CONF] Failed Restoring one of Nginx conf", e);
        }

        /**
         * Besides logging, records the webserver timing in the tracker passed in by the caller.
         */
        public void SUCCESSFULLY_MODIFIED_AND_RESTARTED(final int duration, final WebserverSS startState, final WintreData.Tracker tracker) {
            logger.info("[CONF] Successfully modified and restarted");
            try {
                // A startState of START is recorded as a start with its duration; any other state
                // is recorded as a restart.
                if (startState == WebserverSS.START) {
                    tracker.successStartingWebserver(duration);
                } else {
                    tracker.successRestartingWebserver(duration);
                }
            } catch (final Exception e) {
                // Refers to this EventLogger's own eventData group, so tracking failures here are
                // logged through the same logger as the message above.
                eventData.EXCEPTION_STORING_EVENT_IN_DB(e);
            }
        }

        public void FAILED_CONF_MODIFICATION(final int duration, final WebserverStartedStatus status,
                                             final WebserverSS startState, final WintreData.Tracker tracker) {
            logger.severe("[CONF] Failed modification : isStarted : " + status.isStarted + " isThrottled: " + status.isThrottlingApplied);
            try {
                final WebserverTrackingStatus trackingStatus;
                // Picks one of six statuses from the two flags and startState. Neither started nor
                // throttled gives UNABLE_TO_START or UNABLE_TO_RESTART_AND_APPLY_THROTTLING; not
                // started but throttled gives APPLIED_THROTTLING_BUT_UNABLE_TO_START or _RESTART;
                // started, whatever the throttled flag, gives STARTED or
                // RESTARTED_BUT_FAILED_THROTTLING. For example, isStarted true,
                // isThrottlingApplied false and a state other than START give
                // RESTARTED_BUT_FAILED_THROTTLING.
                if (!status.isStarted && !status.isThrottlingApplied) {
                    trackingStatus = (startState == WebserverSS.START)
                            ? WebserverTrackingStatus.UNABLE_TO_START_AND_APPLY_THROTTLING
                            : WebserverTrackingStatus.UNABLE_TO_RESTART_AND_APPLY_THROTTLING;
                } else if (!status.isStarted) {
                    trackingStatus = (startState == WebserverSS.START)
                            ? WebserverTrackingStatus.APPLIED_THROTTLING_BUT_UNABLE_TO_START
                            : WebserverTrackingStatus.APPLIED_THROTTLING_BUT_UNABLE_TO_RESTART;
                } else {
                    trackingStatus = (startState == WebserverSS.START)
                            ? WebserverTrackingStatus.STARTED_BUT_FAILED_THROTTLING
                            : WebserverTrackingStatus.RESTARTED_BUT_FAILED_THROTTLING;
                }
                // Stores the chosen status together with the text from status.shortConsoleText(90)
                // and the duration given by the caller.
                tracker.failedApplyingToWebserver(trackingStatus, status.shortConsoleText(90), duration);
            } catch (final Exception e) {
                eventData.EXCEPTION_STORING_EVENT_IN_DB(e);
            }
        }

        /**
         * Records ApplyStatus.UNABLE_TO_MODIFY_CONF on the tracker without a reason object;
         * tracker failures are logged and swallowed.
         */
        public void UNABLE_TO_MODIFY_SO_STAYING_IN_PREVIOUS_CONFIGURATION(final WintreData.Tracker tracker) {
            logger.severe("[CONF] Unable to modify conf. So staying in previous configuration");
            try {
                tracker.failedApplying(ApplyStatus.UNABLE_TO_MODIFY_CONF);
            } catch (final Exception e) {
                eventData.EXCEPTION_STORING_EVENT_IN_DB(e);
            }
        }

        public void SUCCESSFULLY_APPLIED_THROTTLING(final long configurationId) {
            logger.info("[CONF] Successfully applied throttling : " + configurationId);
        }

        public void FAILED_APPLYING_THROTTLING(final long configurationId) {
            logger.severe("[CONF] Failed applying throttling : " + configurationId);
        }

        public void EXCEPTION_IN_UPDATING_STATUS(final long configurationId, final Exception e) {
            logger.exception("[CONF] Exception in updating status [" + configurationId + "]", e);
        }
    }

    public ConfModify confModify = new ConfModify();

    /**
     * Despite the void return type this never returns normally: it always throws
     * InvalidOperationException naming the state, so code after the call does not run.
     */
    public void STATE_SHOULD_NOT_BE(final Wintre.STATE state) {
        throw new InvalidOperationException("State should not be [" + state.name() + "]. So aborting the current operation.");
    }

    /**
     * Holds the [SCHEDULE] messages of the main scheduler plus its nested throttlingEnabled group,
     * several of which also update the tracker or the tracking data.
     */
    public class Schedule {
        /**
         * Initialized here although the ThrottlingEnabled class is declared further down; Java
         * allows this, and the group covers the profile bargaining and applying steps.
         */
        public ThrottlingEnabled throttlingEnabled = new ThrottlingEnabled();

        public void STARTED() {
            logger.info("[SCHEDULE] Wintre Scheduler Started");
        }

        public void NOT_INITIALIZED_SKIPPING_WINTRE_SCHEDULED_THROTTLER() {
            logger.info("[SCHEDULE] Throttling not initialized but WintreScheduledThrottler invoked");
        }

        public void NOT_INITIALIZED_SKIPPING_MIN_BW_SCHEDULER() {
            logger.severe("[SCHEDULE] Throttling not initialized but MinBWUpdateScheduler invoked");
        }

        public void FETCHING_DATA_FROM_DB() {
            logger.info("[SCHEDULE] Fetching data from DB");
        }

        /**
         * Logs the error, then opens a tracker entry for it and returns that tracker so later
         * steps can record against it.
         */
        public WintreData.Tracker ERROR_FETCHING_DATA_FROM_DB(final Exception e) {
            logger.exception("[SCHEDULE] Error Fetching data from DB", e);
            WintreData.Tracker tracker = null;
            try {
                // Only DataAccessException is caught here; if that happens the method returns
                // null, so callers must handle a null tracker, as FAILED_THROTTLING does.
                tracker = WintreData.Tracker.preApplyingError(new ApplyFailedReason(e));
            } catch (final DataAccessException error) {
                eventData.EXCEPTION_STORING_EVENT_IN_DB(error);
            }
            return tracker;
        }

        public void THROTTLING_ENABLED(final AllocationType allocationType) {
            logger.info("[SCHEDULE] Throttling Enabled. Allocation Type : " + allocationType.name());
        }

        public void ALLOCATING_BANDWIDTH(final Bandwidth bandwidthToAllocate) {
            logger.info("[SCHEDULE] Allocating bandwidth : " + bandwidthToAllocate);
        }

        public void TURNING_OFF_BANDWIDTH_LIMITING() {
            logger.info("[SCHEDULE] Turning off bandwidth limiting");
        }

        /**
         * Logs the failure and records it either on the given tracker or, when there is none,
         * through the static untracablyFailedApplying.
         */
        public void FAILED_THROTTLING(final Exception e, final WintreData.Tracker tracker) {
            logger.exception("[SCHEDULE] Failed Exception while throttling", e);
            try {
                // A null tracker is expected here, for example after ERROR_FETCHING_DATA_FROM_DB
                // or APPLYING_PROFILE returned null, so the failure is still recorded without one.
                if (tracker == null) {
                    WintreData.Tracker.untracablyFailedApplying(new ApplyFailedReason(e));
                } else {
                    tracker.failedApplying(ApplyStatus.EXCEPTION_OCCURRED, new ApplyFailedReason(e));
                }
            } catch (final Exception error) {
                eventData.EXCEPTION_STORING_EVENT_IN_DB(error);
            }
        }

        public void SCHEDULING_AT(final String date, final String time, final Scheduler scheduler) {
            // The scheduler's name() is written into the line so the log shows which scheduler
            // type the next run belongs to.
            logger.info("[SCHEDULE] Wintre Scheduling BW conf modification @ " + date + ", " + time + " Type: " + scheduler.name());
            try {
                // Stores the planned run as date, then space-comma-space, then time: a date d and
                // time t are saved as d , t in lastSchedulerNeedToRunTime.
                WintreData.Tracker.updatedGenericData((WintreTrackingDataV2.GeneralData trackingData) -> trackingData.lastSchedulerNeedToRunTime = date + " , " + time);

            } catch (final Exception e) {
                // Failures here are logged through the app-server instance's event logger, not
                // this object's eventData, and are not rethrown.
                WintreInstances.AppServerInstance.getEventLogger().eventData.EXCEPTION_STORING_EVENT_IN_FILE(e);
            }
        }

        public void WILL_CHECK_AFTER_DELAY(final long delay) {
            logger.info("[SCHEDULE] Will check if scheduler ran successfully after delay of : " + delay + " ms");
        }

        /**
         * Both values are logged as given so the two task numbers can be compared when reading the
         * log.
         */
        public void CANCELLING_FUTURE_CHECKUP_TASK(final long lastFuture, final long currentFuture) {
            logger.info("[SCHEDULE] Cancelling future checkup task : lastFuture-" + lastFuture + ", currentFuture-" + currentFuture);
        }

        public void FUTURE_CHECKUP_TASK_STARTED(final long currentFutureNumber) {
            logger.info("[SCHEDULE] Future checkup task started : " + currentFutureNumber);
        }

        public void STOPPING_SCHEDULER() {
            logger.info("[SCHEDULE] Wintre Schedulers are been stopped");
        }

        public void STOPPING_SCHEDULER(final String name) {
            logger.info("[SCHEDULE] Stopping Scheduler : " + name);
        }

        /**
         * Each Optional is unwrapped with orElse(null), and string concatenation prints an empty
         * one as the text null.
         */
        public void CHECKING_IF_SCHEDULER_RAN_SUCCESSFULLY(final Optional<LocalDateTime> nextScheduledTime,
                                                           final Optional<LocalDateTime> lastSchedulerRanTime,
                                                           final Optional<Scheduler> nextScheduleType) {
            logger.info("[SCHEDULE] Checking if scheduler ran successfully");
            logger.info("[SCHEDULE] Next Scheduled Time     : " + nextScheduledTime.orElse(null));
            logger.info("[SCHEDULE] Next Scheduled Type     : " + nextScheduleType.orElse(null));
            logger.info("[SCHEDULE] Last Scheduler Ran Time : " + lastSchedulerRanTime.orElse(null));
        }

        /**
         * Logged at severe because a run was missed; the tracking data then counts the miss and
         * keeps how late it was detected.
         */
        public void SCHEDULER_MISSED_TO_EXECUTE_SO_EXECUTING_AGAIN(final LocalDateTime nextScheduledTime,
                                                                   final Scheduler nextSchedulerType) {
            logger.severe("[SCHEDULE] Scheduler missed to execute, so executing again. Missed time : " + nextScheduledTime +
                    ", Type: " + nextSchedulerType.getName());
            try {
                WintreData.Tracker.updatedGenericData((WintreTrackingDataV2.GeneralData trackingData) -> {
                    // A missing count starts at 1, otherwise it is increased by one, so the first
                    // recorded miss gives 1 and the third gives 3.
                    trackingData.schedulerSkippedCount = (trackingData.schedulerSkippedCount == null) ? 1L : trackingData.schedulerSkippedCount + 1L;
                    trackingData.schedulerLastSkippedTime = System.currentTimeMillis();
                    // The delay is the whole seconds from the missed scheduled time to now:
                    // scheduled at 10:00:00 and detected at 10:02:30 gives 150; a scheduled time
                    // still in the future would give a negative value.
                    trackingData.schedulerLastSkippedDelay = Duration.between(nextScheduledTime, LocalDateTime.now()).getSeconds();
                });
            } catch (final Exception e) {
                WintreInstances.AppServerInstance.getEventLogger().eventData.EXCEPTION_STORING_EVENT_IN_FILE(e);
            }
        }

        public void DELETING_SCHEDULER(final String display) {
            logger.severe("[SCHEDULE] Deleting Scheduler: " + display);
        }

        /**
         * The old configuration's JSON is produced only inside the fine-level lambda, so the
         * conversion runs only when that message is evaluated.
         */
        public void SKIPPING_RESTART_DUE_TO_NON_RESTARTABLE_CHANGE(final Optional<BwConfiguration> oldConfiguration) {
            logger.info("[SCHEDULE] Skipping restart due to non restartable change");
            if (oldConfiguration.isPresent()) {
                // convertToJSON_ignoreException is used here, so a conversion problem does not
                // throw out of this logging call.
                logger.fine(() -> "[SCHEDULE] Old Configuration JSON\n" + APIUtil.convertToJSON_ignoreException( oldConfiguration));
            } else {
                logger.fine(() -> "[SCHEDULE] No old configuration");
            }

        }

        /**
         * Each missing profile, day or slot is printed as -- instead of null; the two numbers are
         * always printed as given.
         */
        public void SCHEDULE_PROFILE_CHOOSED(final BwUserProfile profile, final Day day, final BwUserProfileSlot slot,
                                             final long nearestDistance, final int nearestTimeInMinute) {
            logger.info("[SCHEDULE] Nearest profile    : " + ((profile != null) ? profile.profileName : "--"));
            logger.info("[SCHEDULE] Nearest day        : " + ((day != null) ? day.name() : "--"));
            logger.info("[SCHEDULE] Nearest slot       : " + ((slot != null) ? slot : "--"));
            logger.info("[SCHEDULE] Nearest Distance   : " + nearestDistance);
            logger.info("[SCHEDULE] Nearest Time in min: " + nearestTimeInMinute);
        }

        public void EXCEPTION_OCCURRED_WHILE_CHECKING_AND_RUNNING_SCHEDULER_IF_NOT_RAN(final Exception e) {
            logger.exception("[SCHEDULE] Exception occurred while checking and running scheduler if not ran", e);
        }

        public void ENDED() {
            logger.info("[SCHEDULE] Wintre Scheduler Ended");
        }

        /**
         * Messages for one scheduled application of a profile; APPLYING_PROFILE opens a tracker
         * entry that the success and error methods then close.
         */
        public class ThrottlingEnabled {
            public void BARGAINING_PROFILE() {
                logger.info("[SCHEDULE] Bargaining Profile");
            }

            /**
             * Records FAILED_GETTING_PROFILE_BARGAINER with the exception as the reason; an
             * exception from the tracker, including one thrown because preTracker is null, is
             * caught and logged as a storing failure.
             */
            public void PROFILE_BARGAINER_INSTANTIATION_FAILED(final Exception e, final WintreData.Tracker preTracker) {
                logger.exception("[SCHEDULE] Profile bargainer instantiation failed", e);
                try {
                    preTracker.failedApplying(ApplyStatus.FAILED_GETTING_PROFILE_BARGAINER, new ApplyFailedReason(e));
                } catch (final Exception s) {
                    eventData.EXCEPTION_STORING_EVENT_IN_DB(s);
                }
            }

            /**
             * Returns the tracker entry opened for this application, chosen by what the complete
             * detail contains, or null if opening it failed.
             */
            public WintreData.Tracker APPLYING_PROFILE(final Optional<CompleteDetail> completeDetail) {
                logger.info("[SCHEDULE] Applying profile");
                // The ids are kept in local variables outside the try block so that, if opening
                // the entry throws, the storing-failure log can still report whichever ids were
                // already read.
                Long configurationIdForDbUse = null;
                Long slotIdForDbUse = null;
                try {
                    // An empty Optional means there is no saved configuration, which is tracked
                    // with applyingNoConfiguration.
                    if (completeDetail.isPresent()) {
                        final BwConfiguration bwConfiguration = completeDetail.get().bandwidthConfiguration;
                        final CurrentBandwidth currentBandwidth = completeDetail.get().currentBandwidth;
                        configurationIdForDbUse = bwConfiguration.configurationId;
                        // When bandwidth control is turned off the match type is never looked at;
                        // the entry is opened as disabled with the configuration id.
                        if (!bwConfiguration.isBandwidthControlEnabled) {
                            return WintreData.Tracker.applyingDisabled(configurationIdForDbUse);
                        } else {
                            // ALL_DAYS and NO_SLOT_IN_SPECIFIC_DAYS record the bandwidth without a
                            // slot; only SLOT_IN_SPECIFIC_DAYS also records the matched slot id;
                            // any other match type is tracked as disabled. A null match type makes
                            // the switch throw, which the catch below handles.
                            switch (currentBandwidth.matchType) {
                                case ALL_DAYS:
                                    return WintreData.Tracker.applyingAllDay(configurationIdForDbUse, currentBandwidth.bandwidth);
                                case SLOT_IN_SPECIFIC_DAYS:
                                    slotIdForDbUse = currentBandwidth.matchedSlotId;
                                    return WintreData.Tracker.applyingSlot(configurationIdForDbUse, slotIdForDbUse, currentBandwidth.bandwidth);
                                case NO_SLOT_IN_SPECIFIC_DAYS:
                                    return WintreData.Tracker.applyingNoSlot(configurationIdForDbUse, currentBandwidth.bandwidth);
                                default:
                                    return WintreData.Tracker.applyingDisabled(configurationIdForDbUse);
                            }
                        }
                    } else {
                        return WintreData.Tracker.applyingNoConfiguration();
                    }
                } catch (final Exception e) {
                    eventData.EXCEPTION_STORING_EVENT_IN_DB(e, configurationIdForDbUse, slotIdForDbUse);
                }
                // Reached only after the catch block, so a null return always means that opening
                // the tracker entry failed.
                return null;
            }

            public void APPLIED_PROFILE_SUCCESSFULLY(final WintreData.Tracker tracker) {
                logger.info("[SCHEDULE] Profile applied successfully");
                try {
                    // Closes the tracker entry as successful; a failure there is logged and
                    // swallowed, so the tracker must come from APPLYING_PROFILE or
                    // ERROR_FETCHING_DATA_FROM_DB.
                    tracker.successfullyApplied();
                } catch (final Exception e) {
                    eventData.EXCEPTION_STORING_EVENT_IN_DB(e);
                }
            }

            public void ERROR_APPLYING_PROFILE(final Exception e, final WintreData.Tracker tracker) {
                logger.exception("[SCHEDULE] Error in applying profile", e);
                try {
                    // Records ERROR_APPLYING_PROFILE with the exception as the reason on the same
                    // tracker.
                    tracker.failedApplying(ApplyStatus.ERROR_APPLYING_PROFILE, new ApplyFailedReason(e));
                } catch (final Exception s) {
                    eventData.EXCEPTION_STORING_EVENT_IN_DB(s);
                }
            }

            public void FINDING_NEXT_SCHEDULE() {
                logger.info("[SCHEDULE] Finding next schedule");
            }
        }
    }

    public Schedule schedule = new Schedule();

    /**
     * Messages of the minimum-bandwidth update scheduler, all logged under the [SCHEDULE] tag.
     */
    public class MinBwUpdate {
        public void STARTED() {
            logger.info("[SCHEDULE] Min Bandwidth Update Scheduler Started");
        }

        public void COMPLETED() {
            logger.info("[SCHEDULE] Min Bandwidth Update Scheduler Completed");
        }

        public void FAILED(final Exception e) {
            logger.exception("[SCHEDULE] Min Bandwidth Update Scheduler Failed", e);
        }

        public void UNABLE_TO_INSTANTIATE_REQ_VAL_CALSS(final Exception e) {
            logger.exception("[SCHEDULE] Unable to instantiate RequiredValueClass", e);
        }

        /**
         * The parameters arrive as ds count, agent count, bandwidth, while the message prints the
         * agent count first; keep that order in mind when calling or reading it.
         */
        public void CALCULATED_MIN_BANDWIDTH(final int dsCount, final int agentCount, final int minBandwidthInMbps) {
            logger.info("[SCHEDULE] Calculated min bandwidth. DirectAgent-" + agentCount + ", DS-" + dsCount + ", Band-" + minBandwidthInMbps);
        }

        public void EXCEPTION_CALCULATING_MIN_BANDWIDTH(final Exception e, final int minBandwidthInMbps) {
            logger.exception("[SCHEDULE] Exception while fetching directAgent and ds count", e);
        }

        /**
         * Logged under [MISC] although it sits in this group.
         */
        public void EXCEPTION_GETTING_POINT_UTIL(final Exception e) {
            logger.exception("[MISC] Exception in fetching point util", e);
        }
    }

    public MinBwUpdate minBwUpdate = new MinBwUpdate();

    public class ResourceAllocator {
        /**
         * The group is identified by getPath() in both the start and error lines, so the two can
         * be matched in the log.
         */
        public void STARTED(final Group<?> agentGroup) {
            logger.info("[APPLY] Allocating resource for : " + agentGroup.getPath());
        }

        public void RECALCULATING(final WintreResource resource) {
            // Logs only whether the resource is available, built inside the fine-level lambda.
            logger.fine(() -> "[APPLY] Recalculating variables : " + resource.isResourceAvailable());
        }

        public void ERROR(final Group<?> agentGroup) {
            logger.severe("[APPLY] Error Allocating resource for : " + agentGroup.getPath());
        }
    }

    public ResourceAllocator resourceAllocator = new ResourceAllocator();

    public class DataActions {
        /**
         * cleanedCount is logged as the number of configurations removed from the tables.
         */
        public void CLEANED_WINTRE_TABLES(final int cleanedCount) {
            logger.info("[DATA] Cleaned Wintre Tables. Cleaned Configuration Count = " + cleanedCount);
        }

        public void ERROR_CLEANING_WINTRE_TABLES(final Exception e) {
            logger.exception("[DATA] Error while cleaning Wintre Tables", e);
        }

        public void ERROR_FETCHING_VALIDATION_VALUES(final Exception e) {
            logger.exception("[DATA] Error in fetching validation values", e);
        }

        /**
         * The two EXPECTED_* methods log at severe when a required key is missing; the key names
         * in the messages match the properties being read.
         */
        public void EXPECTED_WARNING_BANDWIDTH_PROP_NOT_PRESENT() {
            logger.severe("[DATA] Expected warningMinimumBandwidth key not present");
        }

        public void EXPECTED_WARNING_BANDWIDTH_TYPE_PROP_NOT_PRESENT() {
            logger.severe("[DATA] Expected warningType key not present");
        }

        public void ERROR_FETCHING_FAULT_BRIDGE_VALUES(final Exception e) {
            logger.exception("[DATA] Error in fetching fault bridge values", e);
        }

        public void UPDATING_MIN_REQ_BANDWIDTH(final int minimumBandwidthInMbps) {
            logger.info("[DATA] Updating min required bandwidth : " + minimumBandwidthInMbps);
        }

        /**
         * The three ERROR_UPDATING methods log the target file and the value being written along
         * with the exception, so the failed write can be repeated by hand.
         */
        public void ERROR_UPDATING_MIN_REQ_BANDWIDTH_IN_FILE(final FileX file, final int minimumBandwidthInMbps, final Exception e) {
            logger.exception("[DATA] Error in updating minimum required bandwidth in file [" + file + "]. " +
                    "Minimum Bandwidth in Mbps : " + minimumBandwidthInMbps, e);
        }

        public void UPDATING_METRACK_EXPIRE_TIME(final long newExpireTime) {
            logger.info("[DATA] Updating metrack expire time : " + newExpireTime);
        }

        public void ERROR_UPDATING_METRACK_EXPIRE_TIME(final FileX file, final long newExpireTime, final Exception e) {
            logger.exception("[DATA] Error in updating metrack expire time in file [" + file + "]. " +
                    "newExpireTime : " + newExpireTime, e);
        }

        public void UPDATING_WARN_MIN_REQ_BANDWIDTH(final int minimumBandwidthInMbps, final MinBandwidthWarningType type) {
            logger.info("[DATA] Updating warning min required bandwidth : " + minimumBandwidthInMbps + " Type : " + type);
        }


        public void ERROR_UPDATING_WARN_MIN_REQ_BANDWIDTH_IN_FILE(final FileX file, final int minimumBandwidthInMbps,
                                                                  final MinBandwidthWarningType type, final Exception e) {
            logger.exception("[DATA] Error in updating warn minimum required bandwidth in file [" + file + "]. " +
                    "Minimum Bandwidth in Mbps : " + minimumBandwidthInMbps + " Type : " + type, e);
        }

        /**
         * ALREADY_CLEARED and CLEARING tell apart a clear request that had nothing to do from one
         * that actually clears the warning.
         */
        public void ALREADY_CLEARED_WARN_MIN_REQ_BANDWIDTH() {
            logger.info("[DATA] Already cleared warning min required bandwidth");
        }

        public void CLEARING_WARN_MIN_REQ_BANDWIDTH() {
            logger.info("[DATA] Clearing warning min required bandwidth");
        }

        public void ERROR_CLEARING_WARN_MIN_REQ_BANDWIDTH_IN_FILE(final FileX file, final Exception e) {
            logger.exception("[DATA] Error in clearing warning minimum required bandwidth in file [" + file + "]", e);
        }

    }

    public DataActions dataActions = new DataActions();

    /**
     * Holds the [API] messages and the factories for the APIException and ValidationResponse
     * values returned by the REST layer, grouped by endpoint.
     */
    public class API {
        public class GetCompeteDetails {
            /**
             * Besides logging, performs a one-time cleanup and timestamp on the first call, as
             * decided by this logger's EventData.
             */
            public void RECEIVED(final int type) {
                logger.info("[API] Received Get complete Details api : type=" + type);
                try {
                    if (EventLogger.this.data.isFirstAPI()) {
                        // The file old_serverlimitation_exists in the conf folder under the server
                        // home is removed; deleteIfExists does nothing when it is absent, and the
                        // alert line then reports whether it still exists.
                        final FolderX confFolder = FolderX.SERVER_HOME().cd("conf");
                        final FileX file = confFolder.file("old_serverlimitation_exists");
                        file.deleteIfExists();
                        WintreInstances.AppServerInstance.getEventLogger().alert.DELETED_SERVER_LIMITING_SETTINGS_TEMP_FILE(file);
                        // firstSettingsOpenedTime is written only inside the isFirstAPI branch;
                        // any failure in this block is logged through the app-server instance's
                        // event logger and not rethrown, so the API call itself continues.
                        WintreData.Tracker.updatedGenericData((WintreTrackingDataV2.GeneralData trackingData) -> trackingData.firstSettingsOpenedTime = System.currentTimeMillis());

                    }
                } catch (final Exception e) {
                    WintreInstances.AppServerInstance.getEventLogger().eventData.EXCEPTION_STORING_EVENT_IN_FILE(e);
                }
            }

            /**
             * Returned for the caller to throw; nothing is logged, and
             * BandwidthAndConnectionCalculator.WRONG_TYPE returns the same code and key.
             */
            public APIException WRONG_TYPE() {
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1003", "ems.admin.bwsettings.Improper_Type");
            }

            /**
             * The viewable and editable fetch errors return identical codes and keys, so only the
             * log text tells the two cases apart.
             */
            public APIException ERROR_IN_FETCHING_VIEWABLE_COMPLETE_DETAIL(Exception e) {
                logger.exception("[API] Exception while getting viewable complete data", e);
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1002", "ems.admin.bwsettings.Error_While_Fetching");
            }

            public APIException ERROR_IN_FETCHING_EDITABLE_COMPLETE_DETAIL(Exception e) {
                logger.exception("[API] Exception while getting editable complete data", e);
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1002", "ems.admin.bwsettings.Error_While_Fetching");
            }

            public void PREVIOUS_CONF_FAILED(final long configurationId) {
                logger.severe("[API] Previous Configuration failed : configurationId [" + configurationId + "]");
            }

            /**
             * Logged at severe with the waiting flag; FINAL_STATUS_RECEIVED logs the status the
             * wait ends with.
             */
            public void SAVING_IN_PROGRESS(final boolean isWaitingForStatus) {
                logger.severe("[API] Api is called before previous Configuration is saved. So waiting for final status. wait : " + isWaitingForStatus);
            }

            public void FINAL_STATUS_RECEIVED(final AppliedStatus inProgress) {
                logger.info("[API] Final status : " + inProgress.name());
            }

            /**
             * previousRequestTime is logged as given, and duration is labelled in seconds in the
             * message.
             */
            public void SAVE_COMPLETE_DETAIL_API_RUNNING(final long previousRequestTime, final long duration) {
                logger.severe("[API] A Save complete detail api is currently running from : " + previousRequestTime + ", duration : " + duration + "s");
            }

            /**
             * The re-request pair logs the difference measured against the threshold, the first
             * taking the threshold as an int and the second as a long.
             */
            public void RE_REQUESTING_API_DUE_TO_DATA_MISMATCH(final long difference, final int seconds) {
                logger.severe("[API] Re-requesting api due to data mismatch. Duration : " + difference + " Because the threshold time reached : " + seconds);
            }

            public void NOT_RE_REQUESTING_API_DUE_TO_DATA_MISMATCH(final long difference, final long seconds) {
                logger.severe("[API] Not re-requesting api due to data mismatch. Duration : " + difference + " Because the threshold time reached : " + seconds);
            }

            public void RETURNING_DEFAULT_CONF(final CompleteDetail completeDetail) {
                logger.info("[API] Returning default conf json");
                // The JSON is built inside the fine-level lambda; a conversion failure becomes the
                // returned log text instead of an exception, so logging cannot break the response.
                logger.fine(() -> {
                    try {
                        return "\n" + APIUtil.convertToJSON(completeDetail);
                    } catch (final Exception e) {
                        return "[API] Exception while trying to convert completeDetail to json: " + e.getMessage();
                    }
                });
            }

            public void RETURNING_CONF(final CompleteDetail completeDetail) {
                // Same pattern as RETURNING_DEFAULT_CONF, with only the heading text changed.
                logger.info("[API] Returning conf");
                logger.fine(() -> {
                    try {
                        return "\n" + APIUtil.convertToJSON(completeDetail);
                    } catch (final Exception e) {
                        return "[API] Exception while trying to convert completeDetail to json: " + e.getMessage();
                    }
                });
            }

            public void EXCEPTION_WHILE_CHECKING_LESS_AGENT(final Exception e) {
                logger.exception("[API] Exception while checking less agent", e);
            }
        }

        public GetCompeteDetails getCompeteDetails = new GetCompeteDetails();

        public class SaveCompleteDetail {
            public void RECEIVED(final CompleteDetailToSave completeDetailToSave) {
                // The configuration id is read eagerly for the info line, while the full JSON of
                // the request goes only to the fine level.
                logger.info("[API] Received CompleteDetail to save api. configurationId : " + completeDetailToSave.bandwidthConfiguration.configurationId);
                logger.fine(() -> {
                    try {
                        return "\n" + APIUtil.convertToJSON(completeDetailToSave);
                    } catch (final Exception e) {
                        // A conversion failure is logged separately with its cause, and the fine
                        // message falls back to a short placeholder text.
                        logger.exception("[API] Exception while trying to convert completeDetailToSave to json: ", e);
                        return "[API] Unable to print JSON";
                    }
                });
            }

            public APIException PREVIOUS_SAVE_COMPLETE_DETAILS_ALREADY_RUNNING(final long previousRequestTime) {
                // The running time is the milliseconds since previousRequestTime truncated to
                // whole seconds: a request started 12,500 ms ago prints 12s.
                logger.severe("[API] Another save api is requested before current one is completed. Current api running from : " + previousRequestTime + " , Duration : " + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - previousRequestTime) + "s");
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1015", "ems.admin.bwsettings.error.Prev_Save_Api_Not_Comp");
            }

            public APIException INVALID_REQUEST(final ValidationResponse validationResponse, final CompleteDetailToSave completeDetailToSave) {
                logger.severe("[API] Invalid Request : " + validationResponse.getI18NText());
                // When isDebugLevel() reports true, the request JSON is treated as already written
                // by RECEIVED's fine-level dump; otherwise it is written here at severe so the
                // rejected request is still kept in the log.
                if (logger.isDebugLevel()) {
                    logger.severe("[API] Invalid Request JSON already printed");
                } else {
                    logger.severe("[API] Invalid Request JSON\n" + APIUtil.convertToJSON_ignoreException( completeDetailToSave));
                }
                // The i18n text from the validation response becomes the exception's message; the
                // code matches the wrong-type errors.
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1003", validationResponse.getI18NText());
            }

            public APIException CANNOT_SAVE_SAME_CONFIGURATION(final CompleteDetailToSave completeDetailToSave,
                                                               final BwConfiguration bwConfiguration,
                                                               final BwNotification bwNotification) {
                logger.severe("[API] Cannot save unmodified configuration");
                // The new configuration is printed only if RECEIVED's fine-level dump would not
                // already have done so.
                if (logger.isDebugLevel()) {
                    logger.fine(() -> "[Validation] New configuration already printed");
                } else {
                    logger.info("[Validation] New configuration\n" + APIUtil.convertToJSON_ignoreException( completeDetailToSave));
                }
                // Wraps the stored configuration and notification in a fresh CompleteDetailToSave
                // only for logging, so the old and new versions appear in the same JSON shape and
                // can be compared side by side.
                final CompleteDetailToSave old = new CompleteDetailToSave();
                old.bandwidthConfiguration= bwConfiguration;
                old.notification = bwNotification;
                logger.info("[Validation] Old configuration\n" + APIUtil.convertToJSON_ignoreException(old));
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1014", "ems.admin.bwsettings.error.Dont_Save_Unmodified");
            }

            public APIException ID_EXPIRED() {
                logger.severe("[API] ID Expired for saveCompleteDetail request");
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1000", "ems.admin.bwsettings.Id_Expired");
            }

            public APIException UNABLE_TO_SAVE_BECAUSE_PREVIOUS_CONF_IS_IN_PROGRESS() {
                logger.severe("[API] Unable to save because previous conf is in in-progress");
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1011", "ems.admin.bwsettings.error.Prev_Conf_Inprogress");
            }

            public APIException INTERNAL_ERROR(final Exception e) {
                logger.exception("[API] Exception while saving complete data", e);
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1001", "ems.admin.bwsettings.Internal_Error_While_Saving");
            }

            public void OLD_CONFIGURATION_NOT_PRESENT() {
                logger.fine(() -> "[API] Old configuration not present");
            }

            /**
             * enable chooses which timestamp gets the current time: true sets
             * lastBandwidthEnabledTime, false sets lastBandwidthDisabledTime.
             */
            public void SUCCESSFULLY_SAVED(final boolean enable) {
                logger.info("[API] Successfully saved configuration");
                try {
                    final long currentTime = System.currentTimeMillis();
                    if (enable) {
                        WintreData.Tracker.getGeneralData().lastBandwidthEnabledTime = currentTime;
                    } else {
                        WintreData.Tracker.getGeneralData().lastBandwidthDisabledTime = currentTime;
                    }
                    // firstSettingsSavedTime is set when EventData reports exactly one
                    // configuration present; all fields are set on the object from
                    // getGeneralData() before updatedGenericData() is called.
                    if (data.isOneConfigurationPresent()) {
                        WintreData.Tracker.getGeneralData().firstSettingsSavedTime = currentTime;
                    }
                    WintreData.Tracker.updatedGenericData();
                } catch (final Exception e) {
                    WintreInstances.AppServerInstance.getEventLogger().eventData.EXCEPTION_STORING_EVENT_IN_FILE(e);
                }
            }
        }

        public SaveCompleteDetail saveCompleteDetail = new SaveCompleteDetail();

        public class ToggleBandwidth {
            public void RECEIVED(final ToggleData toggleData) {
                logger.info("[API] Received toggle api : " + toggleData.enable);
            }

            public APIException INTERNAL_ERROR(final Exception e) {
                logger.exception("[API] Exception while toggling bandwidth", e);
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1001", "ems.admin.bwsettings.Internal_Error_While_Saving");
            }

            /**
             * isBandwidthControlEnabled is the current state that the toggle would not change,
             * logged before the redundant-call exception is returned.
             */
            public APIException REDUNDANT_CALL(final boolean isBandwidthControlEnabled) {
                logger.severe("[API] Already in the same status. Redundant Toggle call. Current status : " + isBandwidthControlEnabled);
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1012", "ems.admin.bwsettings.error.Redundant_Toggle");
            }
        }

        public ToggleBandwidth toggleBandwidth = new ToggleBandwidth();

        public class AutoDetectBandwidth {
            public APIException NOT_ALLOWED() {
                logger.severe("[API] AutoDetect Bandwidth API not allowed");
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1017", "ems.admin.bwsettings.error.AutoDetect_Not_Allowed");
            }
        }

        public AutoDetectBandwidth autoDetect = new AutoDetectBandwidth();

        public class BandwidthAndConnectionCalculator {
            /**
             * The CalculationType parameter is named comment and is logged as the request type;
             * the input JSON goes only to the fine level, with a placeholder if conversion fails.
             */
            public void RECEIVED(final CalculationType comment, final BandwidthAndConnectionInput bandwidthAndConnectionInput) {
                logger.info("[API] Received bandwidth and connection calculator api. Type : " + comment);
                logger.fine(() -> {
                    try {
                        return "\n" + APIUtil.convertToJSON(bandwidthAndConnectionInput);
                    } catch (final Exception e) {
                        logger.exception("[API] Exception while trying to convert BandwidthAndConnectionInput to json", e);
                        return "[API] Unable to print json";
                    }
                });
            }

            public APIException WRONG_TYPE() {
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1003", "ems.admin.bwsettings.Improper_Type");
            }

            public APIException INTERNAL_ERROR(final Exception e) {
                logger.exception("[API] Exception while calculating bandwidth and connection", e);
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1018", "ems.admin.bwsettings.Internal_Error_Calc_Bw_Conn");
            }
        }

        public BandwidthAndConnectionCalculator calculator = new BandwidthAndConnectionCalculator();

        public class AppliedStatusEvent {
            public void RECEIVED() {
                logger.info("[API] Received applied response fetching api");
            }

            /**
             * Reuses the code of the fetch errors with its own i18n key.
             */
            public APIException INVALID_ID() {
                logger.severe("[API] Configuration Id not available in DB");
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1002",
                        "ems.admin.bwsettings.Invalid_Id");
            }

            public APIException INTERNAL_ERROR(final Exception e) {
                logger.exception("[API] Exception while fetching applied response", e);
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1001",
                        "ems.admin.bwsettings.Internal_Error_While_Saving");
            }
        }

        public AppliedStatusEvent appliedStatus = new AppliedStatusEvent();

        public class FaultBridge {
            /**
             * The key itself is never written: a present key prints as a fixed run of asterisks
             * and a null key prints null, so the log shows whether a key arrived without exposing
             * it. DebugLog and Reinitialize follow the same rule.
             */
            public void RECEIVED(final String secretKey) {
                logger.info("[API] Received Fault bridge reload api : key=" + ((secretKey != null) ? "**********" : "null"));
            }

            public APIException EXCEPTION_IN_RELOADING(final Exception e) {
                logger.exception("[API] Exception while reloading fault bridge", e);
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1006", "ems.admin.bwsettings.error.Error_Reloading_Fault");
            }
        }

        public FaultBridge faultBridge = new FaultBridge();

        public class DebugLog {
            public void RECEIVED(final String secretKey) {
                logger.info("[API] Received debug log reload api : key=" + ((secretKey != null) ? "**********" : "null"));
            }

            public APIException EXCEPTION_CREATING(final Exception e) {
                logger.exception("[API] Exception creating debug log", e);
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1016",
                        "ems.admin.bwsettings.error.Error_Debug_Log");
            }
        }

        public DebugLog debugLog = new DebugLog();

        public class Reinitialize {
            public void RECEIVED(final String secretKey) {
                logger.info("[API] Received Reinitialize api : key=" + ((secretKey != null) ? "**********" : "null"));
            }

            public APIException EXCEPTION_IN_REINITIALIZING(final Exception e) {
                logger.exception("[API] Exception while reinitializing Wintre", e);
                return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1005", "ems.admin.bwsettings.Internal_Error_While_Saving");
            }
        }

        public Reinitialize reinitialize = new Reinitialize();

        /**
         * Each rule failure logs at severe and returns ValidationResponse.INVALID with an i18n key
         * and, for some, the values that fill it; the *_NOT_SAME and matching methods further down
         * only trace at fine which part of an old and new configuration differed.
         */
        public class Validation {
            public ValidationResponse BANDWIDTH_CONF_KEY_IS_MANDATORY() {
                logger.severe("[Validation] Bandwidth configuration key not present");
                return ValidationResponse.INVALID("ems.admin.bwsettings.error.BW_Conf_Mandatory");
            }

            public ValidationResponse NOTIFICATION_KEY_IS_MANDATORY() {
                logger.severe("[Validation] Notification key not present");
                return ValidationResponse.INVALID("ems.admin.bwsettings.error.Noti_Key_Mandatory");
            }


            public ValidationResponse INVALID_CONFIGURATION_ID(final long configurationId) {
                logger.severe("[Validation] Invalid configuration id : " + configurationId);
                // The response carries the id as its message argument, so the same value shows up
                // in both the log and the returned text.
                return ValidationResponse.INVALID("ems.admin.bwsettings.Invalid_Conf_Id", configurationId);
            }

            public ValidationResponse INVALID_OUTGOING_BANDWIDTH(final int outgoingBandwidth, final int maximumInputBandwidthLimit) {
                logger.severe("[Validation] Invalid outgoing bandwidth : " + outgoingBandwidth + " , Limit : " + maximumInputBandwidthLimit);
                // Both the rejected value and the limit go into the response, in that order.
                return ValidationResponse.INVALID("ems.admin.bwsettings.Outgoing_Bandwidth_Invalid", outgoingBandwidth, maximumInputBandwidthLimit);
            }


            public ValidationResponse INVALID_BANDWIDTH_PERCENTAGE(final Integer allocatedBandwidthForAllDays) {
                logger.severe("[Validation] Invalid bandwidth percentage : " + allocatedBandwidthForAllDays);
                return ValidationResponse.INVALID("ems.admin.bwsettings.Bandwidth_Percentage_Invalid", allocatedBandwidthForAllDays);
            }

            public ValidationResponse ALLOCATABLE_BANDWIDTH_IS_ZERO_ALL_DAYS(final int outgoingBandwidth, final Integer allocatedBandwidthForAllDays) {
                logger.severe("[Validation] Allocatable bandwidth is zero : Outgoing - " + outgoingBandwidth + "Mbps" + " , Percentage - " + allocatedBandwidthForAllDays);
                // The response arguments are outgoing bandwidth then percentage, the same order as
                // the log line.
                return ValidationResponse.INVALID("ems.admin.bwsettings.Bandwidth_Is_Zero_All_Days", outgoingBandwidth, allocatedBandwidthForAllDays);
            }

            public ValidationResponse ALLOCATABLE_BANDWIDTH_IS_ZERO_SPECIFIC_DAYS(final int outgoingBandwidth, final Integer allocatedBandwidth, final String minorGroupName) {
                logger.severe("[Validation] Allocatable bandwidth is zero for profile : Outgoing - " + outgoingBandwidth + "Mbps" + " , Percentage - " + allocatedBandwidth + " , Profile - " + minorGroupName);
                // The response takes the profile name first, then outgoing bandwidth and
                // percentage, while the log line prints the name last; the argument order must
                // match the i18n key, not the log.
                return ValidationResponse.INVALID("ems.admin.bwsettings.Bandwidth_Is_Zero_Spec_Days", minorGroupName, outgoingBandwidth, allocatedBandwidth);
            }

            public ValidationResponse EMPTY_USER_PROFILE() {
                logger.severe("[Validation] Empty user profile");
                return ValidationResponse.INVALID("ems.admin.bwsettings.Empty_User_Profile");
            }

            public ValidationResponse SHOULD_ENABLE_AND_SAVE() {
                logger.severe("[Validation] Settings must be enabled for the first time configuration");
                return ValidationResponse.INVALID("ems.admin.bwsettings.error.Should_Enable_And_Save");
            }

            public void EXCEPTION_WHILE_FETCHING_OLD_CONFIGURATION(final Exception e) {
                logger.exception("[Validation] Exception while fetching old configuration", e);
            }

            public ValidationResponse PROFILE_NAME_IS_MANDATORY() {
                logger.severe("[Validation] Profile name is mandatory");
                return ValidationResponse.INVALID("ems.admin.bwsettings.Profile_Name_Mandatory");
            }

            public ValidationResponse EMPTY_DAYS_IN_PROFILE(final String userProfile) {
                logger.severe("[Validation] Empty days in profile : " + userProfile);
                return ValidationResponse.INVALID("ems.admin.bwsettings.Empty_Days_In_Profile", userProfile);
            }

            public ValidationResponse EMPTY_TIME_IN_PROFILE(final String userProfile) {
                logger.severe("[Validation] Empty time in profile : " + userProfile);
                return ValidationResponse.INVALID("ems.admin.bwsettings.Empty_Time_In_Profile", userProfile);
            }

            public ValidationResponse SLOTS_OVERLAP(final String userProfile) {
                logger.severe("[Validation] Slots overlap : " + userProfile);
                return ValidationResponse.INVALID("ems.admin.bwsettings.Slots_Overlap", userProfile);
            }

            public ValidationResponse PROFILE_NAME_NOT_UNIQUE(final String userProfile) {
                // The profile name is logged but not passed to the response, so the returned text
                // carries no argument; UNIQUE_DAYS_REQUIRED below works the same way.
                logger.severe("[Validation] Profile name not unqiue : " + userProfile);
                return ValidationResponse.INVALID("ems.admin.bwsettings.error.Profile_Names_Unique");
            }

            public ValidationResponse UNIQUE_DAYS_REQUIRED(final String profileName) {
                logger.severe("[Validation] Days should be unique across profiles : " + profileName);
                return ValidationResponse.INVALID("ems.admin.bwsettings.error.Unique_Days_Required");
            }

            public ValidationResponse ATLEAST_1_NOTIFICATION_SHOULD_BE_PRESENT() {
                logger.severe("[Validation] Email or Mobile Notification field should be present");
                return ValidationResponse.INVALID("ems.admin.bwsettings.error.Atleast_1_Notification");
            }

            public ValidationResponse EMAIL_IDS_SHOULD_NOT_PRESENT_IF_NOTIFICATION_DISABLED() {
                logger.severe("[Validation] Email ids should not present if notification is disabled");
                return ValidationResponse.INVALID("ems.admin.bwsettings.error.Email_Should_Not_Avail");
            }

            /**
             * Uses its own i18n key for mobile ids, while the log text is identical to the email
             * case above.
             */
            public ValidationResponse MOBILE_NOTIFICATION_IDS_SHOULD_NOT_PRESENT_IF_NOTIFICATION_DISABLED() {
                logger.severe("[Validation] Email ids should not present if notification is disabled");
                return ValidationResponse.INVALID("ems.admin.bwsettings.error.Mob_Should_Not_Avail");
            }

            public void CONFIGURATION_ENABLED_NOT_SAME() {
                logger.fine(() -> "[Validation] Configuration Enabled Not Same");
            }

            public void CONFIGURATION_TYPE_NOT_SAME() {
                logger.fine(() -> "[Validation] Configuration Type Not Same");
            }

            public void OUTGOING_BANDWIDTH_NOT_SAME() {
                logger.fine(() -> "[Validation] Outgoing bandwidth not same");
            }

            public void ALLOCATION_TYPE_NOT_SAME() {
                logger.fine(() -> "[Validation] Allocation Type Not Same");
            }

            public void BANDWIDTH_FOR_ALL_DAYS_NOT_SAME() {
                logger.fine(() -> "[Validation] Allocated bandwidth for all days not same");
            }

            public void USER_PROFILE_SIZE_NOT_SAME() {
                logger.fine(() -> "[Validation] User profile size not same");
            }

            /**
             * The only info-level line in the comparison trace, written when the bandwidth
             * configurations match; NOTIFICATION_ALONE_DIFFERENT covers a match where only the
             * notification differs.
             */
            public void BW_CONFIGURATION_IS_SAME() {
                logger.info("[Validation] Bandwidth configuration is same");
            }

            public void UNABLE_TO_MATCH_PROFILE(final String name) {
                logger.fine(() -> "[Validation] Unable to match profile : " + name);
            }

            public void ALREADY_MATCHED_PROFILE(final String name) {
                logger.fine(() -> "[Validation] Already matched profile : " + name);
            }

            public void PROFILE_CONTENT_NOT_SAME(final String name) {
                logger.fine(() -> "[Validation] Profile content not same : " + name);
            }

            public void PROFILE_NAME_NOT_SAME(final String name, final String otherName) {
                logger.fine(() -> "[Validation] Profile name not same : " + name + "!=" + otherName);
            }

            public void DAYS_SIZE_NOT_SAME() {
                logger.fine(() -> "[Validation] Days size not same");
            }

            public void UNABLE_TO_MATCH_SLOT(final BwUserProfileSlot slot) {
                logger.fine(() -> "[Validation] Unable to match slot : " + slot.toString());
            }

            public void ALREADY_MATCHED_SLOT(final BwUserProfileSlot slot) {
                logger.fine(() -> "[Validation] Already matched slot : " + slot.toString());
            }

            public void NOTIFICATION_IN_DIFFERENT_STATE(final boolean enabled) {
                logger.fine(() -> "[Validation] Notification in different state  Current : " + enabled);
            }

            /**
             * Both counts are logged so the side that gained or lost entries can be seen; the list
             * variants below log no details.
             */
            public void CURRENT_AND_OLD_EMAIL_COUNT_NOT_MATCH(final int current, final int old) {
                logger.fine(() -> "[Validation] Current and old email count does not match. Current : " + current + " , Old : " + old);
            }

            public void CURRENT_AND_OLD_EMAIL_LIST_NOT_MATCH() {
                logger.fine(() -> "[Validation] Current and old email list does not match");
            }

            public void CURRENT_AND_OLD_MOB_COUNT_NOT_MATCH(final int current, final int old) {
                logger.fine(() -> "[Validation] Current and old mobile notification count does not match. Current : " + current + " , Old : " + old);
            }

            public void CURRENT_AND_OLD_MOB_LIST_NOT_MATCH() {
                logger.fine(() -> "[Validation] Current and old mobile notification list does not match");
            }

            public void NOTIFICATION_ALONE_DIFFERENT() {
                logger.info("[Validation] Confiiguration is same but Notification is different");
            }
        }

        public Validation validation = new Validation();

        public class UI {
            public void EXCEPTION_WHILE_CHECKING_WHETHER_TO_SHOW_BANDWIDTH_SETTINGS(final Exception e) {
                // The message states that the settings are hidden when this check fails.
                logger.exception("[UI] Exception while checking whether to show bandwidth settings. So hiding it", e);
            }

        }

        public UI ui = new UI();

        /**
         * The two DISABLED_MANUALLY factories return the same i18n key but different codes, so
         * callers can still tell a default-conf switch from a main-XML switch.
         */
        public APIException DISABLED_MANUALLY_DEFAULT_CONF() {
            logger.severe("[API] API Failed because Wintre is manually disabled in default-conf");
            return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1008", "ems.admin.bwsettings.error.Disabled_Manually");
        }

        public APIException DISABLED_MANUALLY_MAIN_CONF_XML() {
            logger.severe("[API] API Failed because Wintre is manually disabled in main wintre xml");
            return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1009", "ems.admin.bwsettings.error.Disabled_Manually");
        }

        public APIException INTERNAL_ERROR_NOT_INITIALIZED() {
            logger.severe("[API] API Failed because Wintre is not initialized");
            return new APIException(Response.Status.BAD_REQUEST, "BW_SETTINGS_1010", "ems.admin.bwsettings.error.Error_Initializing");
        }

        public APIException SECRET_KEY_INVALID() {
            logger.severe("[API] Secret Key invalid");
            // The only factory in this file that returns FORBIDDEN; every other APIException here
            // uses BAD_REQUEST.
            return new APIException(Response.Status.FORBIDDEN, "BW_SETTINGS_1007", "ems.admin.bwsettings.error.Invalid_Security_Key");
        }
    }

    public API api = new API();

    /**
     * Webserver lifecycle messages, marked by a run of asterisks instead of a bracketed tag.
     */
    public class WebserverActions {
        public void START_WEBSERVER() {
            logger.info("************** Nginx Start Request Received");
        }

        public void STOP_WEBSERVER() {
            logger.info("************** Nginx Stop Request Received");
        }

        public void IS_WEBSERVER_RUNNING(final boolean isRunning) {
            logger.info("************** Is Nginx Running Request Received : " + isRunning);
        }

        public void IS_WEBSERVER_CONF_VALID(final boolean isValid) {
            logger.info("************** Is Nginx conf Valid Request Received : " + isValid);
        }

        public void EXCEPTION_IN_STARTING_WEBSERVER(final Exception e) {
            logger.exception("************** Exception occurred while starting Nginx", e);
        }

        public void STARTED_WEBSERVER_AFTER_THROTTLING(final long startTime) {
            // The duration is the current epoch milliseconds minus startTime: a startTime taken
            // 1,200 ms earlier prints 1200 ms, so callers must pass System.currentTimeMillis()
            // values.
            final long duration = System.currentTimeMillis() - startTime;
            logger.info("************** Started Nginx after throttling. Duration : " + duration + " ms");
        }

        public void UNABLE_TO_START_WEBSERVER_AFTER_THROTTLING() {
            logger.severe("************** Unable to start Nginx after throttling");
        }

        public void NGINX_CONF_INVALID() {
            logger.severe("************** Nginx conf is invalid");
        }

        public void WEBSERVER_NOT_RUNNING() {
            logger.severe("************** Nginx not running");
        }

        public void TIME_TAKEN(final long timeInMilli) {
            logger.info("************** Time Taken : " + timeInMilli);
        }

        public void STARTED_WEBSERVER_AFTER_RESTORE() {
            logger.info("************** Started Nginx after restore");
        }

        public void QUICK_RESTARTING_WEBSERVER() {
            logger.info("************** Quick Restart Nginx Request Received");
        }

        public void STOPPING_WEBSERVER_LITE_FOR_QUICK_RESTART() {
            logger.info("************** Stopping Nginx lite for quick restart");
        }

        public void STOPPING_WEBSERVER_FORCED_FOR_QUICK_RESTART() {
            logger.info("************** Stopping Nginx forced for quick restart");
        }

        public void STARTING_WEBSERVER_LITE_FOR_QUICK_RESTART() {
            logger.info("************** Starting Nginx lite for quick restart");
        }

        public void WEBSERVER_NOT_RUNNING_IN_LITE_CHECK() {
            logger.info("************** Nginx not running in lite check");
        }

        public void EXCEPTION_IN_QUICK_RESTARTING_NGINX(final Exception e) {
            logger.exception("************** Exception in Quick Restarting Nginx", e);
        }

        public void EXCEPTION_IN_VALIDATING_AND_STOPPING_WEBSERVER(final Exception e) {
            logger.exception("************** Unable to check if Nginx conf is valid and stopping", e);
        }

        public void EXCEPTION_WHILE_RESTARTING_WEBSERVER(final Exception e) {
            logger.exception("************** Exception while restarting Nginx", e);
        }

        public void EXCEPTION_WHILE_FORCE_RESTARTING_WEBSERVER(final Exception e) {
            logger.exception("************** Exception while force restarting Nginx", e);
        }

        public void UNABLE_TO_DO_FULL_SHUTDOWN() {
            logger.severe("************** Unable to do full shutdown");
        }

        public void FULL_SHUTDOWN_SUCCESSFULLY_DONE() {
            logger.info("************** Full shutdown successfully done");
        }

        public void UNABLE_TO_DO_PARTIAL_SHUTDOWN() {
            logger.severe("************** Unable to do partial shutdown");
        }

        public void PARTIAL_SHUTDOWN_SUCCESSFULLY_DONE() {
            logger.info("************** Partial shutdown successfully done");
        }

        public void SUCCESSFULLY_STOPPED_WEBSERVER(final long startTime) {
            // Computes the duration the same way as STARTED_WEBSERVER_AFTER_THROTTLING, but logs
            // it at severe.
            final long duration = System.currentTimeMillis() - startTime;
            logger.severe("************** Successfully stopped Nginx in " + duration + " ms");
        }

        public void UNABLE_TO_STOP_WEBSERVER() {
            logger.severe("************** Unable to stop Nginx");
        }
    }

    public WebserverActions webserverActions = new WebserverActions();

    /**
     * Explains alert decisions: why alerts are hidden or shown, low-bandwidth checks, and the mail
     * and mobile notification outcomes.
     */
    public class Alert {
        public void HIDING_ALL_BECAUSE_BANDWIDTH_SETTINGS_DISABLED_IN_CONF() {
            logger.info("[Alert] Hiding all alert since bandwidth settings is disabled in default conf");
        }

        public void HIDING_ALL_BECAUSE_BANDWIDTH_SETTINGS_DISABLED_IN_UI() {
            logger.info("[Alert] Hiding all alert since bandwidth settings is disabled in ui");
        }

        public void HIDING_ALL_BECAUSE_PRODUCT_NOT_ALLOWED() {
            // Looks up the product code at logging time, like Initialization.PRODUCT_NOT_ALLOWED.
            final String productCode = ProductUrlLoader.getInstance().getValue("productcode");
            logger.info("[Alert] Hiding all because product not allowed : " + productCode);
        }

        public void NO_WINTRE_INSTANCE() {
            logger.info("[Alert] Showing WINTRE_FAILURE_ALERT alert since there is no wintre instance");
        }

        public void FAILED_APPLIED_STATUS() {
            logger.info("[Alert] Showing WINTRE_FAILURE_ALERT alert since applied status is failed");
        }

        public void CHECKING_IS_LOW_BANDWIDTH_ANY_DAY(final int minimumBandwidth, final int minimumRequiredBandwidth, final boolean isLowBandwidth) {
            logger.info("[Alert] Checking if there is low bandwidth any day. Minimum Bandwidth : " + minimumBandwidth + ", minRequired : " + minimumRequiredBandwidth + ", isLowBandwidth : " + isLowBandwidth);
        }

        public void HIDING_LOW_BANDWIDTH_ALERT_IF_SHOWN(final boolean isLowBandwidthAlertSent) {
            logger.info("[Alert] Hiding low bandwidth alert if shown. isLowBandwidthAlertSent : " + isLowBandwidthAlertSent);
        }

        public void SETTING_LOW_BANDWIDTH_NOTIFICATION_SENT_TO_FALSE() {
            logger.info("[Alert] Setting low bandwidth alert sent to false");
        }

        public void SETTING_LOW_BANDWIDTH_NOTIFICATION_SENT_TO_FALSE_AS_SUFFICIENT() {
            logger.info("[Alert] Setting low bandwidth alert sent to false as bandwidth is sufficient");
        }

        public void SETTING_LOW_BANDWIDTH_NOTIFICATION_SENT_TO_TRUE() {
            logger.info("[Alert] Setting low bandwidth alert sent to true");
        }

        public void SHOW_LOW_BANDWIDTH_ALERT(final int minimumAllocatedBandwidth, final int minimumRequiredBandwidth) {
            logger.info("[Alert] Show low bandwidth alert. currentBandwidthInMbps = " + minimumAllocatedBandwidth + ", minimumRequiredBandwidthInMbps = " + minimumRequiredBandwidth);
        }

        public void SKIPPING_MAIL_SINCE_NO_EMAIL_PRESENT() {
            logger.info("[Alert] Skipping mail since no email present");
        }

        public void SENDING_MAIL(final int minimumAllocatedBandwidth, final int minimumRequiredBandwidth) {
            logger.info("[Alert] Sending Mail for Low Current bandwidth: " + minimumAllocatedBandwidth + " and Recommended bandwidth : " + minimumRequiredBandwidth);
        }

        public void FAILED_SENDING_MAIL(final Exception e) {
            logger.exception("[Alert] Failed Sending Mail Low Bandwidth", e);
        }

        public void SKIPPING_MOBILE_NOTIFICATION_SINCE_NO_IDS_PRESENT() {
            logger.info("[Alert] Skipping mobile notification since no ids present");

        }

        public void SENDING_MOBILE_PUSH(final int minimumAllocatedBandwidth, final int minimumRequiredBandwidth) {
            logger.info("[Alert] Sending Mobile Push Notification for Low Current bandwidth: " + minimumAllocatedBandwidth + " and Recommended bandwidth : " + minimumRequiredBandwidth);
        }

        public void FAILED_SENDING_MOBILE_PUSH(final Exception e) {
            logger.exception("[Alert] Failed Sending Mobile Push Notification Low Bandwidth", e);
        }

        public void ALERT_SENT_STATUS(final boolean isMailNotificationSent, final boolean isMobileNotificationSent) {
            logger.info("[Alert] Mail: " + isMailNotificationSent + ", Mobile: " + isMobileNotificationSent);
        }

        public void EXCEPTION_IN_SHOWING_ALERTS(final Exception e) {
            logger.exception("[Alert] Exception in showing alerts", e);
        }

        public void WARNING_MIN_BW_NOT_PRESENT() {
            logger.severe("[Alert] Warning minimum bandwidth not present");
        }

        public void WARNING_MIN_BW_TYPE_NOT_PRESENT() {
            logger.severe("[Alert] Warning minimum bandwidth type not present");
        }

        public void WARNING_MIN_BW_NOT_PRESENT_MOBILE() {
            logger.severe("[Alert] Warning minimum bandwidth not present for Mobile notification");
        }

        public void WARNING_MIN_BW_TYPE_NOT_PRESENT_MOBILE() {
            logger.severe("[Alert] Warning minimum bandwidth type not present for Mobile Notification");
        }


        public void SERVER_LIMITING_SETTINGS_CONFIGURED() {
            logger.info("[Alert] Server Limiting Settings already configured, so going to show banner");
        }

        public void DELETED_SERVER_LIMITING_SETTINGS_TEMP_FILE(final FileX file) {
            // Logs the path and then file.exists(), so after a successful delete the line ends
            // with false.
            logger.info("[Alert] Deleted server limiting settings temp file : " + file.getAbsolutePath() + " , isExists : " + file.exists());
        }

        public void OLD_BANDWIDTH_FOLDER_EXISTS(final FolderX file) {
            logger.info("[Alert] Old bandwidth tool exists : " + file.getAbsolutePath());
        }

        public void OLD_BANDWIDTH_JAR_EXISTS(final FileX file) {
            logger.info("[Alert] Old bandwidth tool jar exists : " + file.getAbsolutePath());
        }

        public void OLD_BANDWIDTH_TOOL_DELETED(final FileX file, final FileX runBatFile, final FileX connectionRulesFile) {
            // Each line prints exists() for its file, so true beside a Deleted label means the
            // file is still present and false means it is gone.
            logger.info("[Alert] Deleted Jar file          : " + file.exists());
            logger.info("[Alert] Deleted run bar           : " + runBatFile.exists());
            logger.info("[Alert] Deleted connection rules  : " + connectionRulesFile.exists());
        }
    }

    public Alert alert = new Alert();

    /**
     * The [MOD] messages for the check that decides whether changes in agents or distribution
     * servers need a reschedule; the skip reasons log at fine, while the old-and-current value
     * pairs log at info.
     */
    public class AgentModified {
        public void INSTANCE_NOT_PRESENT() {
            logger.fine(() -> "[MOD] Modification Check skipped because Wintre Instance not available");
        }

        public void DISABLED_MANUALLY_DEFAULT_CONF() {
            logger.fine(() -> "[MOD] Modification Check skipped because Wintre is manually disabled in default-conf");
        }

        public void DISABLED_MANUALLY_MAIN_CONF_XML() {
            logger.fine(() -> "[MOD] Modification Check skipped because Wintre is manually disabled in main wintre xml");
        }

        public void DISABLED_IN_UI() {
            logger.fine(() -> "[MOD] Modification Check skipped because Wintre disabled in UI");
        }

        public void NO_MAJOR_CHANGE_IN_AGENT_OR_DS() {
            logger.fine(() -> "[MOD] Modification Re-schedule skipped because no major change in agent or ds");
        }

        /**
         * Values are printed through the DontLimitable objects' own text, old first and current
         * second, in this and every comparison method below.
         */
        public void DIRECT_AGENT_CONNECTION_COUNT_DONT_LIMIT(final DontLimitable<Positive<Integer>> old,
                                                             final DontLimitable<Positive<Integer>> current) {
            logger.info("[MOD] Old Direct Agent Connection Count : " + old + ", Current Direct Agent Connection Count : " + current);
        }

        public void DS_CONNECTION_COUNT_DONT_LIMIT(final DontLimitable<Positive<Integer>> old,
                                                   final DontLimitable<Positive<Integer>> current) {
            logger.info("[MOD] Old DS Connection Count : " + old + ", Current DS Connection Count : " + current);
        }

        public void DS_BANDWIDTH_DONT_LIMIT(final DontLimitable<Percentage_0_100> old,
                                            final DontLimitable<Percentage_0_100> current) {
            logger.info("[MOD] Old DS Bandwidth : " + old + ", Current DS Bandwidth : " + current);
        }

        public void DIRECT_AGENT_CONNECTION_COUNT_EXCEEDS_THRESHOLD(final DontLimitable<Positive<Integer>> old,
                                                                    final DontLimitable<Positive<Integer>> current) {
            logger.info("[MOD] Exceeds Threshold. Old Direct Agent Connection Count : " + old + ", Current Direct Agent Connection Count : " + current);
        }

        public void DS_CONNECTION_COUNT_EXCEEDS_THRESHOLD(final DontLimitable<Positive<Integer>> old,
                                                         final DontLimitable<Positive<Integer>> current) {
            logger.info("[MOD] Exceeds Threshold. Old DS Connection Count : " + old + ", Current DS Connection Count : " + current);
        }

        public void DS_BANDWIDTH_COUNT_EXCEEDS_THRESHOLD(final DontLimitable<Percentage_0_100> old,
                                                         final DontLimitable<Percentage_0_100> current) {
            logger.info("[MOD] Exceeds Threshold. Old DS Bandwidth : " + old + ", Current DS Bandwidth : " + current);
        }

        public void EXCEPTION_WHILE_CHECKING_IS_DS_CHANGED(final Exception e) {
            logger.exception("[MOD] Exception while checking is ds changed", e);
        }

        public void EXCEPTION_WHILE_CHECKING_MODIFICATION(final Exception e) {
            logger.exception("[MOD] Exception while checking modification", e);
        }

        public void MODIFICATION_SCHEDULER_SKIPPED() {
            logger.info("[MOD] Modification Scheduler Skipped");
        }
    }

    public AgentModified modified = new AgentModified();

    /**
     * The sink for tracking failures used throughout this class; every method here only logs and
     * never rethrows, so a storage problem cannot break the action that triggered it.
     */
    public class EventDataEvent {
        public void EXCEPTION_STORING_EVENT_IN_FILE(final Exception e) {
            logger.exception("[EVENT] Exception is storing event file.", e);
        }

        public void EXCEPTION_STORING_EVENT_IN_DB(final Exception e) {
            logger.exception("[EVENT] Exception is storing event db.", e);
        }

        public void EXCEPTION_STORING_EVENT_IN_DB(final Exception e, final Long configurationIdForDbUse, final Long slotIdForDbUse) {
            // Either id may be null, for instance when APPLYING_PROFILE fails before reading them,
            // and is then printed as null.
            logger.exception("[EVENT] Exception is storing event db. Configuration ID:  " + configurationIdForDbUse + " SlotId: " + slotIdForDbUse, e);

        }

        /**
         * Logged at severe with the log id when an end time is found where none was expected.
         */
        public void UNEXPECTED_END_TIME_ALREADY_PRESENT(final long logId) {
            logger.severe("[EVENT] Unexpected state, end time already present for id: " + logId);
        }

        public void NO_DATA_IN_WINTRE_TO_TRACK() {
            logger.info("[EVENT] No data in wintre to track");
        }

        public void EXCEPTION_IN_READING_DATA_FOR_ACCESS_LOG_TASK(final Exception e) {
            logger.exception("[EVENT] Exception in reading data for access log analysis task", e);
        }

        public void EXCEPTION_IN_UPDATING_DATA_FOR_ACCESS_LOG_TASK(final Exception e) {
            logger.exception("[EVENT] Exception in updating data for access log analysis task", e);
        }
    }

    public EventDataEvent eventData = new EventDataEvent();

    /**
     * The [TRACK] messages of a metrack request: received, then either an existing metrack is
     * returned or a new one created.
     */
    public class TrackerEvent {
        public void RECEIVED() {
            logger.info("[TRACK] Received metrack request");
        }

        public void PREVIOUS_METRACK_EXISTS() {
            logger.info("[TRACK] Previous metrack exists");
        }

        public void RETURNING_OLD_METRACK() {
            logger.info("[TRACK] Returning old metrack");
        }

        public void CREATING_NEW_METRACK() {
            logger.info("[TRACK] Creating new metrack");
        }

        public void EXCEPTION_OCCURED_WHILE_READING_TRACK_DATA(final Exception e) {
            logger.exception("[TRACK] Exception occured while reading track data", e);
        }
    }

    public TrackerEvent tracker = new TrackerEvent();
}
