/*
 * Android bound service that keeps one Bluetooth LE GATT connection for one tagged device and
 * relays its events as broadcast intents. A client binds, takes the instance from LocalBinder,
 * calls initialize with an index and device tag, then connect with an address. The GATT callback
 * reports the connection, starts service discovery, enables notifications on the TX characteristic
 * and broadcasts each received value. Outgoing bytes go through writeValue to the RX
 * characteristic, which must be assigned from outside. TAG_DEVICE, TAG_INDX and mBluetoothGatt are
 * shared by all of these paths, and unbinding closes the connection.
 */
package com.bellavia;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.plugin.SharedBLe;
import com.plugin.SharedData;
import com.plugin.SharedData.ENUM_DebugMode;
import com.plugin.SharedData.ENUM_IntentStr;
import com.plugin.SharedData.ENUM_UUID;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static com.plugin.SharedBLe.bLeDeviceArray;
import static com.plugin.SharedData.getBLeUUID;
import static com.plugin.SharedData.getIntentStr;

public class BLeService1 extends Service {

    /**
     * Fixed tag for general log lines; per-device debug lines use TAG instead.
     */
    private final static String TAG1 =  "(API)_JAVA";

    /**
     * These three stay at their defaults until initialize runs, so UUID and intent lookups made
     * before then use an empty tag and index -1.
     */
    private String TAG_DEVICE = "";
    private int TAG_INDX = -1;
    private String TAG = "";

