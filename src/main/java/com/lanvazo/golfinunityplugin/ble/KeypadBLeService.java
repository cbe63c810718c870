/*
 * Finds and drives a BLE keypad from inside a bound service that callers reach through
 * LocalBinder. initialize must run before startScan, because it sets the adapter and the
 * main-thread handler that scanning uses; it also publishes the instance in instanceKeypad for
 * callers of writeValue. startScan arms a timeout and starts a name-filtered scan. The first
 * matching result stops the scan and opens a GATT connection, whose callbacks discover the
 * service, switch on notifications and rebroadcast each notified value. isScanning, mBluetoothGatt
 * and handler are the state that the scan callback, the timeout and the GATT callbacks share.
 */
package com.lanvazo.golfinunityplugin.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.lanvazo.golfinunityplugin.shared.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bound service for the BLE keypad. It scans for a device named KEYPAD_NAME, connects to the first
 * one found, enables notifications and reports each step and every notification as a
 * com.lanvazo.KEYPAD_* broadcast. The keypad uses the sensor's GATT service and characteristics.
 */
@SuppressLint("MissingPermission")
public class KeypadBLeService extends Service {
    /**
     * Prefixed with Constants.APP_TYPE, so log lines carry the tag LANVAZO_KeypadBLE.
     */
    private static final String TAG = Constants.APP_TYPE + "_KeypadBLE";

    public static final String KEYPAD_NAME = "KEYPAD";
    /**
     * Milliseconds the scan may run before scanTimeout gives up, so 10000 means 10 seconds.
     */
    public static final long SCAN_PERIOD = 10000;

    /**
     * Actions in the order a normal session sends them: scanning, found, connecting, connected,
     * discovered, then one data broadcast per notification. Not-found ends a scan that timed out,
     * and disconnected ends a link. KEYPAD_______EXTRA_DATA is the key of the payload extra, not
     * an action.
     */
    public final static String KEYPAD_BLE_____SCANNING = "com.lanvazo.KEYPAD_BLE_____SCANNING";
    public final static String KEYPAD_BLE________FOUND = "com.lanvazo.KEYPAD_BLE________FOUND";
    public final static String KEYPAD_BLE____NOT_FOUND = "com.lanvazo.KEYPAD_BLE____NOT_FOUND";
    public final static String KEYPAD_BLE___CONNECTING = "com.lanvazo.KEYPAD_BLE___CONNECTING";
    public final static String KEYPAD_GATT___CONNECTED = "com.lanvazo.KEYPAD_GATT___CONNECTED";
    public final static String KEYPAD_BLE_DISCONNECTED = "com.lanvazo.KEYPAD_BLE_DISCONNECTED";
    public final static String KEYPAD_BLE___DISCOVERED = "com.lanvazo.KEYPAD_BLE___DISCOVERED";
    public final static String KEYPAD_DATA___AVAILABLE = "com.lanvazo.KEYPAD_DATA___AVAILABLE";
    public final static String KEYPAD_______EXTRA_DATA = "com.lanvazo.KEYPAD_______EXTRA_DATA";

    /**
     * The service and the write characteristic come from BluetoothLeService; only the notify
     * characteristic is given here as a literal.
     */
    private static final UUID SERVICE_UUID = UUID.fromString(BluetoothLeService.UUID_GOLFIN_SERVICE_FOR_WRITE);
    private static final UUID NOTIFY_UUID = UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB8");
    private static final UUID WRITE_UUID = UUID.fromString(BluetoothLeService.UUID_GOLFIN_WRITE_NOTIFICATION_CHARACTER);

