/*
 * Runs the Bluetooth LE side of the plugin as an Android service. It scans for sensors by
 * advertised name and service UUID, and on Android 5.0 and later keeps one strongest-signal entry
 * per address in scannedBleArray. It connects to the strongest entry either after about eight
 * seconds of scan results or when the SCAN_PERIOD runnable fires. Two GATT links live in static
 * fields: mBluetoothGatt for the main sensor, driven by mGattCallback, and mBluetoothGatt_new for
 * a sensor advertising as EXT-M2ME, which the scan callback connects as soon as it is seen. GATT
 * events become broadcast intents carrying address, status, UUID or raw value, and status strings
 * reach the app through SendMsgToApp. initialize() must run first, because it supplies the
 * adapter, handler, scanner and scan callbacks that scanning and connecting use.
 */
package com.lanvazo.golfinunityplugin.ble;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.lanvazo.golfinunityplugin.MessageHandler;
import com.lanvazo.golfinunityplugin.PluginMain;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.plugin.EventID;
import com.plugin.EventType;
import com.plugin.Main;
import com.plugin.SharedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import static com.lanvazo.golfinunityplugin.MessageHandler.isFwUpdating;
import static com.lanvazo.golfinunityplugin.PluginMain.BLE__DEVICE;
import static com.lanvazo.golfinunityplugin.PluginMain.CONNECTED_DEVICE;
import static com.lanvazo.golfinunityplugin.PluginMain.SendMsgToApp;
import static com.lanvazo.golfinunityplugin.PluginMain.WATCH_DEVICE;
import static com.lanvazo.golfinunityplugin.PluginMain.foundBleReceiver;
import static com.lanvazo.golfinunityplugin.PluginMain.isBLeServiceBound;
import static com.lanvazo.golfinunityplugin.PluginMain.isDeviceInfoMode;
import static com.lanvazo.golfinunityplugin.PluginMain.isDevice___Charging;
import static com.lanvazo.golfinunityplugin.PluginMain.mUnityContext;
import static com.lanvazo.golfinunityplugin.PluginMain.remote_device;

/**
 * A started and bound service whose static fields (instance, both GATT links, device name and
 * address) are read and written from the callbacks here as well as from other plugin classes. For
 * that reason most methods reach the service through instance rather than this.
 */
public class BluetoothLeService extends Service
{
	private static final String TAG = Constants.APP_TYPE+"_BLE";
	private String mBluetoothDeviceAddress = null;
	/**
	 * Set in onStartCommand and again in initialize(). connectToDeviceTsg, the GATT callbacks and
	 * chargingCheckTimer call through it, so it must be set before a scan result or GATT event
	 * arrives.
	 */
	public static BluetoothLeService instance = null;
	/**
	 * Main sensor link. It is replaced in connect(), and closed and nulled on disconnect, in
	 * close(), and in stopScanBluetoothDevice when no device was scanned. Callers must null-check
	 * it before use.
	 */
	public static BluetoothGatt mBluetoothGatt = null;
	/**
	 * Second link, used only for the EXT-M2ME sensor. connect_new opens it, the second callback
	 * and stopScanBluetoothDevice close it, and close() leaves it untouched.
	 */
	public static BluetoothGatt mBluetoothGatt_new = null;
	/**
	 * Filled from whichever link last reached the connected state, so after an M2ME connect these
	 * hold that sensor's name and address, not the main sensor's.
	 */
	public static String DEVICE_ADDRESS = "";
	public static String DEVICE_NAME = "";

	public static String SENSOR_DEVICE_GOLFIN = "GOLFIN";
	public static String SENSOR_DEVICE_LANVAZO = "LANVAZO";
	public static String SENSOR_DEVICE_LANVAZO2 = "LANVAZO2";
	public static String SENSOR_DEVICE_LANVAZO_EXTREME = "EXT-M2ME";
	public static String SENSOR_DEVICE_TRUMINI = "";
	public static String SENSOR_DEVICE_SITAX = "SITA-X";
	public static String TARGET_DEVICE_GOLFIN = "GOLFIN";
	public static String TARGET_DEVICE_LANVAZO = "LANVAZO";
	public static String TARGET_DEVICE_LANVAZO2 = "LANVAZO2";
	public static String TARGET_DEVICE_TRUMINI = "";
	public static String TARGET_DEVICE_SITAX = "SITA-X";
	/**
	 * Rebuilt from the SENSOR_DEVICE_* fields on every scan result. Scanned devices whose
	 * advertised name is not in it are ignored, and searchScannedArray skips them too.
	 */
	public static ArrayList<String> DEVICE_LIST = new ArrayList<String>();
	/**
	 * Same UUID as the scan filters built in ReScan and startScanBluetoothDevice, so a change here
	 * has to be made there as well.
	 */
	public static String String_LANVAZO_advertisedService = "0783B03E-8535-B5A0-7140-000037313039";
	public static final ParcelUuid ParcelUuid_LANVAZO_advertisedService = ParcelUuid.fromString("0783B03E-8535-B5A0-7140-000037313039");
	/**
	 * Remote device last resolved from an address by connect() or connect_new(). Both methods
	 * overwrite it.
	 */
	static BluetoothDevice bluetoothDevice = null;

	// Bluetooth Service status
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	public static final String ACTION_FIRMWARE_UPDATED = "com.lanvazo.ACTION_FIRMWARE_UPDATED";
	public static final String ACTION__FIRMWARE_FAILED = "com.lanvazo.ACTION__FIRMWARE_FAILED";

	public final static String BLE_DEVICE___CONNECTING = "com.lanvazo.BLE_DEVICE___CONNECTING";
	public final static String BLE_DEVICE____CONNECTED = "com.lanvazo.BLE_DEVICE____CONNECTED";
	public final static String BLE_DEVICE_DISCONNECTED = "com.lanvazo.BLE_DEVICE_DISCONNECTED";
	public final static String BLE_SERVICE__DISCOVERED = "com.lanvazo.BLE_SERVICE__DISCOVERED";
	public final static String BLE_DATA______AVAILABLE = "com.lanvazo.BLE_DATA______AVAILABLE";
	public final static String BLE_DATA__________WRITE = "com.lanvazo.BLE_DATA__________WRITE";
	public final static String BLE_DEVICE__FW_CHECKING = "com.lanvazo.BLE_DEVICE__FW_CHECKING";

	public final static String BLE_DEVICE_____SCANNING = "com.lanvazo.BLE_DEVICE_____SCANNING";
	public final static String BLE_DEVICE________FOUND = "com.lanvazo.BLE_DEVICE________FOUND";
	public final static String BLE_DEVICE____NOT_FOUND = "com.lanvazo.BLE_DEVICE____NOT_FOUND";

	public final static String TESTAPP_____SHOT_REPORT = "com.lanvazo.TESTAPP_____SHOT_REPORT";
	public final static String TESTAPP_____SHOT_CANCEL = "com.lanvazo.TESTAPP_____SHOT_CANCEL";
	public final static String TESTAPP_____ORIENTATION = "com.lanvazo.TESTAPP_____ORIENTATION";

	public final static String TESTAPP_READY_FOR_SWING = "com.lanvazo.TESTAPP_READY_FOR_SWING";
	public final static String TESTAPP____CALIBRARTION = "com.lanvazo.TESTAPP____CALIBRARTION";
	public final static String TESTAPP____STATE_REPORT = "com.lanvazo.TESTAPP____STATE_REPORT";
	public final static String TESTAPP_____DEVICE_INFO = "com.lanvazo.TESTAPP_____DEVICE_INFO";

	public final static String TESTAPP__LEVEL1_SUCCESS = "com.lanvazo.TESTAPP__LEVEL1_SUCCESS";
	public final static String TESTAPP__LEVEL2_SUCCESS = "com.lanvazo.TESTAPP__LEVEL2_SUCCESS";
	public final static String TESTAPP__LEVEL1_FAILURE = "com.lanvazo.TESTAPP__LEVEL1_FAILURE";
	public final static String TESTAPP__LEVEL2_FAILURE = "com.lanvazo.TESTAPP__LEVEL2_FAILURE";
	public final static String TESTAPP__GYRO_MAGN_AXIS = "com.lanvazo.TESTAPP__GYRO_MAGN_AXIS";
	public final static String TESTAPP___GYRO_MAGN_ALL = "com.lanvazo.TESTAPP___GYRO_MAGN_ALL";

