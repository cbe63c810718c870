/*
 * Static entry point for keypad control. initateInstance creates the KeypadDevice held in
 * mInstance, and mContext must be set before connectKeypad binds KeypadBLeService. Once the
 * service is bound, the connection callback initializes it and starts its scan, and the service
 * later fills mDevice when the GATT link comes up. motionStart and motionStop write SharedData's
 * start and stop commands through the service's static instance and are skipped while that
 * instance is null.
 */
package com.lanvazo.golfinunityplugin.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.lanvazo.golfinunityplugin.shared.Constants;
import com.plugin.SharedData;

/**
 * The BLE keypad: connectKeypad binds KeypadBLeService, which scans for the keypad, connects to it
 * and broadcasts the com.lanvazo.KEYPAD_* actions. mDevice is the keypad once connected.
 * motionStart/motionStop switch the keypad's motion stream on and off.
 */
public class KeypadDevice {
    private static final String TAG = Constants.APP_TYPE + "_Keypad";

    public static KeypadDevice mInstance = null;
    public static Activity mActivity = null;
    public static Context mContext = null;
    public static PackageManager mPackageManager = null;

    public BluetoothDevice mDevice = null;

    public static void initateInstance() {
        mInstance = new KeypadDevice();
    }

    /**
     * BIND_AUTO_CREATE creates the service if it isn't running. The scan starts only when
     * initialize succeeds; otherwise nothing is broadcast. Losing the service runs no code.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            KeypadBLeService keypadService = ((KeypadBLeService.LocalBinder) service).getService();
            if (keypadService.initialize())
                keypadService.startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    public void connectKeypad() {
        Log.i(TAG, "@>> connectKeypad...");
        mContext.bindService(new Intent(mContext, KeypadBLeService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * pMsgInput is only logged. The result of writeValue is ignored, so a failed write goes
     * unreported.
     */
    public void motionStart(String pMsgInput) {
        Log.i(TAG, "@>> motionStart: " + pMsgInput);
        if (KeypadBLeService.instanceKeypad != null)
            KeypadBLeService.instanceKeypad.writeValue(SharedData.cmd___Start_Snsr);
    }

    public void motionStop(String pMsgInput) {
        Log.i(TAG, "@>> motionStop: " + pMsgInput);
        if (KeypadBLeService.instanceKeypad != null)
            KeypadBLeService.instanceKeypad.writeValue(SharedData.cmd____Stop_Snsr);
    }
}
