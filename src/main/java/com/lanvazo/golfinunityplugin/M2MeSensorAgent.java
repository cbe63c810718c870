/*
 * Sends the init, start and stop commands by passing fixed strings from Constants to the shared
 * BluetoothLeService.instance; the class keeps no state and enforces no order of calls.
 */
package com.lanvazo.golfinunityplugin;

import android.os.Build;

import androidx.annotation.RequiresApi;

import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.shared.Constants;

public class M2MeSensorAgent {
    /**
     * Each method dereferences that static instance, so it must be set beforehand.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void init() {
        BluetoothLeService.instance.writeMessageToM2MeSensor(Constants.init_command);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void start() {
        BluetoothLeService.instance.writeMessageToM2MeSensor(Constants.start_command);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stop() {
        BluetoothLeService.instance.writeMessageToM2MeSensor(Constants.stop_command);
    }
}
