/*
 * Stand-in for the Firebase Unity SDK's MessageForwardingService (not served by any registry):
 * it takes the forwarded message intent and prints what it received.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessageForwardingService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        System.out.println("MessageForwardingService " + intent.getAction() + " " + intent.getExtras() + " " + intent.getData());
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
