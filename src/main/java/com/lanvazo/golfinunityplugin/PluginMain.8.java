package com.lanvazo.golfinunityplugin;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.plugin.EventID;
import com.plugin.EventType;
import com.plugin.Main;

/*
 * Holds the plugin's static state, the connection helpers, the sensor mode commands,
 * and the broadcast receiver that routes intent actions to their handlers.
 */
public class PluginMain extends Fragment
{
	public static final String	TAG										= Constants.APP_TYPE + "_Plugin";

	public static		 String BLE__DEVICE								= "LANVAZO";
	public static  PluginMain	Instance								= null;
	public static	FirmwareUpdater 	mFirmwareUpdater					= null;
	public static	GolfinAgent 		mGolfinAgent						= null;
	public static	M2MeSensorAgent 	mM2MeSensorAgent					= null;
	public static Context		mUnityContext							= null;
	public static Context		testActivityProxy							= null;
	public static BroadcastReceiver foundBleReceiver 						= null;

	public static boolean			isConnected_3Layer = false;

	public static void updateFirmwareFailed()
	{
		Log.i(TAG, "@>> updateFirmwareFailed.");

		String message = "<" + "BTST" + ">" + "|" + BLE__DEVICE + "_FW_UPDATE_FAILED" + "|" + "</" + "BTST" + ">";
		SendMsgToApp(message);

		Instance.disconnectDevice();

		if (testActivityProxy!=null){
			Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
			intent.putExtra("str_status", "Services Found and checking FW Done. \r\nupdateFirmwareFailed! Disconnect...");
			mUnityContext.sendBroadcast(intent);
		}
	}
	public static String			remote_device							= "";
	public static void connectionCompleted()
	{
		Log.i(TAG, "@>> connectionCompleted.");

		String message = "";

		// 4: connection completed
		BluetoothLeService.instance.setConnectionState(4);
		remote_device = BluetoothLeService.instance.getDeviceName();

		isConnected_3Layer = true;

		if (remote_device.equals("LANVAZO"))
			message = "<" + "REPLY_AUTH" + ">" + "|" + remote_device + "|" + "00000001" + "|" + "</" + "REPLY_AUTH" + ">";
		if (remote_device.equals("GOLFIN"))
			message = "<" + "REPLY_AUTH" + ">" + "|" + remote_device + "|" + "00000001" + "|" + "</" + "REPLY_AUTH" + ">";
		if (remote_device.equals("LANVAZO2"))
			message = "<" + "REPLY_AUTH" + ">" + "|" + remote_device + "|" + "00000002" + "|" + "</" + "REPLY_AUTH" + ">";

		// 5: connection only, no auth reply is sent
		if(BluetoothLeService.instance.mConnectionState != 5) {
			SendMsgToApp(message);
		}

		if (testActivityProxy!=null){
			Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
			intent.putExtra("str_status", "DEVICE CONNECTED");
			mUnityContext.sendBroadcast(intent);
		}
		if (testActivityProxy!=null){
			Intent intent = new Intent("com.lanvazo.TESTAPP_____DEVICE_INFO");
			intent.putExtra("str_ble_name", BluetoothLeService.instance.getDeviceName());
			intent.putExtra("str_ble_address", BluetoothLeService.instance.getDeviceAddress());
			mUnityContext.sendBroadcast(intent);
		}

	}

