package com.tellevo.android.wgtactivityproxy;

public class UnityActivityProxy {
    /**
     * Forwards the trim-memory level to the Unity "_Globals" object.
     */
    public static void onTrimMemory(int level) {
        // UnitySendMessage carries only a string, so the receiver parses the level.
        com.unity3d.player.UnityPlayer.UnitySendMessage("_Globals", "OnTrimMemoryAndroid", String.valueOf(level));
    }
}
