/*
 * Stand-in for the Obrorio events/rewards SDK (an ad service; not served). Only what
 * TestIntegration calls: the player state, events, reset and the SDK's ids.
 */
package com.obrorio.android;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Obrorio {
    public static String sdkVersion = "stand-in";
    public static State state = new State();
    public static State game = state;
    /** Events that the rewards service has an offer for. */
    public static final Set<String> availableEvents = new HashSet<String>();
    static String appKey = "APP_KEY";
    static String sid;

    public static void reset(boolean clearState) {
        sid = null;
        if (clearState) {
            state = new State();
            game = state;
        }
        System.out.println("Obrorio.reset " + clearState);
    }

    public static ObrorioEvent createEvent(String name, Map<String, String> params) {
        return new ObrorioEvent(name);
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getSid() {
        return sid;
    }
}
