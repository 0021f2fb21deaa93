/*
 * Builds one nginx map directive in memory and renders it as config text. The constructors check
 * the name, input and output, then store the default output under the key default, and put adds or
 * replaces entries afterwards. toNgxString writes the whole map block, while toLocationString
 * writes a limit_rate line that reads the output variable, and fetching that variable sets the
 * flag that isUsed reports.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.map;

import com.me.devicemanagement.framework.utility.collections.map.AutoKey2PK2V1Map;
import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.framework.utility.contains.ContainsName;
import com.me.devicemanagement.framework.utility.string.StringBuilderX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.NginxDirective;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.NgxString;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.NgxVariable;

import java.util.Map;
import java.util.Objects;

public class NginxMap implements NginxDirective {

    private final String name;
    private final NgxString inputString;
    private final NgxVariable outputVariable;
    private final AutoKey2PK2V1Map<NgxString, String, NgxString> map;
    /**
     * Set by used(), which getOutputVariable calls; nothing resets it.
     */
    private boolean isUsed = false;

    public static final NgxString _default = new NgxString("default");

    public NginxMap(String name, NgxString inputString, NgxVariable outputVariable, NgxString defaultOutput,
        AutoKey2PK2V1Map<NgxString, String, NgxString> map) {
        this.name = Objects.requireNonNull(name);
        this.inputString = Objects.requireNonNull(inputString);
        this.outputVariable = Objects.requireNonNull(outputVariable);
        this.map = Objects.requireNonNull(map);
        // Runs after the backing map is assigned, so the default entry goes into that map, keyed
        // by the shared _default constant.
        put(_default, defaultOutput);
    }

    public NginxMap(String name, NgxString inputString, NgxVariable outputVariable, NgxString defaultOutput) {
        this(name, inputString, outputVariable, defaultOutput, new AutoKey2PK2V1Map<>(StrictMap::new, NgxString::get));
    }

    /**
     * The input variable is passed where an NgxString is expected, so NgxVariable must be a
     * subtype of it; the name comes from obj.getName().
     */
    public NginxMap(ContainsName obj, NgxVariable inputVariable, NgxVariable outputVariable, NgxString _defaultOutput) {
        this(obj.getName(), inputVariable, outputVariable, _defaultOutput);
    }

    public NgxString getInputString() {
        return inputString;
    }

    public NgxVariable getOutputVariable() {
        used();
        return outputVariable;
    }

    public void put(NgxString key, NgxString value) {
        map.put(key, value);
    }

    public int size() {
        return map.size();
    }

    /**
     * Compares size, input string and each entry's value; the name and output variable are not
     * part of the comparison.
     */
    public boolean equals(NginxMap nmap) {
        // Equal sizes, together with every key of this map being found in the other, means both
        // maps hold the same keys.
        if (map.size() != nmap.map.size()) {
            return false;
        }
        if (!inputString.equals(nmap.inputString)) {
            return false;
        }
        for (Map.Entry<NgxString, NgxString> entry : map.entrySet()) {
            if (!nmap.map.containsKey(entry.getKey())) {
                return false;
            }
            if (!nmap.map.get(entry.getKey()).equals(entry.getValue())) {
                return false;
            }
        }

        return true;
    }

    public void used() {
        isUsed = true;
    }

    public boolean isUsed() {
        return isUsed;
    }

    @Override
    public StringBuilderX toNgxString(int intend) {
        // intend is handed to StringBuilderX; up() and down() bracket the entry lines between the
        // opening map line and the closing brace.
        final StringBuilderX sb = new StringBuilderX(intend);
        sb.append("#" + name);
        sb.append("map "+inputString+" "+outputVariable +" {").up();

        // Each entry, including default, is written as the key, four tabs, the value and a
        // semicolon, in the backing map's iteration order.
        map.forEach((key, value) -> sb.append(key + "\t\t\t\t" + value + ";"));

        sb.down().append("}");
        return sb;
    }

    public StringBuilderX toLocationString() {
        StringBuilderX sb = new StringBuilderX();
        // Going through getOutputVariable rather than the field marks this map as used.
        sb.append("limit_rate "+getOutputVariable()+";");
        return sb;
    }

}
