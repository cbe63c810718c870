/*
 * Stand-in for the Firebase Unity SDK's MessageForwardingService (not served by any registry):
 * the service MainActivity forwards new intents to (the host prints each forwarded intent).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MessageForwardingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
