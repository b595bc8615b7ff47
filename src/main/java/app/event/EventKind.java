/*
 * Defines the event kinds, each with a numeric code and a string name, and fills static lookup
 * maps by both keys so that a code read elsewhere can be turned back into its constant.
 */
package app.event;

import java.util.HashMap;
import java.util.Map;

public enum EventKind {

    userEvent(0, "userEvent"),
    crashReport(1, "crashReport"),
    custom(2, "custom"),
    configuration(3, "configuration"),
    rawCapture(4, "rawCapture"),
    domEvent(5, "domEvent"),
    deviceStats(6, "deviceStats"),
    batchEvent(7, "batchEvent"),
    clickMap(8, "clickMap"),
    thirdPartyEvent(9, "thirdPartyEvent"),
    debug(10, "debug");



    public static Map<Integer, EventKind> BY_CODE = new HashMap<>();
    public static Map<String, EventKind> BY_NAME = new HashMap<>();
    public int code;
    public String name;
    static {
        // Runs once at class initialisation, after every constant exists, so both maps hold all
        // eleven kinds.
        for (EventKind t : values()) {
            BY_CODE.put(t.code, t);
            BY_NAME.put(t.name, t);
        }
    }

    EventKind(int code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * A plain map lookup, so a code with no constant, such as fromCode(11), returns null.
     */
    static public EventKind fromCode(int code){
        return BY_CODE.get(code);
    }


    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
