package com.lanvazo.golfinunityplugin.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;

/**
 * A scanned sensor: its address and name, kept with the signal strength of the scan result.
 */
public class CustomBluetoothDevice {
    public String device_address;
    public String device_name;
    public int rssi;

    @SuppressLint("MissingPermission")
    public CustomBluetoothDevice(BluetoothDevice device, int rssi) {
        this.device_address = device.getAddress();
        this.device_name = device.getName();
        this.rssi = rssi;
    }
}
