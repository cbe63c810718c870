/*
 * Finds and connects to one BLE sensor for a single device slot. start() fills the shared list of
 * accepted names, gets the adapter and scanner, then scans for advertisements carrying the slot's
 * advertising service UUID. Results with an accepted name go into a device map; after a countdown
 * or a delayed timeout, handleScanLeDevice sorts them by signal strength, keeps the strongest
 * address, registers the GATT receiver and binds the slot's GATT service. The ServiceConnection
 * then initializes and connects to that address, and broadcast actions drive the state update,
 * characteristic lookup and teardown. initInstance must run before start(), because start()
 * returns early while mInstance is null and later steps read the context that initInstance sets.
 */
package com.bellavia;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.lanvazo.golfinunityplugin.R;
import com.plugin.Shared;
import com.plugin.SharedBLe;
import com.plugin.SharedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Each instance serves one slot, found by TAG_INDX in the SharedBLe arrays and by TAG_DEVICE in
 * the intent action names that SharedData builds.
 */
public class BLeDevice {

    //-------------------------------------------------------------------------------------
    // Supported Device List
    //-------------------------------------------------------------------------------------
    public static ArrayList<String> SCAN_DEVICE_LIST = new ArrayList<>();
    /**
     * start() adds only GOLFIN, LANVAZO2 and TRUMINI to SCAN_DEVICE_LIST, so a device advertising
     * one of the other two names is not accepted by the shown scan path.
     */
    public static String SENSOR_DEVICE_GOLFIN   = "GOLFIN";
    public static String SENSOR_DEVICE_LANVAZO  = "LANVAZO";
    public static String SENSOR_DEVICE_LANVAZO2 = "LANVAZO2";
    public static String SENSOR_DEVICE_TRUMINI  = "TRUMINI";
    public static String SENSOR_DEVICE_SITAX    = "SITA-X";

    // Private Fields
    private PackageManager mPackageMngr = null;
    /**
     * The object that start() and connectBLeDevice() work through. setInstance sets it from
     * initInstance; while it is still null, start() logs an error and does nothing.
     */
    private BLeDevice mInstance = null;
    private Service mBLeService = null;
    private final String TAG_DEVICE;
    private final int TAG_INDX;
    private Context mContext = null;
    /**
     * Written by handleScanLeDevice with the strongest device's address and read by
     * onServiceConnected when it connects, so binding must follow selection.
     */
    private String mDeviceAddress;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * connectBLeDevice replaces this adapter on every call, which drops the results of any earlier
     * scan. The scan callbacks dereference it, so it must exist before scanLeDevice(true) runs.
     */
    private LeDeviceListAdapter mLeDeviceListAdapter;
    /**
     * Created once in initInstance on the calling thread's Looper; it runs the scan timeout that
     * scanLeDevice posts.
     */
    private Handler mHandler;
    private Intent gattServiceIntent;


    // CONSTRUCTOR
    public BLeDevice(int pIndx, String pDeviceTag) {
        TAG_INDX = pIndx;
        TAG_DEVICE = pDeviceTag;
    }


    // Adapter for holding devices found through scanning
    private static class LeDeviceListAdapter extends BaseAdapter {
        public ArrayList<BluetoothDevice> mLeDevices;
        public Map<BluetoothDevice, DeviceInfo> mLeDevicesMap = new HashMap<BluetoothDevice, DeviceInfo>();

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<BluetoothDevice>();
        }

        /**
         * The contains check keeps a device that advertises many times in the list only once.
         */
        public void addDevice(BluetoothDevice pDevice) {
            if (!mLeDevices.contains(pDevice)) {
                mLeDevices.add(pDevice);
            }
        }

        /**
         * Only the first DeviceInfo for a device is kept, so its RSSI is the one from the first
         * accepted advertisement, not the latest.
         */
        public void addDevice(BluetoothDevice pDevice, DeviceInfo pDeviceInfo) {
            if (!mLeDevicesMap.containsKey(pDevice)) {
                mLeDevicesMap.put(pDevice, pDeviceInfo);
            }
        }