	public final static String TESTAPP___BATTERY_LEVEL = "com.lanvazo.TESTAPP___BATTERY_LEVEL";
	public final static String TESTAPP___ADDRESS_ANGLE = "com.lanvazo.TESTAPP___ADDRESS_ANGLE";

	public final static String WATCH_APP_RUNNING = "com.lanvazo.WATCH_APP_RUNNING";

	public final static String WATCH_DEV___SCANNING = "com.lanvazo.WATCH_____SCANNING";
	public final static String WATCH_DEV______FOUND = "com.lanvazo.WATCH________FOUND";
	public final static String WATCH_DEV_CONNECTING = "com.lanvazo.WATCH___CONNECTING";
	public final static String WATCH_DEV__CONNECTED = "com.lanvazo.WATCH____CONNECTED";
	public final static String WATCH_DATA_AVAILABLE = "com.lanvazo.WATCH_DATA_AVAILABLE";
	public final static String BLE_M2ME_SERVICE_DISCOVERED = "com.lanvazo.BLE_M2ME_SERVICE_DISCOVERED";
	public final static String BLE_M2ME_DATA_____AVAILABLE = "com.lanvazo.BLE_M2ME_DATA_____AVAILABLE";

	public final static String EXTRA_DATA = "com.lanvazo.bluetooth.le.EXTRA_DATA";
	public final static String EXTRA_STATUS = "com.lanvazo.bluetooth.le.EXTRA_STATUS";
	public final static String EXTRA_UUID = "com.lanvazo.bluetooth.le.EXTRA_UUID";
	public final static String EXTRA_ADDRESS = "BLE_ADDRESS";

	public final static String UUID_GOLFIN_SERVICE_FOR_WRITE = "0783b03e-8535-b5a0-7140-a304d2495cb7";
	public final static String UUID_GOLFIN_WRITE_NOTIFICATION_CHARACTER = "0783b03e-8535-b5a0-7140-a304d2495cba";

	/**
	 * Uses the public STATE_DEVICE_* values below, not the private STATE_* ones. Both links write
	 * it, so after connect_new it reads CONNECTING even if the main sensor is up.
	 */
	public int mConnectionState = STATE_DEVICE_DISCONNECTED;
	/**
	 * STATE_DEVICE___CONNECTING and the private STATE_CONNECTED are both 2, so sendToSensor's
	 * state check also lets a link still marked connecting through.
	 */
	public static final int STATE_DEVICE___CONNECTING = 2;
	public static final int STATE_DEVICE____CONNECTED = 4;
	public static final int STATE_DEVICE_DISCONNECTED = 5;
	public static final int STATE_SERVICE__DISCOVERED = 3;
	/**
	 * Fallback connect posted by startScanBluetoothDevice SCAN_PERIOD ms after a scan starts. It
	 * is removed when the eight-second path connects first and when close() runs, so only one of
	 * the two paths connects.
	 */
	private Runnable mScanResultRunable = new Runnable() {
		@RequiresApi(api = 24)
        @Override
		public void run() {
			connectToDeviceTsg();
		}
	};

	/**
	 * Scan callback for Android below 5.0. createScanCallback fills in only one of these two
	 * fields, chosen by SDK level.
	 */
	BluetoothAdapter.LeScanCallback bleLeScanCallback;
	ScanCallback bleScanCallback;
	/**
	 * Recreated by createCallback on every connect(), so each main-sensor link gets a fresh
	 * callback object.
	 */
	private BluetoothGattCallback mGattCallback = null ;
	/**
	 * Recreated by createCallback_new on every connect_new() call that passes its null checks.
	 */
	private BluetoothGattCallback mGattCallback_new = null ;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mLEScanner;
	private ScanSettings settings;
	private List<ScanFilter> filters;
	private BluetoothManager mBluetoothManager;
	private final IBinder mBinder = new LocalBinder();
	private Handler handler = null;

	private boolean isScanning = false;
	/**
	 * Candidate sensors from the current scan. Each scan start clears it, the scan callbacks add
	 * to it, and the connect paths read its strongest entry.
	 */
	public ArrayList<CustomBluetoothDevice> scannedBleArray = new ArrayList<CustomBluetoothDevice>();
	/**
	 * Blocks searchScannedArray while a connect it started is pending. The main disconnect
	 * callback and ReScan clear it.
	 */
	boolean isConnecting = false;
	/**
	 * Set when the scan first sees EXT-M2ME and cleared by the second link's disconnect callback,
	 * so only one M2ME connect is attempted per link.
	 */
	boolean isConnecting_M2ME_Sensor = false;
	/**
	 * Address of the M2ME sensor as seen in the scan. disconnect_new resolves the device from it.
	 */
	private String mM2MeSensor_address;

	/**
	 * Reset by startScanBluetoothDevice. The first scan result after that stamps
	 * scanningStartTime, which is where the eight-second count begins.
	 */
	boolean isScanStarted = false;
	boolean isReadyToConnect = false;
	/**
	 * scanningPeriod is the time since the last once-per-second check, and scanningDuration is the
	 * time since the first scan result.
	 */
	long scanningPeriod = 0;
	long scanningDuration = 0;
	long scanningTimestamp = System.currentTimeMillis();
	long scanningStartTime = System.currentTimeMillis();
	/**
	 * Delay in ms before the fallback connect or, in ReScan, the scan stop. 20000 means 20 s.
	 */
	public static long SCAN_PERIOD = 20000;
	/**
	 * Runs searchScannedArray every 3 s. Only ReScan creates it.
	 */
	Timer searchScannedArrayTaskTimer = null;


