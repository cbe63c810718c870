/*
 * Stand-in for the Obrorio SDK's Unity glue (see Obrorio): the Unity activity and the event names
 * of the SDK's configuration.
 */
package com.obrorio.android.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.LinkedHashSet;
import java.util.Set;

public class UnityObrorio {
    public static final Set<String> configEventNames = new LinkedHashSet<String>();

    public static Activity getCurrentActivity() {
        return UnityPlayer.currentActivity;
    }

    public static Set<String> getConfigEventNames() {
        return configEventNames;
    }
}