        /**
         * Returns a new LinkedHashMap in descending RSSI order and rebuilds mLeDevices in the same
         * order. For example, RSSI values -70, -55 and -90 come out as -55, -70, -90, so the first
         * entry is the strongest signal.
         */
        private Map<BluetoothDevice, DeviceInfo> sortByValue(Map<BluetoothDevice, DeviceInfo> map) {
            List<Map.Entry<BluetoothDevice, DeviceInfo> > list = new LinkedList<Map.Entry<BluetoothDevice, DeviceInfo> >(map.entrySet());

            // 내림차순 (RSSI)
            Collections.sort(list, new Comparator<Map.Entry<BluetoothDevice, DeviceInfo>>() {
                @Override
                public int compare(Map.Entry<BluetoothDevice, DeviceInfo> o1, Map.Entry<BluetoothDevice, DeviceInfo> o2) {
                    // Integer.compareTo sorts ascending. The reverse on the next step turns that
                    // into descending, and it also flips the order of entries whose RSSI values
                    // are equal.
                    return (o1.getValue().deviceRSSI).compareTo(o2.getValue().deviceRSSI);
                }
            });
            Collections.reverse(list);

            // clear and refill with the new order!
            mLeDevices.clear();

            // A LinkedHashMap keeps insertion order, so iterating it yields the sorted order. A
            // HashMap would lose that order.
            Map<BluetoothDevice, DeviceInfo> temp = new LinkedHashMap<BluetoothDevice, DeviceInfo>();
            for (Map.Entry<BluetoothDevice, DeviceInfo> entry : list) {
                temp.put(entry.getKey(), entry.getValue());
                mLeDevices.add(entry.getKey());
            }
            return temp;
        }

        /**
         * Each value is cast to DeviceInfo, so this only works on maps whose values are
         * DeviceInfo; any other value type throws ClassCastException.
         */
        public <K, V> void printMap(Map<K, V> map) {
            Log.i("(API)_JAVA", "--------------------------------");
            for (Map.Entry<K, V> entry : map.entrySet())
            {
                Log.i("(API)_JAVA", "Key : " + entry.getKey() + " RSSI : " + ((DeviceInfo) entry.getValue()).deviceRSSI);
            }
            Log.i("(API)_JAVA", "================================");
        }