	@NonNull
	public static String setSensorIdle()
	{
		if (mGolfinAgent != null) mGolfinAgent.snsrSensorIdle();
		Log.i(TAG, "Sensor Mode -> Idle...");
		return "@>> MOD" + "E Id" + "le co" + "mma" + "nd i" + "s s" + "ent.";
	}
	@NonNull
	public static String setSensorReady()
	{
		if (mGolfinAgent != null) mGolfinAgent.snsrSensorReady();

		return "@>> MOD" + "E Re" + "ady " + "comm" + "and " + "is " + "sent" + ".";
	}
	@NonNull
	public static String setSensorSwing()
	{
		if (mGolfinAgent != null) mGolfinAgent.snsrSensorSwing();

		return "@>> MOD" + "E Sw" + "ing " + "comm" + "and " + "is " + "sent" + ".";
	}
	@NonNull
	public static String startCalibration()
	{
		if (mGolfinAgent != null)
		{
			mGolfinAgent.stopApp();
			mGolfinAgent.startCalibrationMode();
		}
		last_message = "";

		return "@>> MOD" + "E Ca" + "libr" + "atio" + "n co" + "mman" + "d i" + "s se" + "nt.";
	}
	public static void reset_connection()
	{
		if (isWatchMode == true) return;

		if (BluetoothLeService.instance != null)
			BluetoothLeService.instance.disconnect();

		reset_inputBuffer();
	}
	public static void reset_connection_new()
	{
		if (BluetoothLeService.instance != null)
			BluetoothLeService.instance.disconnect_new();
	}
	public static String					last_message;

