package com.lanvazo.golfinunityplugin.ble;

/**
 * GATT attribute UUIDs used by the BLE service.
 */
public class SampleGattAttributes {
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