        /**
         * Empties both the list and the map, so a later selection cannot pick a device from an
         * earlier scan.
         */
        public void clear() {
            mLeDevices.clear();
            mLeDevicesMap.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return view;
        }
    }


    /**
     * onScanResult fills one of these per accepted advertisement. deviceState starts as the
     * unknown_state string, and actionBLeConnected later sets it to "CONNECTED".
     */
    private static class DeviceInfo {
        String deviceAddress;
        String deviceName;
        Integer deviceRSSI;
        String deviceState;
    }


    // Device scan callback.
    // Step 5-A) Implements callback methods for scanning and connecting devices.
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private final ScanCallback scanCallback = new ScanCallback() {

        /**
         * Callback when a BLE advertisement has been found.
         */
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            super.onScanResult(callbackType, result);

            // Every result goes into the plain list before the permission and name checks, so the
            // list can hold devices that never reach the map.
            addBluetoothDevice(result.getDevice());

            // FIND DEVICE
            DeviceInfo mDeviceInfo = new DeviceInfo();

            // If the permission is missing, the result is dropped before it reaches the map, so no
            // device can be chosen from this scan.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH)
                    != PackageManager.PERMISSION_GRANTED) {

                Log.e("(API)_JAVA", "onScanResult(int callbackType, ScanResult result) !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                return;
            }

            mDeviceInfo.deviceName = result.getDevice().getName();
            mDeviceInfo.deviceAddress = result.getDevice().getAddress();
            mDeviceInfo.deviceRSSI = result.getRssi();
            // A text label from resources rather than an enum; actionBLeConnected overwrites it
            // with a literal string.
            mDeviceInfo.deviceState = mContext.getString(R.string.unknown_state);

            // Only supported device names are added
            if (mDeviceInfo.deviceName == null || !SCAN_DEVICE_LIST.contains(mDeviceInfo.deviceName.toUpperCase())) {
                // Taken for unnamed devices and for names not in the list. For example, "Golfin"
                // upper-cases to GOLFIN and passes, while "Lanvazo" fails because start() does not
                // add LANVAZO.
                return;
            }

            // log
            if (!mLeDeviceListAdapter.mLeDevicesMap.containsKey(result.getDevice())) {
                // Affects logging only. A first sighting is logged just for the addresses listed
                // here; every other accepted device still reaches the map below.
                if (mDeviceInfo.deviceAddress.equals("18:9B:A5:33:09:DE") ||
                        mDeviceInfo.deviceAddress.equals("18:9B:A5:33:09:B2") ||
                        mDeviceInfo.deviceAddress.equals("18:9B:A5:33:04:F9") ||
                        mDeviceInfo.deviceAddress.equals("18:9B:A5:32:F7:80") ||
                        mDeviceInfo.deviceAddress.equals("18:9B:A5:30:00:40") ||
                        mDeviceInfo.deviceAddress.equals("18:9B:A5:32:F7:7A")) {
                    Log.v("(API)_JAVA", Shared._func_("BLeDevice") + "FOUND DEVICE: " + mDeviceInfo.deviceName + " [RSSI = " + mDeviceInfo.deviceRSSI + "]" + " [MAC = " + mDeviceInfo.deviceAddress + "]");
                }
            }

            // Every supported device goes into the map, the only source handleScanLeDevice chooses
            // from.
            addBluetoothDevice(result.getDevice(), mDeviceInfo);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            // Batched results only enter the plain list and never the map, so they cannot be
            // selected.
            for (ScanResult result : results) {
                addBluetoothDevice(result.getDevice());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            // The device stays in its scanning state; nothing else reacts to the failure here.
            Log.e("(API)_JAVA", "onScanFailed: " + errorCode);
        }

        private void addBluetoothDevice(BluetoothDevice device) {
            // Runs on the scan callback's thread; notifyDataSetChanged only informs any observers
            // of the adapter.
            BLeDevice.this.mLeDeviceListAdapter.addDevice(device);
            BLeDevice.this.mLeDeviceListAdapter.notifyDataSetChanged();
        }

        private void addBluetoothDevice(BluetoothDevice device, DeviceInfo pDeviceInfo) {
            BLeDevice.this.mLeDeviceListAdapter.addDevice(device, pDeviceInfo);
            BLeDevice.this.mLeDeviceListAdapter.notifyDataSetChanged();
        }
    };
    // <<--------------------------------------------------------------------


    public void initInstance(final Activity pActivity, BLeDevice pBLeDevice, String pTagDevice) {
        // Works on pBLeDevice rather than on this. Because of the null check, repeated calls keep
        // the first Handler. new Handler() needs a Looper on the calling thread.
        Log.i("(API)_JAVA", "Initiating BLe " + pTagDevice + " instance...");

        if (pBLeDevice.mHandler == null) {
            pBLeDevice.mHandler = new Handler();
        }

        // setInstance must run before setActivity, because setActivity writes through mInstance
        // and would fail while it is null.
        pBLeDevice.setInstance(pBLeDevice);
        pBLeDevice.setActivity(pActivity);
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void start() {

        // This guard is what makes initInstance a required first call.
        if(mInstance == null) {
            Log.e("(API)_JAVA", "ERROR! Instance is NULL");
            return;
        }

        // CONFIG
        BLeDevice.SCAN_DEVICE_LIST.clear();
        // Clearing first keeps repeated start() calls from adding duplicates. Since the list is
        // static, this also replaces the list that every other instance reads.
        BLeDevice.SCAN_DEVICE_LIST.add(BLeDevice.SENSOR_DEVICE_GOLFIN);
        BLeDevice.SCAN_DEVICE_LIST.add(BLeDevice.SENSOR_DEVICE_LANVAZO2);
        BLeDevice.SCAN_DEVICE_LIST.add(BLeDevice.SENSOR_DEVICE_TRUMINI);

        // (A)
        mInstance.getBluetoothAdapterAndLeScanner();

        // (B)
        mInstance.connectBLeDevice();
    }

    public String getDeviceName() {
        // Passes the current mBLeService, which is null before binding and after a disconnect;
        // what comes back then depends on SharedBLe.
        return SharedBLe.getBLeDeviceName(TAG_INDX, TAG_DEVICE, mBLeService, "(API)_JAVA");
    }

    public String getDeviceAddress() {
        return SharedBLe.getBLeDeviceAddress(TAG_INDX, TAG_DEVICE, mBLeService, "(API)_JAVA");
    }

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Action strings are built from TAG_DEVICE, so each instance reacts only to its own
            // device's actions. CONNECTING and DATA actions also pass the filter but fall through
            // every branch with no effect.
            final String action = intent.getAction();

            if (SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN____CONNECTED).equals(action)) {
                actionBLeConnected();
            }
            else if (SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN_DISCONNECTED).equals(action)) {
                actionBLeDisconnected();
            }
            else if (SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN___DISCOVERED).equals(action)) {
                actionBLeDiscovered();
            }
        }
    };
    // <<--------------------------------------------------------------------


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private void actionBLeConnected() {
        // Both checks are needed. The service may not report a device yet, and a connected device
        // that never entered the map has no DeviceInfo to update.
        if (SharedBLe.getBLeDevice(TAG_INDX, mBLeService) == null) {
            Log.e("(API)_JAVA", "Connecting device is null (A)!!!");
            return;
        }

        if (mLeDeviceListAdapter.mLeDevicesMap.get(SharedBLe.getBLeDevice(TAG_INDX, mBLeService)) == null) {
            Log.e("(API)_JAVA", "Connecting device is MAP null (B)!!!");
            return;
        }
        Log.e("(API)_JAVA", SharedData.__func__() + "mGattUpdateReceiver -------------------------------------- " + TAG_DEVICE);
        // The connected device is looked up in the map again, and its shared DeviceInfo entry is
        // changed in place.
        mLeDeviceListAdapter.mLeDevicesMap.get(SharedBLe.getBLeDevice(TAG_INDX, mBLeService)).deviceState = "CONNECTED";
        mLeDeviceListAdapter.notifyDataSetChanged();
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void actionBLeDisconnected() {
        // Clears the stored GATT service before teardown, so later lookups for this slot see no
        // service.
        SharedBLe.setBLeGattService(TAG_INDX, mBLeService, null);

        // This undoes the registration and binding made in handleScanLeDevice. unregisterReceiver
        // throws IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(mGattUpdateReceiver);
        unbindService(mServiceConnection);
        mBLeService = null;
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void actionBLeDiscovered() {
        // Reset first, so that a service from an earlier discovery does not remain if no service
        // UUID matches this time.
        SharedBLe.setBLeGattService(TAG_INDX, mBLeService, null);

        // Get a list of BluetoothGattService supported by device
        for (BluetoothGattService eachService : SharedBLe.getBLeSupportedGattServices(TAG_INDX, mBLeService)) {

            // Compare the UUID of each BluetoothGattService with the desired service's UUID.
            if (eachService.getUuid().toString().equalsIgnoreCase(SharedData.getBLeUUID(TAG_INDX, SharedData.ENUM_UUID.ENUM_UUID_ServiceGen))) {
                // If several services match, the last one found stays stored.
                SharedBLe.setBLeGattService(TAG_INDX, mBLeService, eachService);

                // Get a list of BluetoothGattCharacteristic supported by BluetoothGattService
                for (BluetoothGattCharacteristic eachCharac : eachService.getCharacteristics()) {
                    // Each characteristic is tested against all three UUIDs with separate ifs, so
                    // one characteristic could fill more than one slot.
                    String strCharacUUID = eachCharac.getUuid().toString();

                    // Store the RX data, TX data and flow control characteristics.
                    if (strCharacUUID.equalsIgnoreCase(SharedData.getBLeUUID(TAG_INDX, SharedData.ENUM_UUID.ENUM_UUID_Charac_RXData))) {
                        SharedBLe.setBLeGattCharacRXData(TAG_INDX, mBLeService, eachCharac);
                    }
                    if (strCharacUUID.equalsIgnoreCase(SharedData.getBLeUUID(TAG_INDX, SharedData.ENUM_UUID.ENUM_UUID_Charac_TXData))) {
                        SharedBLe.setBLeGattCharacTXData(TAG_INDX, mBLeService, eachCharac);
                    }
                    if (strCharacUUID.equalsIgnoreCase(SharedData.getBLeUUID(TAG_INDX, SharedData.ENUM_UUID.ENUM_UUID_Charac_FlowCt))) {
                        SharedBLe.setBLeGattCharacFlowCt(TAG_INDX, mBLeService, eachCharac);
                    }
                }
            }
        }

        // LOG
        if(SharedData.getDebugMode(TAG_DEVICE, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeDevice)) {
            // Runs only in debug mode, and each line is logged only if the slot was filled.
            if (SharedBLe.getBLeGattService(TAG_INDX, mBLeService) != null) {
                Log.d("(API)_JAVA", "Service UUID          -> " + SharedBLe.getBLeGattService(TAG_INDX, mBLeService).getUuid().toString());
            }
            if (SharedBLe.getBLeGattCharacRXData(TAG_INDX, mBLeService) != null) {
                Log.d("(API)_JAVA", "Characteristic RXData -> " + SharedBLe.getBLeGattCharacRXData(TAG_INDX, mBLeService).getUuid().toString());
            }
            if (SharedBLe.getBLeGattCharacTXData(TAG_INDX, mBLeService) != null) {
                Log.d("(API)_JAVA", "Characteristic TXData -> " + SharedBLe.getBLeGattCharacTXData(TAG_INDX, mBLeService).getUuid().toString());
            }
            if (SharedBLe.getBLeGattCharacFlowCt(TAG_INDX, mBLeService) != null) {
                Log.d("(API)_JAVA", "Characteristic FlowCt -> " + SharedBLe.getBLeGattCharacFlowCt(TAG_INDX, mBLeService).getUuid().toString());
            }
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void connectBLeDevice() {

        // Step 2. Use this check to determine whether Bluetooth Low Energy (BLE) is supported on the device.
        // Then you can selectively disable BLE-related features.
        if (!mPackageMngr.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // This feature check and the adapter check below both end the same way: scanning is
            // stopped and no scan is started.
            Log.e("(API)_JAVA", " BLE not supported. ERROR!");

            // scanLeDevice(false) only stops the scanner if one exists, so this is harmless when
            // the scanner was never obtained.
            mInstance.scanLeDevice(false);
            return;
        }
        // getAdapter() returns null when the device has no Bluetooth adapter;
        // getBluetoothLeScanner also left the scanner null in that case.
        if (mInstance.mBluetoothAdapter == null) {
            Log.e("(API)_JAVA", " BLE not supported. ERROR!");

            mInstance.scanLeDevice(false);
            return;
        }

        Log.i("(API)_JAVA", "Scanning and Connecting to BLe " + TAG_DEVICE + "...");
        SharedData.broadcastLogMsg(mContext, "Scanning and Connecting to BLe " + TAG_DEVICE + "...");


        /* Set BLe state */
        mInstance.mLeDeviceListAdapter = new LeDeviceListAdapter();
        // The adapter is brand new, so clear() has nothing to remove here.
        mInstance.mLeDeviceListAdapter.clear();
        mInstance.mLeDeviceListAdapter.notifyDataSetChanged();


        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);

        // Returning here happens after the device map has been reset but before any scan, so the
        // slot never gets SCANNING.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED) {

            Log.e("(API)_JAVA", "connectBLeDevice() !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            return;
        }
        // Devices already connected over GATT are only logged; they play no part in choosing a
        // device.
        List<BluetoothDevice> mLeDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice mLeDevice: mLeDevices) {
            if (mLeDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {

                Log.i("(API)_JAVA", "Connected device list: " + mLeDevice.getAddress());
            }
        }


        // Listeners get SCANNING before the scan actually starts.
        broadcastUpdate(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN_____SCANNING);
        mInstance.scanLeDevice(true);
    }


    // Step 6-B) Binds to the BLe service and connects to the selected device.
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // CONNECTING is broadcast as soon as the binder arrives, before initialization or the
            // connect attempt.
            broadcastUpdate(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN___CONNECTING);

            if (SharedData.getDebugMode(TAG_DEVICE, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeDevice)) {
                Log.d("(API)_JAVA", "onServiceConnected(...) RUNNING...");
            }

            // The slot receives the binder first, and then the Service object is taken from it,
            // which all later SharedBLe calls use.
            SharedBLe.setBLeService(TAG_INDX, service);

            mBLeService = SharedBLe.bindBLeService(TAG_INDX, service);


            // On failure the receiver is unregistered, the service is unbound and no connect is attempted.
            if (!SharedBLe.initialize(TAG_INDX, TAG_DEVICE, mBLeService)) {
                Log.e("(API)_JAVA", "Unable to initialize Bluetooth");
                unregisterReceiver(mGattUpdateReceiver);
                unbindService(mServiceConnection);
                mBLeService = null;
                return;
            }

            // Automatically connects to the device upon successful start-up initialization.
            Log.i("(API)_JAVA", "Connecting to BLe " + TAG_DEVICE + " -> "+mDeviceAddress);

            // Uses the address chosen by handleScanLeDevice. The result is only logged; the
            // connected state arrives later through the CONNECTED broadcast to
            // mGattUpdateReceiver.
            if (SharedBLe.connectBLe(TAG_INDX, mBLeService, mDeviceAddress)) {
                Log.i("(API)_JAVA", "Connected successfully: BLe " + TAG_DEVICE);
            } else {
                Log.e("(API)_JAVA", "ERROR! Connection failure: BLe " + TAG_DEVICE);
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.e("(API)_JAVA", "mServiceConnection onServiceDisconnected");
            // The receiver stays registered and the binding is not released here; only the service
            // reference is dropped.
            mBLeService = null;
        }
    };
    // <<---------------------------------------------------------------------------------


    private void unregisterReceiver(BroadcastReceiver pReceiver) {
        // Goes through mContext, the application context set by setActivity, which must match the
        // context used for registration.
        mContext.unregisterReceiver(pReceiver);
    }


    private void unbindService(ServiceConnection pServiceConnection) {
        // Unbinds from the same context that bindService used in handleScanLeDevice.
        mContext.unbindService(pServiceConnection);
    }


    //Step 9-B) Actions handled by mGattUpdateReceiver.
    //ACTION_GATT_CONNECTED: connected to a GATT server.
    //ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    //ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    //ACTION_DATA_AVAILABLE: received data from the device.
    private IntentFilter makeGattUpdateIntentFilter() {

        // Five actions are registered, but onReceive acts on only three of them.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN___CONNECTING));
        intentFilter.addAction(SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN____CONNECTED));
        intentFilter.addAction(SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN_DISCONNECTED));
        intentFilter.addAction(SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN___DISCOVERED));
        intentFilter.addAction(SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN_________DATA));

        return intentFilter;
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scanLeDevice(final boolean pEnable) {

        if (pEnable) {

            // The scanner is null when no adapter was found, and no timeout or countdown starts in
            // that case.
            if (mBluetoothLeScanner == null) {
                Log.e("(API)_JAVA", "BluetoothLeScanner is null. ERROR!");
                return;
            }

            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(runnableScanLeDevice, SharedData.SCAN_PERIOD);

            // Only advertisements carrying the slot's advertising UUID reach scanCallback; the
            // name check there is a second filter.
            ScanFilter mScanFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(SharedData.getBLeUUID(TAG_INDX, SharedData.ENUM_UUID.ENUM_UUID_ServiceAdv))).build();
            List<ScanFilter> mScanFilterList = new ArrayList<ScanFilter>();
            mScanFilterList.add(mScanFilter);

            // Default scan settings; no mode, delay or match options are set.
            ScanSettings mScanSettings = new ScanSettings.Builder().build();

            // Step 5-B) Scan for BLE device based on advertised service UUID.
            mBluetoothLeScanner.startScan(mScanFilterList, mScanSettings, scanCallback);

            // A one-element array so the anonymous timer can change it. It counts only ticks where
            // the slot's state is none of the three states skipped below.
            final int[] count = {0};
            // The state is read from this device's own slot at TAG_INDX.
            final String device = SharedBLe.getArrayDeviceName(TAG_INDX);
            // Runs 500 ms longer than the postDelayed timeout and ticks once a second.
            new CountDownTimer(SharedData.SCAN_PERIOD+500, 1000) {
                public void onTick(long millisUntilFinished) {

                    // The slot's state is read again on every tick, so changes made elsewhere stop
                    // the counting at once.
                    SharedData.BLeState iDeviceState = getBLeState(device);

                    // Stop Counting
                    if (iDeviceState == SharedData.BLeState.ENUM_STATE_Found) {
                        return;
                    }
                    else if (iDeviceState == SharedData.BLeState.ENUM_STATE_NotFound) {
                        return;
                    }
                    else if (iDeviceState == SharedData.BLeState.ENUM_STATE_Connecting) {
                        return;
                    }

                    count[0]++;
                    Log.v("(API)_JAVA", Shared._func_("BLeDevice") +"Scanning BLe device... (" + count[0] + " seconds)");
                    // Selection needs at least 8 counted ticks and at least one accepted device.
                    // With an empty map the timer keeps ticking, and the postDelayed timeout
                    // decides the outcome.
                    if (count[0] < 8) {
                        return;
                    }
                    else if (mLeDeviceListAdapter.mLeDevicesMap.isEmpty()) {
                        return;
                    }

                    Log.v("(API)_JAVA", Shared._func_("BLeDevice") +"Scanning BLe device... (" + count[0] + " seconds)");

                    // Removing the pending timeout keeps handleScanLeDevice from running a second
                    // time for this scan.
                    mHandler.removeCallbacks(runnableScanLeDevice);

                    // 스캐닝 멈추고
                    mBluetoothLeScanner.stopScan(scanCallback);
                    // Clears the slot's scanning flag, and cancel() stops any further ticks before
                    // selection begins.
                    setBLeScanning(device, false);
                    cancel();

                    // 이전검색된 장치로 진행
                    handleScanLeDevice();
                }

                // Nothing happens here; the postDelayed runnable handles the timeout path.
                public void onFinish() {
                }

            }.start();
        }
        else {
            // Step 5-C) Stop scanning for BLE devices.
            if (mBluetoothLeScanner != null) {
                // A stop with no scanner is skipped, so stopping is harmless before the adapter
                // exists.
                mBluetoothLeScanner.stopScan(scanCallback);
            }
        }
    }
    // <<---------------------------------------------------------------------------


    private SharedData.BLeState getBLeState(String pDeviceName) {
        // The slot index comes from the device name, not from TAG_INDX.
        return SharedBLe.bLeDeviceArray[SharedBLe.getArrayDeviceIndx(pDeviceName)].bLeDeviceState;
    }


    private void setBLeScanning(String pDeviceName, boolean pBLeScanning) {
        SharedBLe.bLeDeviceArray[SharedBLe.getArrayDeviceIndx(pDeviceName)].isBLeScanning = pBLeScanning;
    }
    // <<---------------------------------------------------------------------------


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void handleScanLeDevice() {

        // Without the permission, nothing is selected, nothing is bound, and no FOUND or NOT_FOUND
        // broadcast is sent.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH)
                != PackageManager.PERMISSION_GRANTED) {

            Log.e("(API)_JAVA", "scanLeDevice(final boolean pEnable) !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            return;
        }

        // Stops the scan no matter who called. The timer has already stopped it, but the timeout
        // runnable has not.
        mBluetoothLeScanner.stopScan(scanCallback);

        if (mLeDeviceListAdapter.mLeDevicesMap.size() > 0) {

            // FOUND goes out before sorting and binding, so listeners hear of it before any
            // connection attempt.
            broadcastUpdate(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN________FOUND);

            // Create Sorted list
            Map<BluetoothDevice, DeviceInfo> sorted = mLeDeviceListAdapter.sortByValue(mLeDeviceListAdapter.mLeDevicesMap);
            mLeDeviceListAdapter.printMap(sorted);
            mLeDeviceListAdapter.notifyDataSetChanged();

            // Nearest device (highest RSSI)
            Map.Entry<BluetoothDevice, DeviceInfo> entry = sorted.entrySet().iterator().next();
            Log.i("(API)_JAVA", "Nearest BLe " + TAG_DEVICE + " found [" + entry.getKey() + " rssi = " + entry.getValue().deviceRSSI+"]");
            // The first entry of the sorted map holds the highest RSSI. For example, with -48 and
            // -62 the device at -48 is chosen, and only its address is kept.
            mDeviceAddress = entry.getKey().getAddress();

            // Step 6-A) Bind to the BLe service
            gattServiceIntent = SharedBLe.newGattServiceIntent(TAG_INDX, mContext);

            // The receiver is registered before binding, so broadcasts sent by the service after
            // it connects are not missed. The returned sticky Intent is only logged.
            Intent tmpBrodcastIntent = registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
            if (SharedData.getDebugMode(TAG_DEVICE, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeDevice)) {
                if (tmpBrodcastIntent == null) {
                    Log.d("(API)_JAVA", "registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter()) -> NULL");
                }
                else {
                    Log.d("(API)_JAVA", "registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter()) -> " + tmpBrodcastIntent.toString());
                }
            }


            //------------------------------------------------------------------------------------------------------------------------
            boolean bindService_flag = mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_AUTO_CREATE);
            //------------------------------------------------------------------------------------------------------------------------

            if (SharedData.getDebugMode(TAG_DEVICE, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeDevice)) {
                // A false result means the binding was refused and onServiceConnected will not be
                // called.
                Log.d("(API)_JAVA", "mContext.bindService(...) -> " + bindService_flag);
            }
        }
        else {

            if(SharedData.getDebugMode(TAG_DEVICE, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeDevice)) {
                Log.d("(API)_JAVA", "ERROR! Device not found");
            }
            // The map was empty, so listeners get NOT_FOUND and no service is bound.
            broadcastUpdate(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN____NOT_FOUND);
        }
    }


    /**
     * The scan timeout. It runs handleScanLeDevice even when the map is empty, which then leads to
     * NOT_FOUND.
     */
    Runnable runnableScanLeDevice = new Runnable(){

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void run() {
            handleScanLeDevice();
        }
    };


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void disconnect() {
        // Only asks SharedBLe to disconnect. The receiver and the binding are released later, when
        // the DISCONNECTED broadcast reaches actionBLeDisconnected.
        SharedBLe.disconnectBLe(TAG_INDX, TAG_DEVICE, mBLeService, "(API)_JAVA");
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean sendToDevice(byte[] pData) {
        // Returns whatever SharedBLe.writeValue reports for this slot's service; a null
        // mBLeService is passed through as it is.
        return SharedBLe.writeValue(TAG_INDX, TAG_DEVICE, mBLeService, pData);
    }


    /**
     * Broadcasts the given action for the device, with its name and index as extras.
     */
    private void broadcastUpdate(String pBLeDeviceName, SharedData.ENUM_IntentStr pActionCode) {

        // The action string is built from the name and code, the same way the receiver's filter
        // builds its actions.
        final Intent intent = new Intent(SharedData.getIntentStr(pBLeDeviceName, pActionCode));

        intent.putExtra("CONTENT_DEVICE_NAME", pBLeDeviceName);
        // The index extra is looked up from the name rather than taken from TAG_INDX.
        intent.putExtra("CONTENT_DEVICE_INDX", SharedBLe.getArrayDeviceIndx(pBLeDeviceName));

        mContext.sendBroadcast(intent);
    }

    private void setActivity(Activity m_activity) {
        // Stores the application context, which outlives the activity, into mInstance rather than
        // into this.
        this.mInstance.mContext = m_activity.getApplicationContext();
        this.mInstance.mPackageMngr = m_activity.getApplicationContext().getPackageManager();
    }


    private void setInstance(BLeDevice m_instnace) {
        this.mInstance = m_instnace;
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void getBluetoothAdapterAndLeScanner() {
        // Initializes Bluetooth adapter.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // The manager is cast without a null check; a null adapter leaves the scanner null on the
        // next line.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Step 4. Get the BluetoothLeScanner from BluetoothAdapter. A BluetoothLeScanner can be used
        // to scan for and connect to Bluetooth LE peripherals.
        mBluetoothLeScanner = mBluetoothAdapter != null ? mBluetoothAdapter.getBluetoothLeScanner() : null;
    }
    // <<---------------------------------------------------------------------------


    private Intent registerReceiver(BroadcastReceiver pGattUpdateReceiver, IntentFilter pMakeGattUpdateIntentFilter) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver. The return
        // value is the first matching sticky Intent, or null.
        return ContextCompat.registerReceiver(mContext, pGattUpdateReceiver, pMakeGattUpdateIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

}