	public static boolean					mScanning = false;
	public static boolean					isWatchMode = false;

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static void initM2MeSensor()
	{
		mM2MeSensorAgent.init();
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static void startM2MeSensor() {mM2MeSensorAgent.start();}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static void stopM2MeSensor() {mM2MeSensorAgent.stop();}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d( TAG, "@>> onActivityResult() requestCode = " + requestCode + ", resultCode = " + resultCode);
		switch (requestCode)
		{
			case 1:

				if (resultCode != -1)
				{
					Log.d( TAG, "@>> connectDevice : isEnabled(thisActivity) == false");
					SendMsgToApp("<BTST>|" + BLE__DEVICE + "_NOT_FOUND" + "|</BTST>");
				}
				else
				{
					BluetoothLeService.instance.stopScanBluetoothDevice();
					BluetoothLeService.instance.startScanBluetoothDevice(false);
				}
				break;

			case 2:

				if (resultCode == Activity.RESULT_OK)
				{
					Log.v(TAG, "connect device ok");
				}

				if (resultCode != -1)
				{
					Log.d( TAG, "@>> connectDevice : isEnabled(thisActivity) == false");
					SendMsgToApp("<BTST>|" + BLE__DEVICE + "_NOT_FOUND" + "|</BTST>");
				}
				else
				{
					BluetoothLeService.instance.stopScanBluetoothDevice();
					BluetoothLeService.instance.startScanBluetoothDevice(false);
				}
				break;
		}
	}


	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createFoundBleReceivers()
	{
		if (foundBleReceiver != null) { mUnityContext.unregisterReceiver(foundBleReceiver); }

		Log.e(TAG, "createFoundBleReceivers(...) A.");

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanvazo.BLE_DEVICE_____SCANNING");
		filter.addAction("com.lanvazo.BLE_DEVICE________FOUND");
		filter.addAction("com.lanvazo.BLE_DEVICE____NOT_FOUND");
		filter.addAction("com.lanvazo.BLE_SERVICE__DISCOVERED");
		filter.addAction("com.lanvazo.BLE_DEVICE___CONNECTING");
		filter.addAction("com.lanvazo.BLE_DEVICE____CONNECTED");
		filter.addAction("com.lanvazo.BLE_DEVICE__FW_CHECKING");
		filter.addAction("com.lanvazo.BLE_DEVICE_DISCONNECTED");
		filter.addAction("com.lanvazo.ACTION_FIRMWARE_UPDATED");
		filter.addAction("com.lanvazo.ACTION__FIRMWARE_FAILED");
		filter.addAction("com.lanvazo.BLE_DATA______AVAILABLE");
		filter.addAction("com.lanvazo.BLE_DATA__________WRITE");
		filter.addAction("com.lanvazo.BLE_M2ME_SERVICE_DISCOVERED");
		filter.addAction("com.lanvazo.BLE_M2ME_DATA_____AVAILABLE");
		filter.addAction("com.lanvazo.KEYPAD_BLE_____SCANNING");
		filter.addAction("com.lanvazo.KEYPAD_BLE________FOUND");
		filter.addAction("com.lanvazo.KEYPAD_BLE____NOT_FOUND");
		filter.addAction("com.lanvazo.KEYPAD_BLE___CONNECTING");
		filter.addAction("com.lanvazo.KEYPAD_GATT___CONNECTED");
		filter.addAction("com.lanvazo.KEYPAD_BLE_DISCONNECTED");
		filter.addAction("com.lanvazo.KEYPAD_BLE___DISCOVERED");
		filter.addAction("com.lanvazo.KEYPAD_DATA___AVAILABLE");

		filter.addAction("com.lanvazo.KEYPAD_DATA___AVAILABLE");

		IntentFilter watchFilter = new IntentFilter();
		watchFilter.addAction("com.lanvazo.WATCH_APP_RUNNING");
		watchFilter.addAction("com.lanvazo.WATCH_____SCANNING");
		watchFilter.addAction("com.lanvazo.WATCH________FOUND");
		watchFilter.addAction("com.lanvazo.WATCH___CONNECTING");
		watchFilter.addAction("com.lanvazo.WATCH____CONNECTED");
		watchFilter.addAction("com.lanvazo.WATCH_DATA_AVAILABLE");

		foundBleReceiver = null;
		foundBleReceiver = new BroadcastReceiver()
		{
			@Override
			@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
			public void onReceive(Context context, Intent intent)
			{
				if(Main._UPGRADE_ && Main.mInstance == null) {
					Log.e(TAG, "ERROR!!! Main.mInstance is NULL");
					return;
				}

				if(intent.getAction().equals("com.lanvazo.WATCH_APP_RUNNING")) {
					Log.d(TAG, "LibApp Running...");
					actionWatchAppRunning();
				}
				else if(intent.getAction().equals("com.lanvazo.WATCH_____SCANNING")) {
					actionWatchScanning();
				}
				else if(intent.getAction().equals("com.lanvazo.WATCH________FOUND")) {
					actionWatchFound();
				}
				else if(intent.getAction().equals("com.lanvazo.WATCH___CONNECTING")) {
					actionWatchConnecting();
				}
				else if(intent.getAction().equals("com.lanvazo.WATCH____CONNECTED")) {
					actionWatchConnected(intent);
						appDelay(100);
						getOrientationWatch();
				}
				else if(intent.getAction().equals("com.lanvazo.WATCH_DATA_AVAILABLE")) {
					actionWatchDataAvailable(intent);
				}

				else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE_____SCANNING")) {
					actionBLEDeviceScanning();
					if(Main._UPGRADE_) {
						Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe____SCANNING, "", "");
					}
				}
				else if(intent.getAction().equals("com.lanvazo.BLE_DEVICE________FOUND")) {
					actionBLEDeviceFound();
					if(Main._UPGRADE_) {
						Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe_______FOUND, "", "");
					}
				}
				else if(intent.getAction().equals("com.lanvazo.BLE_DEVICE____NOT_FOUND")) {
					mScanning = false;
					FirmwareUpdater.isReadyFwCheck = false;
					actionBLEDeviceNotFound();
					if(Main._UPGRADE_) {
						Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___NOT_FOUND, "", "");
					}
				}
				else if (intent.getAction().equals("com.lanvazo.BLE_SERVICE__DISCOVERED")) {
					BluetoothLeService.instance.chargingCheckTimer();
				}
				else if(intent.getAction().equals("com.lanvazo.BLE_DEVICE___CONNECTING")) {
					actionBLEDeviceConnecting();
					if(Main._UPGRADE_) {
						Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe__CONNECTING, "", "");
					}
				}
				else if(intent.getAction().equals("com.lanvazo.BLE_DEVICE____CONNECTED")) {
					mScanning = false;
					FirmwareUpdater.isReadyFwCheck = false;
					actionBLEDeviceConnected();
					if(Main._UPGRADE_) {

						int currentapiVersion = Build.VERSION.SDK_INT;

						if (ContextCompat.checkSelfPermission(mUnityContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
							String release = Build.VERSION.RELEASE;

							String message = "Android SDK: " + currentapiVersion + " (" + release + ")";

							Log.e(TAG, message + " 19");
							return;
						} else {
							Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___CONNECTED, "", BluetoothLeService.mBluetoothGatt.getDevice().getName());
						}
					}
				}
				else if(intent.getAction().equals("com.lanvazo.BLE_DEVICE__FW_CHECKING")) {
					actionBLEDeviceFwChecking();
				}

				else if(intent.getAction().equals("com.lanvazo.BLE_DEVICE_DISCONNECTED")) {
					mScanning = false;
					FirmwareUpdater.isReadyFwCheck = false;
					if(Main._UPGRADE_) {
						Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___DISCONNED, "", "");
					}
				}
				else if(intent.getAction().equals("com.lanvazo.ACTION_FIRMWARE_UPDATED")) {
					actionFirmwareUpdated();
				}
				else if(intent.getAction().equals("com.lanvazo.ACTION__FIRMWARE_FAILED")) {
					actionFirmwareFailed();
				}
				else if(intent.getAction().equals("com.lanvazo.BLE_DATA______AVAILABLE")) {
					bleDataAvailable(intent);
				}
				else if(intent.getAction().equals("com.lanvazo.BLE_DATA__________WRITE")) {
					bleDataWrite();
				}
				else if(intent.getAction().equals("com.lanvazo.BLE_M2ME_SERVICE_DISCOVERED")) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
						{ readyMeasurement(); }
					else
						{ return; }
				}
				else if(intent.getAction().equals("com.lanvazo.BLE_M2ME_DATA_____AVAILABLE")) {
					Log.e(TAG, "RECEIVED BLE_M2ME_DATA: data received" );
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
						{ rcvProtocol(intent.getByteArrayExtra("com.lanvazo.bluetooth.le.EXTRA_DATA")); }
					else
						{ return; }
				}
				else if (intent.getAction().equals("com.lanvazo.KEYPAD_BLE_____SCANNING")) {
					SendMsgToApp("<BTST>|KEYPAD_SCANNING|</BTST>");
				}
				else if(intent.getAction().equals("com.lanvazo.KEYPAD_BLE________FOUND")) {
					SendMsgToApp("<BTST>|KEYPAD_FOUND|</BTST>");
				}
				else if(intent.getAction().equals("com.lanvazo.KEYPAD_BLE____NOT_FOUND")) {
					SendMsgToApp("<BTST>|KEYPAD_NOT_FOUND|</BTST>");
				}
				else if (intent.getAction().equals("com.lanvazo.KEYPAD_BLE___CONNECTING")) {
					SendMsgToApp("<BTST>|KEYPAD_CONNECTING|</BTST>");
				}
				else if (intent.getAction().equals("com.lanvazo.KEYPAD_GATT___CONNECTED")) {
					SendMsgToApp("<BTST>|KEYPAD_CONNECTED|</BTST>");
				}
				else if (intent.getAction().equals("com.lanvazo.KEYPAD_BLE_DISCONNECTED")) {
					SendMsgToApp("<BTST>|KEYPAD_DISCONNECTED|</BTST>");
				}
				else if (intent.getAction().equals("com.lanvazo.KEYPAD_DATA___AVAILABLE")) {
					bleKeypadAvailable(intent);
				}
			}
		};

		Log.e(TAG, "createFoundBleReceivers(...) B.");
		if(foundBleReceiver ==null) Log.e(TAG, "createFoundBleReceivers(...) C.");
		mUnityContext.registerReceiver(foundBleReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		mUnityContext.registerReceiver(foundBleReceiver, watchFilter, Context.RECEIVER_EXPORTED);
		Log.e(TAG, "createFoundBleReceivers(...) D.");
	}

}
