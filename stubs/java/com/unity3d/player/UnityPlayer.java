/*
 * Stand-in for the Unity engine's UnityPlayer (the engine itself can't be had here). It holds the
 * activity Unity runs in and prints and records every message the Java side sends to a scene
 * object, so that the host and the tests can read them.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String obj, String method, String msg) {
        String line = obj + "." + method + ": " + msg;
        messages.add(line);
        System.out.println("UnitySendMessage " + line);
    }

    public void destroy() {
    }
}
