/*
 * Models a named set of agent identifiers for throttling configuration, with one shared "Others"
 * instance that has id -1, no loader and empty lists. The public constructor rejects the name
 * "others" in any letter case, seeds a working set from the configured agents and logs the
 * creation. reload() rebuilds that working set from the configured agents plus whatever the loader
 * returns. getAgentList, the NgxString view, the overlap check and the log text all read the
 * working set, so they show the result of the last reload. The Others instance gets its logger
 * only through OTHERS(event).
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group;

import com.me.devicemanagement.framework.utility.collections.StrictSet;
import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.framework.utility.contains.ContainsName;
import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;
import com.me.devicemanagement.framework.utility.log.ContainsLoggableString;
import com.me.devicemanagement.framework.utility.stream.Collectorz;
import com.me.devicemanagement.framework.utility.string.MultiLineString;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.NgxString;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

import java.util.Collection;

public class AgentGroup implements ContainsName, ContainsId, ContainsLoggableString {
    private final String name;
    private final int id;
    private final boolean isOthers;
    private final ThrowableSupplier<Object, InvalidWintreConfigException> loadFrom;
    private final StrictSet<String> agentList;

    /**
     * Working set of configured plus loaded agents; getAgentList hands out this same object, so
     * callers see later reloads.
     */
    private final StrictSet<String> allAgentList;
    private EventLogger event;

    public AgentGroup(String name, int id, ThrowableSupplier<Object, InvalidWintreConfigException> loadFrom, StrictSet<String> agentList, EventLogger event) {
        // equalsIgnoreCase makes "OTHERS", "Others" and "others" all fail, keeping the name for
        // the shared instance; the logger method returns the exception that is thrown.
        if (name.equalsIgnoreCase("others")) {
            throw event.initialization.agentGroup.AGENT_GROUP_SHOULD_NOT_HAVE_NAME_OTHERS();
        }
        this.name = name;
        this.id = id;
        this.isOthers = false;
        this.loadFrom = loadFrom;
        this.agentList = agentList;
        // A separate set object, so the clear in reload empties only the working set and agentList
        // stays available to refill it.
        this.allAgentList = new StrictSet<>(agentList);
        this.event = event;

        event.initialization.agentGroup.CREATED_AGENT_GROUP(this);
    }

    /**
     * Builds the shared Others instance; event stays unset until OTHERS(event) assigns it.
     */
    private AgentGroup() {
        this.name = "Others";
        this.id = -1;
        this.isOthers = true;
        this.loadFrom = null;
        this.agentList = new StrictSet<>();
        this.allAgentList =  new StrictSet<>();
    }

    /**
     * Every call overwrites the logger on the one shared instance, so the most recent caller's
     * logger is used by all holders.
     */
    public static AgentGroup OTHERS(EventLogger event) {
        OTHERS.event = event;

        return OTHERS;
    }

    private static final AgentGroup OTHERS = new AgentGroup();

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public Integer getId() {
        return this.id;
    }

    public NgxString getIdNgxStr() {
        return new NgxString(getIdStr());
    }

    public boolean isOthers() {
        return this.isOthers;
    }
    public boolean isNotOthers() {
        return !this.isOthers;
    }
    public void reload() throws InvalidWintreConfigException {
        this.event.applyProfile.RELOADING_AGENT_GROUP(this);
        // Clearing first drops agents the loader no longer returns: with configured {a}, a loader
        // giving {b, c} and later {c}, the second reload leaves {a, c}.
        this.allAgentList.clear();
        this.allAgentList.addAll(this.agentList);
        // The loader result is cast to a raw Collection; a non-collection result fails here after
        // the clear, which leaves only the configured agents. A group without a loader keeps only
        // its configured agents.
        if (this.loadFrom != null) {
            this.allAgentList.addAll((Collection) this.loadFrom.get());
        }
    }

    public StrictSet<String> getAgentList() {
        return this.allAgentList;
    }

    public StrictSet<NgxString> getAgentListAsNgxStr() {
        return this.getAgentList().stream()
                .map(NgxString::new)
                .collect(Collectorz.toStrictSet());
    }

    /**
     * Returns true at the first agent of the other group found in this group's working set, and
     * false when the other group's set is empty.
     */
    public boolean isAgentsAlreadyAvailable(AgentGroup agentGroup) {
        for (String agent : agentGroup.getAgentList()) {
            if (this.getAgentList().contains(agent)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        if (this.isOthers) {
            return "Others";
        }
        return this.name;
    }

    @Override
    public MultiLineString asLoggableString() {
        return new MultiLineString()
                .add("********* Agent Group ********")
                .add("** Name      : " + this.name)
                .add("** Id        : " + this.id)
                .add("** Is Others : " + this.isOthers)
                .addMany("** Agent List   : ", this.getAgentList(), ",")
                .add("********* ***** ********** ** ***** ********");
    }
}
