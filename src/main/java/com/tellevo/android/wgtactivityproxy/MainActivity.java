/*
 * Unity host activity that adds three jobs to the lifecycle it inherits. A new intent is re-sent
 * to Firebase's MessageForwardingService as a message-receive intent, and on API 26 and up it also
 * triggers creation of the updates, events and social notification channels. onCreate drops any
 * inherited Unity player before the parent's setup runs. Memory-trim levels are passed on to the
 * Unity scene. WgtMessagingService creates the same channels when they are missing, so
 * notifications do not depend on onNewIntent having run.
 */
package com.tellevo.android.wgtactivityproxy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.MessageForwardingService;
import com.ixsafen.UnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

public class MainActivity extends UnityPlayerNativeActivity {
    @Override
    protected void onNewIntent(Intent newIntent) {
        // The new intent's extras and data are copied onto an explicit intent for
        // MessageForwardingService, so any message payload it carries reaches Firebase's receive
        // handling.
        Intent messageForwardIntent = new Intent(this, MessageForwardingService.class);
        messageForwardIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        messageForwardIntent.putExtras(newIntent);
        messageForwardIntent.setData(newIntent.getData());
        startService(messageForwardIntent);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel setup needs API 26. Each id and display name comes from R$string, and the
        // importance is IMPORTANCE_LOW for all three channels, matching WgtMessagingService.
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(getString(R$string.channel_updates), getString(R$string.channel_updates_name), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(getString(R$string.channel_events), getString(R$string.channel_events_name), NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(getString(R$string.channel_social), getString(R$string.channel_social_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any player already held in the inherited mUnityPlayer field is destroyed and cleared
        // before super.onCreate runs, so the parent's setup starts with that field null.
        if (this.mUnityPlayer != null) {
            this.mUnityPlayer.destroy();
            this.mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onTrimMemory(int level) {
        // The trim level is sent as a decimal string to OnTrimMemoryAndroid on the Unity object
        // _Globals; for example, level 15 arrives as "15".
        UnityPlayer.UnitySendMessage("_Globals", "OnTrimMemoryAndroid", String.valueOf(level));
    }
}