	/**
	 * Stops the scan, sorts the candidates and connects the strongest. When the list is empty it
	 * only stops the scan, which then closes both links and broadcasts NOT_FOUND.
	 */
	private void connectToDeviceTsg() {
		stopScanBluetoothDevice();
		PluginMain.mScanning = false;
		if (scannedBleArray != null && scannedBleArray.size() > 0) {
			Log.i(TAG, "@>> Scanned device list:");
			// Strongest signal (highest rssi) first
			Collections.sort(scannedBleArray, new Comparator<CustomBluetoothDevice>() {
				// Reverse comparison of rssi. For rssi -50 and -70, Integer.compare(-70, -50) is
				// -1, so the -50 device sorts first.
				public int compare(CustomBluetoothDevice o1, CustomBluetoothDevice o2) {
					Log.i(TAG, "@>> scannedBleArray device found [" + o1.device_address + " rssi = " + o1.rssi + "]");
					return Integer.compare(o2.rssi, o1.rssi);
				}
			});
			// After the sort, index 0 holds the highest rssi, which is taken to be the nearest
			// device.
			CustomBluetoothDevice device = scannedBleArray.get(0);
			Log.i(TAG, "@>> Nearest device found [" + device.device_address + " rssi = " + device.rssi + "]123467890");
			sendBroadcast(new Intent(BLE_DEVICE________FOUND));
			// Goes through the static instance. connect() rebuilds the GATT callback and replaces
			// any existing main link.
			instance.connect(device.device_address);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public String getDeviceName() {
		return DEVICE_NAME;
	}

	public String getDeviceAddress() {
		return DEVICE_ADDRESS;
	}

	/**
	 *  for bluetooth tuner Mode (LanvaZo or GolfIN)
     */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void createCallback() {
			// Builds the callback used by connect(). Connection state changes drive service
			// discovery, and discovery enables notifications on the main sensor.
			mGattCallback = null ;
			mGattCallback = new BluetoothGattCallback()	{
				@Override   // handle when device's bluetooth powered on/off
				public void onConnectionStateChange(BluetoothGatt gatt, int i, int newState) {

					PluginMain.mScanning = false;
					// A connected link ends any scan still running, so no second connect is
					// started from late scan results.
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						instance.stopScanBluetoothDevice();
						// On Android 12 and later, GATT calls need the BLUETOOTH_CONNECT
						// permission. Without it the link stays open but services are never
						// discovered.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
								ContextCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
							String release = Build.VERSION.RELEASE;
							int sdkVersion = Build.VERSION.SDK_INT;
							Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"01");
							return;
						}
						mBluetoothGatt.discoverServices();		// When successful, will trigger onServicesDiscovered(...)
						// Saves the connected device's identity in the static fields used by
						// getDeviceName, getDeviceAddress and chargingCheckTimer.
						DEVICE_NAME = mBluetoothGatt.getDevice().getName();
						DEVICE_ADDRESS = mBluetoothGatt.getDevice().getAddress();
						PluginMain.isDevice___Charging = false;

					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						// Announces the disconnect only once. If the state is already
						// DISCONNECTED, a repeated callback updates flags and closes the link
						// without sending the status messages again.
						if(mConnectionState!=STATE_DEVICE_DISCONNECTED){
							MessageHandler.isFwUpdating = false;
							PluginMain.DEVICE_MODE = "Undefined";
							SendMsgToApp("<BTST>|"+BLE__DEVICE+"_DISCONNECTED|</BTST>");

							Intent intent6 = new Intent(BLE_DEVICE_DISCONNECTED);
							sendBroadcast(intent6);

							if (PluginMain.testActivityProxy != null) {
								Intent intent7 = new Intent(TESTAPP____STATE_REPORT);
								intent7.putExtra("str_status", "DEVICE DISCONNECTED");
								mUnityContext.sendBroadcast(intent7);
							}
						}
						// Marks the link down before closing it. sendToSensor then refuses writes,
						// and connectingCheckTimer cancels itself on its next tick.
						setConnectionState(STATE_DEVICE_DISCONNECTED);
						PluginMain.isLoadedParam = false;
						PluginMain.isTestingTuner = false;

						// Closing releases the client. Nulling it makes sendToSensor report
						// disconnected and keeps other methods off the dead link.
						if (mBluetoothGatt != null) {
							mBluetoothGatt.close();
							mBluetoothGatt = null;
						}
						// Lets searchScannedArray start a new connect on its next run.
						isConnecting = false;
					}
				}

				@Override // when a write to the device has completed
				public void onCharacteristicWrite(BluetoothGatt gatt,
												  BluetoothGattCharacteristic characteristic, int status) {
					// Carries the write status and address, so receivers can tell which link
					// finished and whether it succeeded.
					broacastUpdate(BLE_DATA__________WRITE, status, gatt.getDevice().getAddress());
				}

				@Override // when discovering BLE services
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					if (status == BluetoothGatt.GATT_SUCCESS) {
							// Announces discovery before subscribing, so listeners hear about the
							// services even if enabling notifications fails.
							broadcastUpdate(BLE_SERVICE__DISCOVERED, gatt.getDevice().getAddress());
							// Subscribes to a notify characteristic in the write service. The
							// lookup compares UUIDs ignoring case, so the upper-case string here
							// still matches.
							instance.setCharacteristicNotification(BluetoothLeService.UUID_GOLFIN_SERVICE_FOR_WRITE, "0783B03E-8535-B5A0-7140-A304D2495CB8", true);

					} else {
						Log.w(TAG, "@>> onServicesDiscovered received: " + status);
					}
				}

				@Override
				public void onCharacteristicRead(BluetoothGatt gatt,
												 BluetoothGattCharacteristic characteristic, int status) {
					if (status == BluetoothGatt.GATT_SUCCESS) {
						Log.d(TAG, "@>> onCharacteristicRead: " + status);
					}
				}