    /**
     * Captured in actionBLeConnected; the getters return them only while mBluetoothGatt is
     * non-null.
     */
    private String mBluetoothDeviceName;
    private String mBluetoothDeviceAddress;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Public and not assigned in this class; writeValue sends only when gattService and
     * gattCharacRXData have been set.
     */
    public BluetoothGattService gattService = null;
    public BluetoothGattCharacteristic gattCharacRXData = null;
    public BluetoothGattCharacteristic gattCharacTXData = null;
    public BluetoothGattCharacteristic gattCharacFlowCt = null;
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), written to turn on
     * notifications at the remote device.
     */
    public String CLIENT_CHARACTERISTIC_CONFIG ="00002902-0000-1000-8000-00805f9b34fb";
    private BluetoothGattCharacteristic mNotifyCharacteristic = null;

    public BLeService1() {
    }

    /**
     * Lets a client in the same process call this service's methods directly after binding.
     */
    public class LocalBinder extends Binder {
        public BLeService1 getService() {
            return BLeService1.this;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only the connected and disconnected states are acted on, and status is not checked,
            // so intermediate states produce no broadcast.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                actionBLeConnected(gatt);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                actionBLeDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                    broadcastUpdate(TAG_DEVICE, ENUM_IntentStr.ENUM_ACTN___DISCOVERED);
                    // Service and characteristic UUIDs are looked up by TAG_INDX, so initialize
                    // must have set the index before discovery completes.
                    BluetoothGattService mBluetoothGattService = gatt.getService(UUID.fromString(getBLeUUID(TAG_INDX,ENUM_UUID.ENUM_UUID_ServiceGen)));
                    if (mBluetoothGattService != null) {
                        mNotifyCharacteristic = mBluetoothGattService.getCharacteristic(UUID.fromString(getBLeUUID(TAG_INDX, ENUM_UUID.ENUM_UUID_Charac_TXData)));
                    }
                    if (mNotifyCharacteristic != null) {
                        // Enabling notifications here is what makes onCharacteristicChanged
                        // deliver incoming data.
                        setCharacteristicNotification(mNotifyCharacteristic, true);
                    }
            } else {
                Log.i(TAG1, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                    // A completed read and a notification are broadcast under the same data
                    // action, so receivers cannot tell them apart.
                    broadcastUpdate(TAG_DEVICE,getIntentStr(TAG_DEVICE, ENUM_IntentStr.ENUM_ACTN_________DATA), characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                broadcastUpdate(TAG_DEVICE,getIntentStr(TAG_DEVICE, ENUM_IntentStr.ENUM_ACTN_________DATA), characteristic);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
     }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void actionBLeConnected(BluetoothGatt gatt) {
        mBluetoothDeviceAddress = gatt.getDevice().getAddress();
        mBluetoothDeviceName = gatt.getDevice().getName();
        broadcastUpdate(TAG_DEVICE, ENUM_IntentStr.ENUM_ACTN____CONNECTED);
        Log.i(TAG1, "Connected to GATT server.");
        // Discovery is started on the stored mBluetoothGatt rather than the callback's gatt; its
        // result arrives later in onServicesDiscovered.
        Log.i(TAG1, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
    }

    private void actionBLeDisconnected() {
        Log.i(TAG1, "Disconnected from GATT server.");
        broadcastUpdate(TAG_DEVICE, ENUM_IntentStr.ENUM_ACTN_DISCONNECTED);
    }

    /**
     * Status broadcast: the action string is derived from the device tag and event, and the extras
     * identify the device by name and index.
     */
    private void broadcastUpdate(String DeviceTAG, SharedData.ENUM_IntentStr ENUM_intentStr) {
        final Intent intent = new Intent(getIntentStr(DeviceTAG, ENUM_intentStr));
        intent.putExtra("CONTENT_DEVICE_NAME", DeviceTAG);
        intent.putExtra("CONTENT_DEVICE_INDX", TAG_INDX);
        sendBroadcast(intent);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void broadcastUpdate(String DeviceTAG, final String action, final BluetoothGattCharacteristic characteristic){
        final Intent intent = new Intent(action);
        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            if (SharedData.getDebugMode(DeviceTAG, ENUM_DebugMode.ENUM_DEBUG_BLeService)) {
                // With debug on, bytes 0x01 and 0xAB log as "01 AB (len = 2) " followed by the
                // time in milliseconds.
                final StringBuilder stringBuilder = new StringBuilder(data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format(Locale.ENGLISH, "%02X ", byteChar));
                stringBuilder.append(String.format(Locale.ENGLISH, "(len = %d) ", data.length));
                Date currentTime = Calendar.getInstance().getTime();
                Log.d(TAG, "Cached value -> " + stringBuilder + " (" + currentTime.getTime() + ")");
            }
            intent.putExtra("CONTENT_DEVICE_NAME", DeviceTAG);
            intent.putExtra("CONTENT_DEVICE_INDX", TAG_INDX);
            // The payload key is also derived from the device tag, so a receiver must compute it
            // the same way.
            intent.putExtra(getIntentStr(DeviceTAG, ENUM_IntentStr.ENUM_ACTN___EXTRA_DATA), data);
            sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean onUnbind(Intent intent) {
        // Releases the GATT connection when the last client unbinds.
        close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean initialize(int EngineNum, String DeviceTAG) {
        TAG_DEVICE = DeviceTAG;
        TAG_INDX = EngineNum;
        TAG = "(APIdbg)_BLeService" + getDeviceIndx(DeviceTAG);

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG1, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG1, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean connect(String address) {
        // initialize must have succeeded first, or this returns false.
        if (mBluetoothAdapter == null || address == null) {
            Log.i(TAG1, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        int connState = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
        if (device == null) {
            Log.i(TAG1, "Device not found.  Unable to connect.");
            return false;
        }

        // Only a disconnected device gets a new connection, after closing any old GATT, with
        // autoConnect false; connected, connecting or disconnecting states return true without
        // reconnecting.
        if (connState==BluetoothProfile.STATE_DISCONNECTED) {
            close();
            mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
            Log.i(TAG1, "Trying to create a new connection.");
            return true;
        }
        else if (connState==BluetoothProfile.STATE_CONNECTED)
        {
            Log.d(TAG,"Device is already connected. Send Broadcast if needed");
       }

        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void disconnect() {
        // Debug-only logs that show which of the two required objects is missing.
        if( SharedData.getDebugMode(TAG_DEVICE, ENUM_DebugMode.ENUM_DEBUG_BLeService))
            if (mBluetoothAdapter == null)  Log.e(TAG, "disconnect() -> mBluetoothAdapter = NULL");
        if( SharedData.getDebugMode(TAG_DEVICE, ENUM_DebugMode.ENUM_DEBUG_BLeService))
            if (mBluetoothGatt == null)  Log.e(TAG, "disconnect() -> mBluetoothGatt = NULL");
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.e(TAG1, "BluetoothAdapter not initialized");
            return;
        }

        Log.i(TAG1, "Disconnecting from Ble "+ TAG_DEVICE +"...");
        // Asynchronous: the disconnected broadcast comes later through the callback, and the GATT
        // stays open until close is called.
        mBluetoothGatt.disconnect();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void close() {
        // Safe to call repeatedly; clearing the field makes getDeviceName and getDeviceAddress
        // return empty strings.
        if (mBluetoothGatt == null) { return; }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
            Log.i(TAG1, "BluetoothAdapter not initialized");
            return;
        }
        // This enables notifications only on the local side; the descriptor write below tells the
        // remote device.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // When disabling, the descriptor is left unchanged and only local delivery stops.
        if(enabled)
        {
            BluetoothGattDescriptor descriptor= characteristic.getDescriptor(
                   UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
           descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before a connection is made or after close.
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public BluetoothDevice device() {
        // Expects an open connection, since mBluetoothGatt is dereferenced without a check.
        return mBluetoothGatt.getDevice();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean sendCharacteristicData(BluetoothGattCharacteristic characteristic, byte[] data) {
         if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.i(TAG1, "BluetoothAdapter not initialized");
            return false;
        }

        if( SharedData.getDebugMode(TAG_DEVICE, ENUM_DebugMode.ENUM_DEBUG_BLeService))
        {
            StringBuilder stringBuilder = new StringBuilder();
            for (byte byteChar : data)  stringBuilder.append(String.format(" %02X", byteChar));
            Date currentTime = Calendar.getInstance().getTime();
            Log.d(TAG, "SENT DATA -> " + stringBuilder + " (len = " + data.length + ") (" + currentTime.getTime() + ")");
        }

        characteristic.setValue(data);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }


    // Send Data
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean writeValue(byte[] value) {
        // Any exception during the send is printed and reported as false, the same result as a
        // missing characteristic.
        boolean result = false;
        try {
            if (gattService != null && gattCharacRXData != null) {
                boolean writeRet = false;
                writeRet = sendCharacteristicData(gattCharacRXData, value);
                return writeRet;
            } else {
                Log.d(TAG, "ERROR!!!!! " + TAG_DEVICE);
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Linear search of bLeDeviceArray by exact name; returns -1 when no entry matches, giving a
     * debug tag ending in "-1".
     */
    private int getDeviceIndx (String TAG)
    {
        for (SharedBLe.BLeDeviceClass BLeDevice : bLeDeviceArray)  {
            if(BLeDevice.bLeDeviceName.equals(TAG)) {
                return BLeDevice.indx;
            }
        }
        return -1;
    }
    public String getDeviceName() {
        // Empty string once the connection is closed, even though the last name is still stored.
        return (mBluetoothGatt == null)   ?  ""  : mBluetoothDeviceName;
        }
    public String getDeviceAddress() {
        return (mBluetoothGatt == null)  ?  ""  :  mBluetoothDeviceAddress;
    }
}