    /**
     * KeypadDevice reaches writeValue through this field, so motionStart and motionStop do nothing
     * until initialize has run.
     */
    public static KeypadBLeService instanceKeypad = null;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mScanner;
    private BluetoothGatt mBluetoothGatt;
    private Handler handler;
    private boolean isScanning = false;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public KeypadBLeService getService() {
            return KeypadBLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * It returns false when there is no BluetoothManager or adapter. The caller must then not call
     * startScan, because mBluetoothAdapter and handler would still be null. instanceKeypad is set
     * even on that path. The handler is bound to the main looper, so scanTimeout runs there.
     */
    public boolean initialize() {
        instanceKeypad = this;
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager == null ? null : manager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        handler = new Handler(Looper.getMainLooper());
        return true;
    }

    /**
     * Fires SCAN_PERIOD after startScan unless onScanResult removes it first. stopScan clears
     * isScanning, so a result that arrives late is ignored.
     */
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
            sendBroadcast(new Intent(KEYPAD_BLE____NOT_FOUND));
        }
    };

    /**
     * The scan filter already matches the name, but results can still arrive after stopScan, so
     * the flag and the name are checked again and only the first result that passes connects. The
     * scan stops before connectGatt. The timeout is removed so it can't report not-found for a
     * keypad that was found. Passing autoConnect false asks for a direct connection.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!isScanning || !KEYPAD_NAME.equals(result.getDevice().getName()))
                return;
            stopScan();
            handler.removeCallbacks(scanTimeout);
            sendBroadcast(new Intent(KEYPAD_BLE________FOUND));
            mBluetoothGatt = result.getDevice().connectGatt(KeypadBLeService.this, false, gattCallback);
            sendBroadcast(new Intent(KEYPAD_BLE___CONNECTING));
        }
    };

    /**
     * Returns without any broadcast when the adapter gives no scanner, as happens while Bluetooth
     * is off. The flag is set and the timeout posted before the scan starts, so a result that
     * arrives at once is accepted and every scan that started is bounded by the timeout.
     */
    public void startScan() {
        mScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (mScanner == null)
            return;
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        filters.add(new ScanFilter.Builder().setDeviceName(KEYPAD_NAME).build());
        isScanning = true;
        sendBroadcast(new Intent(KEYPAD_BLE_____SCANNING));
        handler.postDelayed(scanTimeout, SCAN_PERIOD);
        mScanner.startScan(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    private void stopScan() {
        isScanning = false;
        if (mScanner != null)
            mScanner.stopScan(scanCallback);
    }

    /**
     * On connect, the device is handed to KeypadDevice.mInstance when one exists, then service
     * discovery starts. On disconnect, the GATT is closed, and mBluetoothGatt is cleared only if
     * it still holds this connection, so a newer one is kept. Other states, such as connecting,
     * are ignored.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (KeypadDevice.mInstance != null)
                    KeypadDevice.mInstance.mDevice = gatt.getDevice();
                sendBroadcast(new Intent(KEYPAD_GATT___CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(KEYPAD_BLE_DISCONNECTED));
                gatt.close();
                if (mBluetoothGatt == gatt)
                    mBluetoothGatt = null;
            }
        }

        // Notifications need both the local setCharacteristicNotification call and a write of the
        // client configuration descriptor to the keypad. A missing service or notify
        // characteristic enables nothing and sends no discovered broadcast. A missing descriptor
        // still sends it. The status argument is not checked.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
            if (notify == null)
                return;
            gatt.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            sendBroadcast(new Intent(KEYPAD_BLE___DISCOVERED));
        }

        // The raw bytes go out unparsed as a byte-array extra under KEYPAD_______EXTRA_DATA.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(KEYPAD_DATA___AVAILABLE);
            intent.putExtra(KEYPAD_______EXTRA_DATA, characteristic.getValue());
            sendBroadcast(intent);
        }
    };

    /**
     * Returns false when nothing is connected, when the service or write characteristic isn't
     * found, or when the stack refuses the write. True only means the write was started. With the
     * no-response write type, the keypad sends no acknowledgment.
     */
    public boolean writeValue(byte[] value) {
        if (mBluetoothGatt == null)
            return false;
        BluetoothGattService service = mBluetoothGatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic ch = service == null ? null : service.getCharacteristic(WRITE_UUID);
        if (ch == null)
            return false;
        ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        ch.setValue(value);
        return mBluetoothGatt.writeCharacteristic(ch);
    }

    /**
     * Only requests the disconnect; closing the GATT and clearing mBluetoothGatt happen in
     * onConnectionStateChange once the disconnected state arrives.
     */
    public void disconnect() {
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
    }
}