				@Override // when Bluetooth data is arrived. This is main routine engaged.
				public void onCharacteristicChanged(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic)	{
					try {
						// Every notification becomes a BLE_DATA______AVAILABLE broadcast carrying
						// the raw value, UUID and address. An exception is logged and dropped, so
						// one bad packet does not break later ones.
						broadcastUpdate(BLE_DATA______AVAILABLE, characteristic, gatt.getDevice().getAddress());
					} catch (Exception e) {
						Log.e(TAG, "ERROR in onCharacteristicChanged");
						e.printStackTrace();
					}
				}
			}
			;

	}


	/**
	 *  for bluetooth tuner Mode (EXT M2ME Sensor)
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void createCallback_new() {
			// Builds the callback for connect_new. Unlike the main callback it sends no disconnect
			// messages and does not subscribe after discovery. Subscription is left to
			// setCharacteristicNotification_M2MeSensor.
			mGattCallback_new = null;
			mGattCallback_new = new BluetoothGattCallback() {
				@Override   // handle when device's bluetooth powered on/off
				public void onConnectionStateChange(BluetoothGatt gatt, int i, int newState) {
					if (newState == BluetoothProfile.STATE_CONNECTED) {

						// The second link is held aside while the scan stops, because stopping
						// with no main sensor collected closes both links.
						BluetoothGatt m2meGatt = mBluetoothGatt_new;
						mBluetoothGatt_new = null;
						instance.stopScanBluetoothDevice();
						mBluetoothGatt_new = m2meGatt;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
								ContextCompat.checkSelfPermission(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
							String release = Build.VERSION.RELEASE;
							int sdkVersion = Build.VERSION.SDK_INT;
							Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"02");
							return;
						}
						// Discovery results arrive in onServicesDiscovered below as
						// BLE_M2ME_SERVICE_DISCOVERED.
						mBluetoothGatt_new.discoverServices();
						DEVICE_NAME = mBluetoothGatt_new.getDevice().getName();
						DEVICE_ADDRESS = mBluetoothGatt_new.getDevice().getAddress();
						PluginMain.isDevice___Charging = false;

					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

						// Closing and nulling the second link, then clearing the flag, lets the
						// next scan result for EXT-M2ME connect again.
						Log.e("mtome", "M2ME Sensor Disconnected!!");
						if (mBluetoothGatt_new != null) {
							mBluetoothGatt_new.close();
							mBluetoothGatt_new = null;
						}
						isConnecting_M2ME_Sensor = false;
					}
				}

				@Override // when discovering BLE services
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					if (status == BluetoothGatt.GATT_SUCCESS) {
						// Receivers use this to locate the M2ME characteristic and call
						// setCharacteristicNotification_M2MeSensor.
						broadcastUpdate(BLE_M2ME_SERVICE_DISCOVERED, gatt.getDevice().getAddress());
					} else {
						Log.e("mtome", "M2Me onServicesDiscovered received(need Check) : " + status);
					}
				}

				@Override
				public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
					if (status == BluetoothGatt.GATT_SUCCESS) {
						Log.e("mtome", "@>> onCharacteristicRead(need Check) : " + status);
					}
				}

				@Override // when Bluetooth data is arrived. This is main routine engaged.
				public void onCharacteristicChanged(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic)
				{
					// M2ME notifications use their own action, so receivers can tell them apart
					// from main-sensor data.
					broadcastUpdate(BLE_M2ME_DATA_____AVAILABLE, characteristic, gatt.getDevice().getAddress());
				}

				@Override // when a write to the device has completed
				public void onCharacteristicWrite(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status)	{
				}
			};

	}

	/**
	 * Address-only broadcast, used for the service-discovered actions.
	 */
	private void broadcastUpdate(final String action, final String deviceAddress) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_ADDRESS, deviceAddress);
		sendBroadcast(intent);
	}

	/**
	 * Status broadcast for write completions. The status goes under EXTRA_STATUS as an int.
	 */
	private void broacastUpdate(final String action, final int state, final String deviceAddress) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_STATUS, state);
		intent.putExtra(EXTRA_ADDRESS, deviceAddress);
		sendBroadcast(intent);
	}

	/**
	 * Broadcast data from BLE that is passed from Bluetooth device
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic, final String deviceAddress) {
		// Data broadcast. EXTRA_DATA is the characteristic's value at the time of the callback.
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, characteristic.getValue());
		intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
		intent.putExtra(EXTRA_ADDRESS, deviceAddress);
		sendBroadcast(intent);
	}

	/**
	 * Public so that other classes can move the shared state. It is also the only setter used by
	 * the disconnect and charging-check paths.
	 */
	public void setConnectionState(int newState) {
		this.mConnectionState = newState;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "@>> BLE initializing...");
		// Set before initialize(), so callbacks created there can reach the service through
		// instance.
		instance = this;
		try {
			// Blocks the calling thread for one second before initializing. An interrupt skips
			// initialize() altogether but still returns.
			Thread.sleep(1000);
			initialize();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until it is started again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get the LocalBinder and call getService() on it to reach this instance
		// directly.
		return mBinder;
	}

	@RequiresApi(api = Build.VERSION_CODES.O)
	@Override
	public void onDestroy() {
		Log.e(TAG, "@>> BluetoothLeService.onDestroy()...");
		try {
			CONNECTED_DEVICE.equals(WATCH_DEVICE);
			// Unregisters the found-device receiver from the Unity context and nulls it, so a
			// later destroy does not unregister it twice. Any exception is only logged.
			if (foundBleReceiver != null) {
				PluginMain.mUnityContext.unregisterReceiver(foundBleReceiver);
				foundBleReceiver = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed startPlay(...)");
		}
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Stop scanning and release the GATT connection when the service is unbound.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean initialize() {
		// A non-null manager means initialization already ran. A second call returns at once and
		// does not rebuild the handler, callbacks or scanner.
		if (mBluetoothManager != null) {
			return true;
		}
		instance=null;
		instance=this;
		mBluetoothManager=null;
		// Each failure below returns false and leaves later fields unset. Scanning and connecting
		// then fail on their own null checks.
		mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (mBluetoothManager == null) {
			Log.e(TAG, "Unable to initialize BluetoothManager.");
			return false;
		}
		mBluetoothAdapter = null;
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if(mBluetoothAdapter == null) {
			Log.e(TAG, "this device do not support Bluetooth 4.0.");
			return false;
		}
		handler = null;
		// Main-looper handler. The legacy scan callback posts to it, and the fallback connect and
		// scan stop are scheduled on it.
		handler = new Handler(Looper.getMainLooper());
		// Needs the handler created just above, because the legacy callback posts through it.
		createScanCallback();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The scanner is null when Bluetooth is off, so initialization stops here with a
			// toast.
			mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
			if (mLEScanner == null){
				Log.e(TAG, "@>> Can not find BLE Scanner");
				Toast.makeText(this, "Can not find BLE Scanner", Toast.LENGTH_SHORT).show();
				return false;
			}
			// Low-latency mode with report delay 0, so each advertisement is delivered at once
			// through onScanResult rather than batched.
			settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
		}
		return true;
	}

	/**
	 * Connect to Bluetooth device with a BLE address
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean connect(final String address) {

		// Builds a new callback before the null checks, so even a rejected call replaces
		// mGattCallback.
		createCallback();
		if (mBluetoothAdapter == null) {
			return false;
		}
		if (address == null) {
			return false;
		}
		// Kept in a static field. The address must be a valid Bluetooth address for this lookup.
		bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
		// Closes any earlier main link first, so only one client exists at a time.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		// autoConnect false asks for a direct connection. The outcome arrives later in
		// mGattCallback's onConnectionStateChange.
		mBluetoothGatt = bluetoothDevice.connectGatt(this, false, mGattCallback);
		Log.i(TAG, "@>> Connecting to nearest device...");
		mBluetoothDeviceAddress = address;
		// Returns true once the attempt has started, not when the link is up. connectingCheckTimer
		// and the callback track the actual result.
		mConnectionState = STATE_DEVICE___CONNECTING;
		sendBroadcast(new Intent(BLE_DEVICE___CONNECTING));
		return true;

	}

	/**
	 * Connect to Bluetooth(GATT) device with a BLE address
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean connect_new(final String address) {

		// Built before the checks and sent only after a connect attempt has started.
		Intent intent = new Intent(BLE_DEVICE___CONNECTING);

		// A null adapter (initialize() not run or failed) or a null address returns false without
		// touching the second link.
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		createCallback_new();

		/**
		 * previously connected device:
		 * close the existing GATT connection and connect again.
		 */
		mConnectionState = STATE_DEVICE___CONNECTING;
		// mBluetoothDeviceAddress is written by both connect() and connect_new(). This branch runs
		// only when the address matches whichever link last connected and a second link object
		// already exists.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt_new != null) {

			if (mBluetoothGatt_new != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(PluginMain
						.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
					String release = Build.VERSION.RELEASE;
					int sdkVersion = Build.VERSION.SDK_INT;
					Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"04");
					return false;
				}
				mBluetoothGatt_new.close();
				mBluetoothGatt_new = null;
			}
			// Reopens the link with a fresh client and then also calls connect() on it. The return
			// value of that call becomes the method's result.
			mBluetoothGatt_new = mBluetoothAdapter.getRemoteDevice(address).connectGatt
					(this, false, mGattCallback_new);
			mBluetoothDeviceAddress = address;
			mConnectionState = STATE_DEVICE___CONNECTING;
			sendBroadcast(intent);

			if (mBluetoothGatt_new.connect()) {
				return true;
			} else {
				return false;
			}
		}

		// Path for a new M2ME address: resolve the device, drop any older second link, then open a
		// new one.
		bluetoothDevice = mBluetoothAdapter.getRemoteDevice(address);
		if (bluetoothDevice == null) {
			return false;
		}

		if (mBluetoothGatt_new != null) {
			mBluetoothGatt_new.close();
			mBluetoothGatt_new = null;
		}

		// Like connect(), this returns true as soon as the attempt starts. The result arrives in
		// mGattCallback_new.
		mBluetoothGatt_new = bluetoothDevice.connectGatt(this, false, mGattCallback_new);
		mBluetoothDeviceAddress = address;
		mConnectionState = STATE_DEVICE___CONNECTING;
		sendBroadcast(intent);
		return true;

	}

	/**
	 * Disconnected the current connected BLE device
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void disconnect() {
		// Only asks the main link to disconnect. Closing and cleanup happen in the callback on
		// STATE_DISCONNECTED. startScanBluetoothDevice calls this first.
		if (mBluetoothAdapter != null && mBluetoothGatt != null) {
			if (mBluetoothGatt != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(PluginMain
						.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
					String release = Build.VERSION.RELEASE;
					int sdkVersion = Build.VERSION.SDK_INT;
					Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"05");
					return;
				}
				// Returns at once. The client stays open until the disconnect callback closes it.
				mBluetoothGatt.disconnect();
			}
		}
	}

	/**
	 * Disconnects the M2ME sensor if it is connected and notifies the app.
	 * The disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void disconnect_new() {
		if (mBluetoothAdapter != null && mBluetoothGatt_new != null) {
			// Resolves the M2ME device from the address saved during scanning, so the system's
			// GATT connection state can be checked.
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mM2MeSensor_address);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(PluginMain
					.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				String release = Build.VERSION.RELEASE;
				int sdkVersion = Build.VERSION.SDK_INT;
				Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"06");
				return;
			}

			// Disconnects and notifies the app only if the system reports the device connected.
			// Otherwise nothing is sent.
			if(mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED){
				mBluetoothGatt_new.disconnect();
				SendMsgToApp("<REPLY_STATE>|" + SENSOR_DEVICE_LANVAZO_EXTREME + "_DISCONNECTED|</REPLY_STATE>");
			}
		}
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure resources are
	 * released properly.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void close() {
		// Removing the pending fallback runnable keeps a scan that ends here from reconnecting
		// SCAN_PERIOD ms later.
		if(handler != null){
			handler.removeCallbacks(mScanResultRunable);
		}
		// If the permission is missing, the method returns before stopping the newer scan or
		// closing the link.
		if (mBluetoothAdapter != null && bleLeScanCallback != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(PluginMain
					.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				String release = Build.VERSION.RELEASE;
				int sdkVersion = Build.VERSION.SDK_INT;
				Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"07");
				return;
			}
			mBluetoothAdapter.stopLeScan(bleLeScanCallback);
		}
		// Stops the Android 5.0+ scan as well, so whichever scan type was started ends.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mLEScanner != null && bleScanCallback != null){
				mLEScanner.stopScan(bleScanCallback);
			}
		}
		// Only the main link is closed. The M2ME link in mBluetoothGatt_new stays open.
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	/**
	 * Read data from BLE device - with BluetoothGattCharacteristic parameter
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(PluginMain
				.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			String release = Build.VERSION.RELEASE;
			int sdkVersion = Build.VERSION.SDK_INT;
			Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"08");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Enable/disable notification for the characteristic found by service and characteristic UUIDs.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean setCharacteristicNotification(String serviceUUID, String charsticUUID,boolean enable) {
		// Finds the characteristic by service UUID and characteristic UUID, ignoring case, and
		// returns the result of the overload below for the first match. If there is no link or no
		// match, it returns false.
		if (mBluetoothGatt == null) {
			return false;
		}
		BluetoothGattCharacteristic characteristic = null;
		// getServices() is filled only after discovery succeeds, so a call made before
		// onServicesDiscovered finds nothing and returns false.
		for (BluetoothGattService gattService : mBluetoothGatt.getServices()) {
			if (gattService.getUuid().toString().equalsIgnoreCase(serviceUUID)) {
				for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
					if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(charsticUUID)) {
						characteristic = gattCharacteristic;
						return setCharacteristicNotification(characteristic, enable);
                    }
				}
            }
        }
		return false;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(PluginMain
				.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			String release = Build.VERSION.RELEASE;
			int sdkVersion = Build.VERSION.SDK_INT;
			Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"09");
			return false;
		}

		// Enables delivery of notifications on the Android side. If this fails, the descriptor is
		// not written.
		boolean isSuccess = mBluetoothGatt.setCharacteristicNotification(characteristic, enable);
		if(isSuccess == false){
			return isSuccess;
		}
		// Write the client characteristic configuration descriptor to enable/disable notifications.
		characteristic.getUuid();
		// The characteristic must carry the descriptor named by
		// SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG. A missing descriptor gives null here
		// and the setValue below throws.
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		if (enable) {
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		} else {
			descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
		}
		// Writing the descriptor tells the sensor to start or stop sending. The returned flag
		// means the write was queued; completion comes later through the callback.
		boolean isWrited = mBluetoothGatt.writeDescriptor(descriptor);
		return isWrited;
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This should be
	 * invoked only after {@code BluetoothGatt#discoverServices()} completes successfully.
	 *
	 * @return A {@code List} of supported services.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public List<BluetoothGattService> getSupportedGattServices() {
		// Null until a main link exists. writeValue relies on the catch block when this null comes
		// back.
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getServices();
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public List<BluetoothGattService> getSupportedGattServicesFromM2MeSensor() {
		// Same as above for the M2ME link. The caller must null-check the result.
		if (mBluetoothGatt_new == null) {
			return null;
		}
		return mBluetoothGatt_new.getServices();
	}

	/**
	 * Write/Send data to BLE
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean sendCharacteristicData(BluetoothGattCharacteristic ch, byte[] value) {
		// Writes go only to the main link, never to mBluetoothGatt_new.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}
		boolean isSuccess;
		// Pass value to characteristic array to send
		ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		// The write type and value are set on the characteristic before the permission check, so
		// they stay changed even when the write is then refused.
		ch.setValue(value);
		// Write value from characteristic
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(PluginMain
				.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			String release = Build.VERSION.RELEASE;
			int sdkVersion = Build.VERSION.SDK_INT;
			Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") " + "10");
			return false;
		}

		// Write without response, so onCharacteristicWrite reports only local completion, not an
		// acknowledgement from the sensor.
		isSuccess = mBluetoothGatt.writeCharacteristic(ch);

		return isSuccess;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public boolean writeValue(byte[] value) {
  		try {
			// When there is no main link the list is null, the loop throws, and the catch returns
			// false.
			final List<BluetoothGattService> services = instance.getSupportedGattServices();
			// Searches the write service for the write characteristic, comparing UUIDs ignoring
			// case. If the service or characteristic is absent, the method falls through and
			// returns false.
			for (BluetoothGattService gattService : services) {
					if (gattService.getUuid().toString().equalsIgnoreCase(UUID_GOLFIN_SERVICE_FOR_WRITE)) {
						BluetoothGattCharacteristic ch = null;
						boolean isSuccess;
						for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
							if (gattCharacteristic.getUuid().toString().equalsIgnoreCase(UUID_GOLFIN_WRITE_NOTIFICATION_CHARACTER))
							{
								ch = gattCharacteristic;
								isSuccess = sendCharacteristicData(ch, value);
								return isSuccess;
							}
						}
					}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Creates the BLE scan callbacks
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void createScanCallback() {
    	// Creates only the callback that matches the SDK level: LeScanCallback below Android 5.0,
    	// ScanCallback from 5.0 on.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        	bleLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    // Runs on the main-looper handler. scannedBleArray is then changed on that
                    // thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Each name is added only when its field still holds the literal it is
                            // compared with, so reassigning a SENSOR_DEVICE_* field to another
                            // value removes that name from the filter.
                            if(!PluginMain.is_running_on_unity) {
                                DEVICE_LIST.clear();
                                if (SENSOR_DEVICE_LANVAZO.equals("LANVAZO"))
                                    DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO);
                                if (SENSOR_DEVICE_LANVAZO2.equals("LANVAZO2"))
                                    DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO2);
                                if (SENSOR_DEVICE_GOLFIN.equals("GOLFIN"))
                                    DEVICE_LIST.add(SENSOR_DEVICE_GOLFIN);
                                if (SENSOR_DEVICE_TRUMINI.equals("TruMini"))
                                    DEVICE_LIST.add(SENSOR_DEVICE_TRUMINI);
                                if (SENSOR_DEVICE_SITAX.equals("SITA-X"))
                                    DEVICE_LIST.add(SENSOR_DEVICE_SITAX);
                            } else {
                                DEVICE_LIST.clear();
                                if (SENSOR_DEVICE_LANVAZO.equals("LANVAZO"))
                                    DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO);
                                if (SENSOR_DEVICE_LANVAZO2.equals("LANVAZO2"))
                                    DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO2);
                                if (SENSOR_DEVICE_GOLFIN.equals("GOLFIN"))
                                    DEVICE_LIST.add(SENSOR_DEVICE_GOLFIN);
                                if (SENSOR_DEVICE_TRUMINI.equals("TruMini"))
                                    DEVICE_LIST.add(SENSOR_DEVICE_TRUMINI);
                                if (SENSOR_DEVICE_SITAX.equals("SITA-X"))
                                    DEVICE_LIST.add(SENSOR_DEVICE_SITAX);
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission
                                    (PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                String release = Build.VERSION.RELEASE;
                                int sdkVersion = Build.VERSION.SDK_INT;
                                Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"11");
                                return;
                            }
                            // Only names in DEVICE_LIST are kept. Devices with no name are dropped
                            // too.
                            if(!DEVICE_LIST.contains(device.getName()))
                                return;

                            // In this legacy path a device is added at most once, with the rssi of
                            // the report that added it. Later stronger reports do not update it.
                            if (!scannedBleArray.contains(device)) {
                                CustomBluetoothDevice newDevice = new CustomBluetoothDevice(device, rssi);
                                Log.e(TAG, "@>> ADDING devices... (A) " );
                                scannedBleArray.add(newDevice);
                                Log.d(TAG, "@>> Scanned device = " + newDevice.device_name + newDevice.device_address + ", rssi = " + rssi);
                            }
                        }
                    });
                }
			};
        } else {        //  if Android version is 5.0 +
			// Android 5.0+ callback. Each result may start the M2ME connect, advances the
			// once-per-second timing check, and then updates scannedBleArray for listed names.
			bleScanCallback = new ScanCallback() {

				@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void onScanResult(final int callbackType, final ScanResult result) {
					super.onScanResult(callbackType, result);

					// With BLUETOOTH_CONNECT missing on Android 12+, getName() cannot be read, so
					// the result is dropped before any timing or list update.
					final BluetoothDevice device = result.getDevice();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission
							(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
						String release = Build.VERSION.RELEASE;
						int sdkVersion = Build.VERSION.SDK_INT;
						Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"12");
						return;
					}

					// The M2ME check comes before the DEVICE_LIST filter, because EXT-M2ME is not
					// in that list.
					if(device.getName() != null) {
						Log.e("mtome", "scaned ble name : " + device.getName() + " / " + device.getName().equals("EXT-M2ME"));
						// The M2ME sensor is connected on the second link as soon as the scan sees it.
						if (device.getName().equals(SENSOR_DEVICE_LANVAZO_EXTREME) && !isConnecting_M2ME_Sensor) {
							isConnecting_M2ME_Sensor = true;
							mM2MeSensor_address = device.getAddress();
							connect_new(mM2MeSensor_address);
						}
					}

					// DEVICE_LIST is rebuilt on every result before the filter below uses it, with
					// the same rule as in the legacy callback.
					if(!PluginMain.is_running_on_unity) {
						DEVICE_LIST.clear();
						if (SENSOR_DEVICE_LANVAZO.equals("LANVAZO"))
							DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO);
						if (SENSOR_DEVICE_LANVAZO2.equals("LANVAZO2"))
							DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO2);
						if (SENSOR_DEVICE_GOLFIN.equals("GOLFIN"))
							DEVICE_LIST.add(SENSOR_DEVICE_GOLFIN);
						if (SENSOR_DEVICE_TRUMINI.equals("TruMini"))
							DEVICE_LIST.add(SENSOR_DEVICE_TRUMINI);
						if (SENSOR_DEVICE_SITAX.equals("SITA-X"))
							DEVICE_LIST.add(SENSOR_DEVICE_SITAX);
					} else {
						DEVICE_LIST.clear();
						if (SENSOR_DEVICE_LANVAZO.equals("LANVAZO"))
							DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO);
						if (SENSOR_DEVICE_LANVAZO2.equals("LANVAZO2"))
							DEVICE_LIST.add(SENSOR_DEVICE_LANVAZO2);
						if (SENSOR_DEVICE_GOLFIN.equals("GOLFIN"))
							DEVICE_LIST.add(SENSOR_DEVICE_GOLFIN);
						if (SENSOR_DEVICE_TRUMINI.equals("TruMini"))
							DEVICE_LIST.add(SENSOR_DEVICE_TRUMINI);
						if (SENSOR_DEVICE_SITAX.equals("SITA-X"))
							DEVICE_LIST.add(SENSOR_DEVICE_SITAX);
					}

					// The first result after startScanBluetoothDevice marks the start of the
					// eight-second window.
					if (isScanStarted == false) {
						scanningStartTime = System.currentTimeMillis();
						isScanStarted = true;
					}

					// scanningTimestamp is reset only inside the check below, so the check runs at
					// most about once per second, and only when results keep arriving.
					scanningPeriod = System.currentTimeMillis() - scanningTimestamp;
					scanningDuration = System.currentTimeMillis() - scanningStartTime;

					// Example: first result at t=0. A result at t=8.5 s, more than 1 s after the
					// last check, gives a duration of 8500, so the connect branch below runs if
					// any candidate exists.
					if(scanningPeriod > 1000) {  // every 1 second
						scanningTimestamp = System.currentTimeMillis();
						scanningPeriod = 0;

						PluginMain.mScanning = true;

						// Every result counts toward the timing, including devices filtered out
						// later. Eight seconds of any traffic is enough once at least one listed
						// sensor has been stored.
						if(scanningDuration > 8000 && scannedBleArray.size() > 0){
							Log.i(TAG, "@>> Scanning devices... " + device.getName() + "(b)" + "  NEED TO STOP SCAN!!!");
							isReadyToConnect = true;
							// Removes the SCAN_PERIOD fallback, so only this path connects for
							// this scan.
							handler.removeCallbacks(mScanResultRunable);
							connectToDeviceTsg();	// This will also trigger connect()
						} else {
							Log.i(TAG, "@>> Scanning devices... " + device.getName() + "(b)");
						}
					}

					// Results whose name is not listed stop here, after the M2ME and timing steps
					// have run.
					if(!DEVICE_LIST.contains(device.getName()))
						return;

					// Keeps one entry per address. It finds the strongest stored entry with the
					// same address, removes all entries with that address, and adds back the
					// stronger of the stored entry and the new report.
					if (!scannedBleArray.contains(device)) {
						CustomBluetoothDevice newDevice = new CustomBluetoothDevice(device, result.getRssi());
						CustomBluetoothDevice maxRssiDevice = null;
						// Example: a stored entry at -60 and a new report at -72 keep the -60
						// entry. A new report at -55 replaces it.
						for(int i=0; i<scannedBleArray.size(); i++) {
							CustomBluetoothDevice currentDevice = scannedBleArray.get(i);
							if(newDevice.device_address.equals(currentDevice.device_address)) {
								if(maxRssiDevice == null) {
									maxRssiDevice = currentDevice;
								} else {
									if(currentDevice.rssi > maxRssiDevice.rssi) {
										maxRssiDevice = currentDevice;
									}
								}
							}
						}

						// Remove the same address device
						boolean needToRemove = true;
						// Repeats until no entry has this address, so duplicates added earlier are
						// all removed.
						while(needToRemove) {
							int idxToRemove = -1;
							needToRemove = false;
							for (int i = 0; i < scannedBleArray.size(); i++) {
								CustomBluetoothDevice currentDevice = scannedBleArray.get(i);
								if (newDevice.device_address.equals(currentDevice.device_address)) {
									idxToRemove = i;
									needToRemove = true;
									break;
								}
							}
							if (needToRemove == true) {
								scannedBleArray.remove(idxToRemove);
							}
						}

						// When the upgrade flag is on, each new or updated candidate is also
						// reported as a scan event to the library.
						if(Main._UPGRADE_)
							Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe__STATE_SCAN, "", "");
						// On a tie the new report wins, because the stored entry is kept only when
						// its rssi is strictly greater.
						if (maxRssiDevice == null) {
							scannedBleArray.add(newDevice);
						}else {
							if (maxRssiDevice.rssi > newDevice.rssi) {
								scannedBleArray.add(maxRssiDevice);
							} else {
								scannedBleArray.add(newDevice);
							}
						}
					}
				}


				@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					super.onBatchScanResults(results);
				}

				@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
					Log.e("Scan Failed", "Error Code: " + errorCode + ", Retry without uuid filters");
					// Retries without the service UUID filter. If this scan also fails, the
					// callback calls here again.
					startScanBluetoothDevice(false);
				}
			};
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private void ReScan() {

		// Clears the connecting flag, so the 3 s timer task started below may connect again.
		isConnecting = false;

		// Stops scanning after a pre-defined scan period.
		handler.postDelayed(new Runnable() {
			// Ends the scan SCAN_PERIOD ms from now. If the list is still empty then, both links
			// are closed and NOT_FOUND is sent.
			@Override
			public void run() {
				stopScanBluetoothDevice();
			}
		}, SCAN_PERIOD);

		// First searchScannedArray run after 3 s, then one every 3 s on the timer's thread.
		if (searchScannedArrayTaskTimer != null)
			searchScannedArrayTaskTimer = null;
		searchScannedArrayTaskTimer = new Timer();
		searchScannedArrayTaskTimer.schedule(new searchScannedArrayTask(), 3000, 3000);

		isScanning = true;
		if (scannedBleArray != null)
			scannedBleArray.clear();
		else
			scannedBleArray = new ArrayList<CustomBluetoothDevice>();

		try {
			// Blocks the calling thread for 2 s before the scan restarts. An interrupt skips the
			// restart.
			Thread.sleep(2000);

			filters = new ArrayList<ScanFilter>();
			ScanFilter scanFilter0816;
			String scanDevice08 = "0783B03E-8535-B5A0-7140-000037313039";

			UUID uuid08 = UUID.fromString(scanDevice08);
			scanFilter0816 = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid08)).build();
			filters.add(scanFilter0816);

			// An existing scanner has its earlier scan stopped first, so bleScanCallback is not
			// registered twice.
			if (mLEScanner == null){
				mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
			}else{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission
						(PluginMain.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
					String release = Build.VERSION.RELEASE;
					int sdkVersion = Build.VERSION.SDK_INT;
					Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"13");
					return;
				}
				mLEScanner.stopScan(bleScanCallback);
			}

			// Filters on the advertised service UUID, so only devices advertising it are reported.
			java.util.List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
			ScanFilter scanFilter08;
			scanFilter08 = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0783B03E-8535-B5A0-7140-000037313039")).build();
			scanFilters.add(scanFilter08);

			settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

			if (scannedBleArray != null)
				scannedBleArray.clear();
			else
				scannedBleArray = new ArrayList<CustomBluetoothDevice>();

			// The list is cleared just before this, so results from the earlier scan cannot be
			// picked.
			mLEScanner.startScan(scanFilters, settings, bleScanCallback);

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	@SuppressLint("MissingPermission")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void startScanBluetoothDevice(boolean withFilter) {
		// Drops the main link first. Its disconnect callback then resets state and closes the
		// client.
		disconnect();

		if (scannedBleArray != null)
			scannedBleArray.clear();
		else
			scannedBleArray = new ArrayList<CustomBluetoothDevice>();

		// Replaces any pending fallback connect, so repeated scan starts leave only one runnable
		// queued.
		if(handler == null)
			handler = new Handler(Looper.getMainLooper());
		else
			handler.removeCallbacks(mScanResultRunable);
		// Fallback: after SCAN_PERIOD (20 s) connectToDeviceTsg runs, unless the eight-second path
		// already connected and removed it.
		handler.postDelayed(mScanResultRunable, SCAN_PERIOD);
		// Restarts the eight-second window, which begins at the next scan result.
		isScanStarted = false;

		// Below Android 5.0 the legacy scan runs with no filter. Filtering happens by name in the
		// callback.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            String scanDevice08 = "0783B03E-8535-B5A0-7140-000037313039";
			UUID uuid08 = UUID.fromString(scanDevice08);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(PluginMain
					.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				String release = Build.VERSION.RELEASE;
				int sdkVersion = Build.VERSION.SDK_INT;
				Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"14");
				return;
			}
			mBluetoothAdapter.startLeScan(bleLeScanCallback);
		} else {	// Android vesion is 5.0 +
			// Recovers the manager, adapter and callback in case initialize() has not filled them.
			if(mBluetoothManager == null){
				mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			}
			if(mBluetoothAdapter == null){
				mBluetoothAdapter = mBluetoothManager.getAdapter();
			}
			if(bleScanCallback == null){
				createScanCallback();
			}
			// With withFilter set, only devices advertising this service UUID are reported. It is the same UUID as the
			// advertised-service constants at the top of the class, so keep them in step.
			java.util.List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
			ScanFilter scanFilter08;
			scanFilter08 = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0783B03E-8535-B5A0-7140-000037313039")).build();
			// With withFilter false the filter list stays empty and every advertiser is reported.
			// onScanFailed uses this to retry.
			if (withFilter)
				scanFilters.add(scanFilter08);

			settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

			if (scannedBleArray != null)
				scannedBleArray.clear();
			else
				scannedBleArray = new ArrayList<CustomBluetoothDevice>();

			// An existing scanner has its earlier scan stopped first, so bleScanCallback is not
			// registered twice.
			if (mLEScanner == null){
				mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
			}else{
				mLEScanner.stopScan(bleScanCallback);
			}
			mLEScanner.startScan(scanFilters, settings, bleScanCallback);
		}
		// Announces the scan start to receivers once the scan call has been made.
		sendBroadcast(new Intent(BLE_DEVICE_____SCANNING));
	}

	@SuppressLint("MissingPermission")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void stopScanBluetoothDevice() {
		// Any exception, such as a null scanner, is swallowed, so callers always carry on as if
		// the scan had stopped.
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(PluginMain
						.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
					String release = Build.VERSION.RELEASE;
					int sdkVersion = Build.VERSION.SDK_INT;
					Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"15");
					return;
				}
				mBluetoothAdapter.stopLeScan(bleLeScanCallback);
				mLEScanner.stopScan(bleScanCallback);
			} else {
				mLEScanner.stopScan(bleScanCallback);
			}

			// An empty candidate list means nothing was found. Both links are closed and NOT_FOUND
			// is broadcast. createCallback_new keeps its link out of this by nulling the field
			// around the call.
			if (scannedBleArray != null && scannedBleArray.size() == 0) {
				if (mBluetoothGatt != null) {
					mBluetoothGatt.close();
					mBluetoothGatt = null;
				}
				if (mBluetoothGatt_new != null) {
					mBluetoothGatt_new.close();
					mBluetoothGatt_new = null;
				}
				sendBroadcast(new Intent(BLE_DEVICE____NOT_FOUND));
			}
		} catch (Exception e) {}
	}

	/**
	 * Timer task that runs searchScannedArray every 3 s, as scheduled by ReScan.
	 */
	class searchScannedArrayTask extends TimerTask {
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		public void run() {
			Log.e(TAG, "searchScannedArrayTask is running");
			searchScannedArray();
		}
	}

	//////////////////////////////////////////////////////////////////////////
	/*
	 * ->  Search through the scannedArray list to connect to the nearest device
	 *     previously paired device has the priority to connect to.
    */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void searchScannedArray() {
		try {
			// A pending connect from an earlier run blocks further attempts until a disconnect or
			// ReScan clears the flag.
			if(isConnecting) {
				Log.e("mtome", "searchScannedArrayTask is already isConnecting...");
				return;
			}

			// Cleared before the search, so the address comparison in the loop below cannot match
			// and the choice rests on rssi alone.
			mBluetoothDeviceAddress = null;
			// Nothing happens while the list is empty. The next timer run tries again.
			if(scannedBleArray.size() > 0){     // IF FOUND
				/*
				Will determine to connect to nearest or previously paired device first
                */
				CustomBluetoothDevice device = scannedBleArray.get(0);
				Log.i(TAG, "@>> Scanned device list: ");
				// Starts from element 0, whatever its name, and moves to any listed device with a
				// strictly higher rssi.
				for (CustomBluetoothDevice bleDevice: scannedBleArray) {
					Log.i(TAG, "@>> MAC Address = " +bleDevice.device_address + ", rssi = " +bleDevice.rssi);
					if(!DEVICE_LIST.contains(bleDevice.device_name))
						continue;
					// Example: entries at -70, -55 and -60 with listed names end on -55. On equal
					// rssi the earlier entry stays.
					if(bleDevice.rssi > device.rssi)
						device = bleDevice;
					if(mBluetoothDeviceAddress != null && mBluetoothDeviceAddress.equals(bleDevice.device_address)) {
						device = bleDevice;
						break;
					}
				}

				if (device != null) {
					Log.i(TAG, "@>> Stopping device scan...");
					if (mBluetoothDeviceAddress != null) {
						if (mBluetoothDeviceAddress.equals(device.device_address)) {
							Log.i(TAG, "@>> Previously paired device found [" + device.device_address + ", Rssi = " + device.rssi + "]");
						} else {
							Log.i(TAG, "@>> Nearest device found123 [" + device.device_address + ", Rssi = " + device.rssi + "]");
						}
					} else {
						Log.i(TAG, "@>> Nearest device found [" + device.device_address + ", Rssi = " + device.rssi + "]");
					}

					// Called while the list is non-empty, so stopping the scan does not close the
					// links.
					stopScanBluetoothDevice();

					sendBroadcast(new Intent(BLE_DEVICE________FOUND));
					connect(device.device_address);
					// Set after connect(), so the next timer run skips the search until the
					// disconnect callback clears the flag.
					isConnecting = true;
				}
			}
		}catch(Exception e) {
			Log.e(TAG, "ERROR in scanning BLE device!");
		}
	}

	/**
	 * Handed to bound clients, so they can call the service's methods directly.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@NonNull
	public static String byteArrayToHex(byte[] a) {
		// Two characters plus a space per byte, for example {0x0A, (byte)0xFF} gives "0a ff " with
		// a trailing space. The mask turns a negative byte into 0-255, so it prints as two hex
		// digits.
		StringBuilder sb = new StringBuilder(a.length * 2);
		for(byte b: a)
			sb.append(String.format("%02x ", b & 0xff));
		return sb.toString();
	}

	/*
	 Send a command to the connected sensor over BLE.
	 */
	public boolean sendToSensor(byte[] byteToSent)
	{
			boolean isSuccess = false;
			String message = "";

			// In watch mode nothing is written, and the call still reports success.
			if(CONNECTED_DEVICE.equals(WATCH_DEVICE)) {
				Log.d(TAG, "RUNNING on SMART WATCH: sendToSensor (...)");
				return true;
			}

			// These commands are skipped while a firmware update is running
            if (isFwUpdating && (byteToSent[1] == 32 || byteToSent[1] == -128 || byteToSent[1] == 5 ||
					byteToSent[1] == -101 || byteToSent[1] == 21)) {
				return true;
            }

			// With no main link, the app is told the sensor is disconnected and the call returns
			// false.
			if (mBluetoothGatt == null) {
				SendMsgToApp("<BTST>|" + BLE__DEVICE + "_DISCONNECTED|</BTST>");
				for (int i=0; i<byteToSent.length; i++) {
					message += String.format("%02X ", byteToSent[i]);
				}
				return false;
			}

			// Logs at most 17 bytes: the loop appends index i first and stops once i exceeds 15. A
			// 20-byte command logs bytes 0-16 followed by "...".
			for (int i=0; i<byteToSent.length; i++) {
				message += String.format("%02X ", byteToSent[i]);
				if(i > 15) {
					message += "...";
					break;
				}
			}
			Log.d(TAG, "DATA SENT TO SENSOR: " +message);

			// Check current state of the Bluetooth connection
			if(mConnectionState != STATE_SERVICE__DISCOVERED && mConnectionState != STATE_DEVICE____CONNECTED &&
                    mConnectionState != STATE_CONNECTED)
				return false;

		    // Write the command and return the status
				isSuccess = writeValue(byteToSent);
			return isSuccess;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean setCharacteristicNotification_M2MeSensor(BluetoothGattCharacteristic chr) {
		// Subscribes on the M2ME link the same way as the main overload, but always enables and
		// does not check the result of the local enable.
		if (mBluetoothAdapter == null || mBluetoothGatt_new == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return false;
		}

		Log.e("mtome", "mBluetoothGatt_new : " + mBluetoothGatt_new);
		Log.e("mtome", "characteristic : " + chr);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(PluginMain
				.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			String release = Build.VERSION.RELEASE;
			int sdkVersion = Build.VERSION.SDK_INT;
			Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"16");
			return false;
		}
		mBluetoothGatt_new.setCharacteristicNotification(chr, true);

		// The characteristic must carry the configuration descriptor. A missing one gives null and
		// setValue throws.
		BluetoothGattDescriptor desc = chr.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
		desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

		return mBluetoothGatt_new.writeDescriptor(desc);
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void writeMessageToM2MeSensor(byte[] message) {
		Log.d(TAG, "writing to-> LANVAZO EXTREME");

		if (mBluetoothAdapter == null || mBluetoothGatt_new == null) {
			return;
		}

		// The service is looked up by a fixed UUID. Before discovery it returns null and the
		// method does nothing.
		final BluetoothGattService gattService = mBluetoothGatt_new.getService
				(UUID.fromString("f000bf70-0451-4000-b000-000000000000"));

		if (gattService == null) {
			return;
		}

		// A missing characteristic gives null here, and setValue then throws.
		final BluetoothGattCharacteristic chr = gattService.getCharacteristic(UUID.fromString
				("f000bf72-0451-4000-b000-000000000000"));
		chr.setValue(message);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(PluginMain
				.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			String release = Build.VERSION.RELEASE;
			int sdkVersion = Build.VERSION.SDK_INT;
			Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"17");
			return;
		}
		// Uses the characteristic's current write type. The result of the write is not returned.
		mBluetoothGatt_new.writeCharacteristic(chr);
	}


	/**
	 * After a wait of SharedData.STATE_CHECK_PERIOD, marks the main link connected and announces
	 * it, unless the charging flag was set or the link has gone in the meantime.
	 */
	public void chargingCheckTimer() {
		new CountDownTimer(SharedData.STATE_CHECK_PERIOD, 500) {

			public void onTick(long millisUntilFinished) {
			}

			@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
			public void onFinish() {

				// If the charging flag was set during the wait, or the main link is gone, the link
				// is never marked connected or announced.
				if(isDevice___Charging || mBluetoothGatt == null) return;

                // remote_device takes the name saved in DEVICE_NAME, which the last connected link
                // set.
                remote_device = getDeviceName();

				// Nothing is announced once the plugin reports the service unbound.
				if(isBLeServiceBound) {
					SendMsgToApp("<BTST>|"+BLE__DEVICE+"_CONNECTED|"+remote_device+"|</BTST>");

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(PluginMain
							.mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
						String release = Build.VERSION.RELEASE;
						int sdkVersion = Build.VERSION.SDK_INT;
						Log.e(TAG, "Android SDK: " + sdkVersion + " (" + release +") "+"18");
						return;
					}
					// On Android 12+ without the permission, the method returns after SendMsgToApp
					// has already reported the link connected.
					PluginMain.Instance.setDeviceName(mBluetoothGatt.getDevice().getName());

					// Device-info mode sends the name and address, then three commands to the
					// sensor, 100 ms apart.
					if(isDeviceInfoMode) {
						Intent intent7 = new Intent(TESTAPP_____DEVICE_INFO);
						intent7.putExtra("str_ble_name", instance.getDeviceName());
						intent7.putExtra("str_ble_address", instance.getDeviceAddress());
						mUnityContext.sendBroadcast(intent7);

						// Sleeps the thread running onFinish, so the three commands spaced this
						// way hold that thread for about 300 ms.
						getDelay(100);
						instance.sendToSensor(Constants.battery_command);

						getDelay(100);
						instance.sendToSensor(Constants.play_command);

						getDelay(100);
						instance.sendToSensor(Constants.swingled_command);
					}

					// In device-info mode the state is not set to CONNECTED here and the connect
					// broadcasts below are not sent.
					if(isDeviceInfoMode)
						return;

					Intent intent4 = new Intent(BLE_DEVICE____CONNECTED);
					sendBroadcast(intent4);

					// Set after BLE_DEVICE____CONNECTED is broadcast. connectingCheckTimer cancels
					// itself on its next tick once this is set.
					setConnectionState(STATE_DEVICE____CONNECTED);

					Intent intent5 = new Intent(BLE_DEVICE__FW_CHECKING);
					mUnityContext.sendBroadcast(intent5);

					if (PluginMain.testActivityProxy != null) {
						Intent intent7 = new Intent(TESTAPP____STATE_REPORT);
						intent7.putExtra("str_status", "DEVICE CONNECTED");
						mUnityContext.sendBroadcast(intent7);
                    }
                    if (PluginMain.testActivityProxy != null) {
                        Intent intent8 = new Intent(TESTAPP_____DEVICE_INFO);
                        intent8.putExtra("str_ble_name", instance.getDeviceName());
                        intent8.putExtra("str_ble_address", instance.getDeviceAddress());
                        mUnityContext.sendBroadcast(intent8);
                    }

				} else {
					Log.e(TAG, "Bluetooth service has been unbind.");
				}
			}

		}.start();
	}

	/**
	 * Logs a countdown once a second for up to 10 s while the state is CONNECTING, and cancels
	 * early on CONNECTED or DISCONNECTED. It changes no state itself.
	 */
	public void connectingCheckTimer() {
		new CountDownTimer(10*1000, 1000) {

			public void onTick(long millisUntilFinished) {
				if(mConnectionState==STATE_DEVICE___CONNECTING)
					Log.i(TAG, "@>> CONNECTING..." + millisUntilFinished / 1000);
				if(mConnectionState==STATE_DEVICE____CONNECTED)
					cancel();
				if(mConnectionState==STATE_DEVICE_DISCONNECTED)
					cancel();
			}

			// A link still connecting after 10 s is left as it is. Timeout handling is left to the
			// GATT callbacks.
			public void onFinish() {
				if(mConnectionState == STATE_DEVICE____CONNECTED){
					cancel();
				}
			}
		}.start();
	}

	/**
	 * Blocks the calling thread for the given milliseconds. An interrupt only ends the sleep
	 * early, with a stack trace.
	 */
	public void getDelay(int delayMsec) {
		try {
			Thread.sleep(delayMsec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
