/*
 * Stand-in for the Unity player activity that MainActivity extends (part of the Unity engine's
 * Android runtime). It creates a player and makes itself Unity's current activity.
 */
package com.ixsafen;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerNativeActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer();
        UnityPlayer.currentActivity = this;
    }
}
