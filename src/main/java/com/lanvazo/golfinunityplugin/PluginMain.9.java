package com.lanvazo.golfinunityplugin;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.plugin.EventID;
import com.plugin.EventType;
import com.plugin.Main;

/**
 * Fragment that turns the plugin's own BLE, watch and keypad broadcasts into "<BTST>|...|</BTST>"
 * messages for the app and, when Main._UPGRADE_ is set, into library events. Its state is kept in
 * static fields, so all instances share it.
 */
public class PluginMain  extends Fragment {

	public static final String TAG = Constants.APP_TYPE + "_Plugin"; 	// Log Tag
	
	private Toast mToast;

	public static boolean mScanning;

	public static String club_id;
	public static String hand_id;
	public static String club_type;
	public static String is_Lefty;
	public static android.content.Context testActivityProxy = null;

	public static Context mUnityContext = null;

	public static FirmwareUpdater mFirmwareUpdater = null;
	public static String DEVICE_MODE = "Undefined";

	public static BroadcastReceiver foundBleReceiver = null;

	private void createFoundBleReceiversLT() {

		// Only one receiver may stay registered. Unregister the old one before making a new one,
		// or each broadcast would be handled twice.
		if (foundBleReceiver != null) {
			mUnityContext.unregisterReceiver(foundBleReceiver);
		}

		Log.e(TAG, "createFoundBleReceivers(...) A.");

		final IntentFilter foundBleIntentFilter = new IntentFilter();
		foundBleIntentFilter.addAction("com.lanvazo.BLE_DEVICE_____SCANNING");
		foundBleIntentFilter.addAction("com.lanvazo.BLE_DEVICE________FOUND");
		foundBleIntentFilter.addAction("com.lanvazo.BLE_DEVICE____NOT_FOUND");
		foundBleIntentFilter.addAction("com.lanvazo.BLE_SERVICE__DISCOVERED");
		foundBleIntentFilter.addAction("com.lanvazo.BLE_DEVICE___CONNECTING");
		foundBleIntentFilter.addAction("com.lanvazo.BLE_DEVICE____CONNECTED");
		foundBleIntentFilter.addAction("com.lanvazo.BLE_DEVICE__FW_CHECKING");
		foundBleIntentFilter.addAction("com.lanvazo.BLE_DEVICE_DISCONNECTED");
		foundBleIntentFilter.addAction("com.lanvazo.ACTION_FIRMWARE_UPDATED");
		foundBleIntentFilter.addAction("com.lanvazo.ACTION__FIRMWARE_FAILED");
		foundBleIntentFilter.addAction("com.lanvazo.BLE_DATA______AVAILABLE");
		foundBleIntentFilter.addAction("com.lanvazo.BLE_DATA__________WRITE");
		foundBleIntentFilter.addAction("com.lanvazo.BLE_M2ME_SERVICE_DISCOVERED");
		foundBleIntentFilter.addAction("com.lanvazo.BLE_M2ME_DATA_____AVAILABLE");
		foundBleIntentFilter.addAction("com.lanvazo.WATCH_APP_RUNNING");
		foundBleIntentFilter.addAction("com.lanvazo.WATCH_____SCANNING");
		foundBleIntentFilter.addAction("com.lanvazo.WATCH________FOUND");
		foundBleIntentFilter.addAction("com.lanvazo.WATCH___CONNECTING");
		foundBleIntentFilter.addAction("com.lanvazo.WATCH____CONNECTED");
		foundBleIntentFilter.addAction("com.lanvazo.WATCH_DATA_AVAILABLE");

		foundBleIntentFilter.addAction("com.lanvazo.KEYPAD_BLE_____SCANNING");
		foundBleIntentFilter.addAction("com.lanvazo.KEYPAD_BLE________FOUND");
		foundBleIntentFilter.addAction("com.lanvazo.KEYPAD_BLE____NOT_FOUND");
		foundBleIntentFilter.addAction("com.lanvazo.KEYPAD_BLE___CONNECTING");
		foundBleIntentFilter.addAction("com.lanvazo.KEYPAD_GATT___CONNECTED");
		foundBleIntentFilter.addAction("com.lanvazo.KEYPAD_BLE_DISCONNECTED");
		foundBleIntentFilter.addAction("com.lanvazo.KEYPAD_BLE___DISCOVERED");
		foundBleIntentFilter.addAction("com.lanvazo.KEYPAD_DATA___AVAILABLE");

		foundBleIntentFilter.addAction("com.lanvazo.KEYPAD_DATA___AVAILABLE");

		foundBleReceiver = null;

		foundBleReceiver = new BroadcastReceiver() {

			@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onReceive(Context context, Intent intent) {

				// With _UPGRADE_ set, several branches below call Main.mInstance. Drop the
				// broadcast here rather than fail inside a branch.
				if(Main._UPGRADE_ && Main.mInstance == null) {
					Log.e(TAG, "ERROR!!! Main.mInstance is NULL");
					return;
				}

				if (intent.getAction().equals("com.lanvazo.WATCH_APP_RUNNING")) {
					Log.d(TAG, "LibApp Running...");
					actionWatchAppRunning();
				} else if (intent.getAction().equals("com.lanvazo.WATCH_____SCANNING")) {
					actionWatchScanning();
				} else if (intent.getAction().equals("com.lanvazo.WATCH________FOUND")) {
					actionWatchFound();
				} else if (intent.getAction().equals("com.lanvazo.WATCH___CONNECTING")) {
					actionWatchConnecting();
				} else if (intent.getAction().equals("com.lanvazo.WATCH____CONNECTED")) {
					actionWatchConnected(intent);
					appDelay(100);
					getOrientationWatch();
				} else if (intent.getAction().equals("com.lanvazo.WATCH_DATA_AVAILABLE")) {
					actionWatchDataAvailable(intent);
				} else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE_____SCANNING")) {
					actionBLEDeviceScanning();
					if(Main._UPGRADE_)
						Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe____SCANNING,"","");
				} else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE________FOUND")) {
					actionBLEDeviceFound();
					if(Main._UPGRADE_)
						Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe_______FOUND,"","");
				} else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE____NOT_FOUND")) {
					// Not found, connected and disconnected all end a scan, so each one clears the
					// scan flag and the firmware-check readiness.
					mScanning = false;
					FirmwareUpdater.isReadyFwCheck = false;
					actionBLEDeviceNotFound();
					if(Main._UPGRADE_)
						Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___NOT_FOUND,"","");
				} else if (intent.getAction().equals("com.lanvazo.BLE_SERVICE__DISCOVERED")) {
					BluetoothLeService.instance.chargingCheckTimer();
				} else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE___CONNECTING")) {
					actionBLEDeviceConnecting();
					if(Main._UPGRADE_)
						Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe__CONNECTING,"","");
				} else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE____CONNECTED")) {
					mScanning = false;
					FirmwareUpdater.isReadyFwCheck = false;
					actionBLEDeviceConnected();
					if(Main._UPGRADE_) {
						int CurrentApiVersion = Build.VERSION.SDK_INT;
						// The connected event carries the device name read through the GATT
						// device. Without the BLUETOOTH_CONNECT grant the event is not sent at
						// all, though the connected handling above has already run.
						if (ContextCompat.checkSelfPermission(mUnityContext, "android.permission.BLUETOOTH_CONNECT") !=
								PackageManager.PERMISSION_GRANTED) {
							String currentVersion = android.os.Build.VERSION.RELEASE;
							Log.e(TAG, "Android SDK: " + CurrentApiVersion + " (" + currentVersion + ") 19");
							return;
						}
						Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___CONNECTED, "", BluetoothLeService.mBluetoothGatt.getDevice().getName());
					}
				} else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE__FW_CHECKING")) {
					actionBLEDeviceFwChecking();
				} else if (intent.getAction().equals("com.lanvazo.BLE_DEVICE_DISCONNECTED")) {
					mScanning = false;
					FirmwareUpdater.isReadyFwCheck = false;

					if(Main._UPGRADE_)
						Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___DISCONNED,"","");
				} else if (intent.getAction().equals("com.lanvazo.ACTION_FIRMWARE_UPDATED")) {
					actionFirmwareUpdated();
				} else if (intent.getAction().equals("com.lanvazo.ACTION__FIRMWARE_FAILED")) {
					actionFirmwareFailed();
				} else if (intent.getAction().equals("com.lanvazo.BLE_DATA______AVAILABLE")) {
					bleDataAvailable(intent);
				} else if (intent.getAction().equals("com.lanvazo.BLE_DATA__________WRITE")) {
					bleDataWrite();
				} else if (intent.getAction().equals("com.lanvazo.BLE_M2ME_SERVICE_DISCOVERED")) { // for Extreme Sensor
					// The M2ME handlers run only on API 18 or later, the level where Android added
					// BLE.
					if (Build.VERSION.SDK_INT >= 18) {
						readyMeasurement();
					}
				} else if (intent.getAction().equals("com.lanvazo.BLE_M2ME_DATA_____AVAILABLE")) { // for Extreme Sensor
					Log.e(TAG, "RECEIVED BLE_M2ME_DATA: data received");
					if (Build.VERSION.SDK_INT >= 18) {
						rcvProtocol(intent.getByteArrayExtra("com.lanvazo.bluetooth.le.EXTRA_DATA"));
					}
				} else if (intent.getAction().equals("com.lanvazo.KEYPAD_BLE_____SCANNING")) {
					SendMsgToApp("<BTST>|KEYPAD_SCANNING|</BTST>");
				} else if (intent.getAction().equals("com.lanvazo.KEYPAD_BLE________FOUND")) {
					SendMsgToApp("<BTST>|KEYPAD_FOUND|</BTST>");
				} else if (intent.getAction().equals("com.lanvazo.KEYPAD_BLE____NOT_FOUND")) {
					SendMsgToApp("<BTST>|KEYPAD_NOT_FOUND|</BTST>");
				} else if (intent.getAction().equals("com.lanvazo.KEYPAD_BLE___CONNECTING")) {
					SendMsgToApp("<BTST>|KEYPAD_CONNECTING|</BTST>");
				} else if (intent.getAction().equals("com.lanvazo.KEYPAD_GATT___CONNECTED")) {
					SendMsgToApp("<BTST>|KEYPAD_CONNECTED|</BTST>");
				} else if (intent.getAction().equals("com.lanvazo.KEYPAD_BLE_DISCONNECTED")) {
					SendMsgToApp("<BTST>|KEYPAD_DISCONNECTED|</BTST>");
				} else if (intent.getAction().equals("com.lanvazo.KEYPAD_DATA___AVAILABLE")) {
					bleKeypadAvailable(intent);
				}
			}
		};

		Log.e(TAG, "createFoundBleReceivers(...) B.");

		if(foundBleReceiver ==null) {
			Log.e(TAG, "createFoundBleReceivers(...) C.");
		}

			// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which is where
			// all the actions above come from.
			ContextCompat.registerReceiver(mUnityContext, foundBleReceiver, foundBleIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		Log.e(TAG, "createFoundBleReceivers(...) D.");
	}


	public static String WATCH_DEVICE = "SMART_WATCH";
	public static String CONNECTED_DEVICE = "LANVAZO";

	private void actionWatchScanning() {
		try {
			Log.d(TAG, "PluginLib: Scanning paired watch...");
			SendMsgToApp("<BTST>|" + WATCH_DEVICE + "_SCANNING|</BTST>");

			if(testActivityProxy != null) {
				Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
				intent.putExtra("str_status", "DEVICE SCANNING...");

				mUnityContext.sendBroadcast(intent);
			}
		} catch(Exception e) {
			Log.e(TAG, "ERROR! actionWatchScanning(...) : " + e.toString());
		}
	}

	private void actionWatchFound() {
		try {
			Log.d(TAG, "PluginLib: Found paired watch.");
			SendMsgToApp("<BTST>|" + WATCH_DEVICE + "_FOUND|</BTST>");

			if(testActivityProxy != null) {
				Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
				intent.putExtra("str_status", "DEVICE FOUND");

				mUnityContext.sendBroadcast(intent);
			}
		} catch(Exception e) {
			Log.e(TAG, "ERROR! actionWatchFound(...) : " + e.toString());
		}
	}

	private void actionWatchConnecting() {
		try {
			SendMsgToApp("<BTST>|" + WATCH_DEVICE + "_CONNECTING|</BTST>");

			if(testActivityProxy != null) {
				Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
				intent.putExtra("str_status", "DEVICE CONNECTING...");

				mUnityContext.sendBroadcast(intent);
			}
		} catch(Exception e) {
			Log.e(TAG, "ERROR! actionWatchConnecting(...) : " + e.toString());
		}
	}

	private void actionWatchConnected(Intent intent) {
		try {
			String mNodeName = intent.getStringExtra("node_name");
			String mNodeId = intent.getStringExtra("node_id");
			SendMsgToApp("<BTST>|" + WATCH_DEVICE + "_CONNECTED|" + mNodeName + "|" + mNodeId + "|</BTST>");

			// Later code reads CONNECTED_DEVICE to know the active sensor is the watch.
			CONNECTED_DEVICE = WATCH_DEVICE;

			// Clear any ready or play state left from an earlier sensor before the analyzer is set
			// up again.
			if (MessageHandler.isReady) {
				MessageHandler.isReady = false;
			}
			if (MessageHandler.isPlay) {
				MessageHandler.isPlay = false;
			}

			// The watch analyzer always starts with these fixed settings: club "D1", not
			// left-handed, type "T".
			club_id = "D1";

			is_Lefty = "N";
			club_type = "T";
			initAnalyzerWatch(club_id, is_Lefty, club_type);

		} catch(Exception e) {
			Log.e(TAG, "ERROR! actionWatchConnected(...) : " + e.toString());
		}
	}

	private void actionWatchDataAvailable(Intent intent) {
		try {

			// The packet needs at least 15 bytes: six 16-bit values at offsets 3 to 14. A short
			// packet makes the missing values read as 0.
			byte[] mBuffer = intent.getByteArrayExtra("packet");

			// Raw values are scaled by 1/1000. For example, bytes 0xE8 0x03 give 1000, which
			// becomes 1.0F.
			float fX = ((float) PluginMain.read2BytesFromBuffer(mBuffer, 3)) / 1000.0F;
			float fY = ((float) PluginMain.read2BytesFromBuffer(mBuffer, 5)) / 1000.0F;
			float fZ = ((float) PluginMain.read2BytesFromBuffer(mBuffer, 7)) / 1000.0F;
			float mX = ((float) PluginMain.read2BytesFromBuffer(mBuffer, 9)) / 1000.0F;
			float mY = ((float) PluginMain.read2BytesFromBuffer(mBuffer, 11)) / 1000.0F;
			float mZ = ((float) PluginMain.read2BytesFromBuffer(mBuffer, 13)) / 1000.0F;

			int result = SwingAnalyzer.rawDataLoadWatch(club_id, hand_id,
													mX, mY, mZ,
													fX, fY, fZ);

			// In ORIENTATION_MODE the analyzer result code is ignored and only orientation and
			// magnetometer data are sent.
			if (DEVICE_MODE.equals("ORIENTATION_MODE")) {
				send2app_ORIENT_MAGN();
			}
			else {
				// analyzer result codes
				if (result == 1002) {
					send2app_READY();
				}
				else if (result == 10021) {
					send2app_READY_REL();
				}
				else if (result == 1005) {
					Log.e(TAG, "TSLMG (NATIVE) -> actionWatchDataAvailable(....) ------------------------- ");
					send2app_CANCEL();
				}
				else if (result == 1010) {
					send2app_IMPACT();
				}

				// The swing arc is sent on every packet while a swing is in progress, whatever the
				// result code.
				if (MessageHandler.isInSwing) { //In Swing....
					send2app_SWING_ARC();
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "ERROR! actionWatchDataAvailable(...) : " + e.toString());
		}
	}

	/**
	 * Reads a little-endian 32-bit int from bytes i to i+3. Out of range returns 0, which looks
	 * the same as a real zero.
	 */
	private static int read4BytesFromBuffer(byte[] mBuffer, int i) {
		int val = 0;
		try {
			val = (mBuffer[i + 0 + 3] & 0xFF) << 24;
			val |= (mBuffer[i + 0 + 2] & 0xFF) << 16;
			val |= (mBuffer[i + 0 + 1] & 0xFF) << 8;
			val |= (mBuffer[i + 0 + 0] & 0xFF);
		} catch(Exception e) {
			Log.e(TAG, "ERROR! read4BytesFromBuffer(...) : " + e.toString());
			return 0;
		}

		return val;
	}

	/**
	 * Reads a signed little-endian 16-bit value from bytes i and i+1. For example, 0x18 0xFC gives
	 * 0xFC18, which is -1000. Out of range returns 0.
	 */
	private static short read2BytesFromBuffer(byte[] mBuffer, int i) {
		short val = 0;
		try {
			val = (short) ((mBuffer[i + 0 + 1] & 0xFF) << 8);
			// The low byte is masked to 0 to 255 first, so OR-ing it in cannot set the high bits.
			val |= (short) (mBuffer[i + 0 + 0] & 0xFF);
		} catch(Exception e) {
			Log.e(TAG, "ERROR! read2BytesFromBuffer(...) : " + e.toString());
			return 0;
		}

		return val;
	}

	/**
	 * Each byte becomes two uppercase hex digits and a space. For example, {0x0A, 0xFF} gives "0A
	 * FF ". An empty array gives "".
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();

		int len = bytes.length;
		for(int i=0; i<len; i++) {
			sb.append(String.format("%02X ", bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * len must not exceed bytes.length, or the loop throws.
	 */
	public static String toHexString(byte[] bytes, int len) {
		StringBuilder sb = new StringBuilder();

		for(int i=0; i<len; i++) {
			sb.append(String.format("%02X ", bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * An M2ME frame has its command byte at length-2 and its status byte at length-3. Frames with
	 * an unlisted command are logged and ignored.
	 */
	private void rcvProtocol(final byte[] bytes) {
		byte [] mBuffer = getDataFromBytes(bytes);
		// A frame that getDataFromBytes rejects is dropped without any message.
		if(mBuffer == null) {
			return;
		}

		Log.e(TAG, "RECEIVED BLE_M2ME_DATA: ");
		String vls= "";
		for(int i =0; i< mBuffer.length; i++) {
			vls = vls + String.format(" 0x%02X" , mBuffer[i] ); //<--for  Hex Output
		}
		Log.e(TAG, vls); //<--end for test msg

		switch(mBuffer[mBuffer.length-2]) {
			case 0x22:
				Log.i(TAG, "EXT-M2ME connected.");
				if(mBuffer[mBuffer.length-3]==0x03) { // 초기화 성공
					Toast.makeText(getActivity(), "초기화 완료", Toast.LENGTH_SHORT).show();
					Log.i(TAG, "EXT-M2ME init success.");
				} else { // 이미 초기화 상태
					Toast.makeText(getActivity(), "초기화 이미 완료되어 있음", Toast.LENGTH_SHORT).show();
					Log.i(TAG, "EXT-M2ME has already been completed.");
				}

				SendMsgToApp("<BTST>|" + BluetoothLeService.SENSOR_DEVICE_LANVAZO_EXTREME + "_CONNECTED|</BTST>");
				break;
			case 0x23:
				if(mBuffer[mBuffer.length-3]==0x06) {
					Toast.makeText(getActivity(), "측정 시작", Toast.LENGTH_SHORT).show();
					Log.i(TAG, "EXT-M2ME started.");
				} else {
					Log.i(TAG, "EXT-M2ME start failure.");
				}
				break;
			case 0x24:
				if(mBuffer[mBuffer.length-3]==0x06) {
					Toast.makeText(getActivity(), "측정 종료", Toast.LENGTH_SHORT).show();
					Log.i(TAG, "EXT-M2ME stopped.");
				} else {
					Toast.makeText(getActivity(), "측정 종료 실패 : " + String.valueOf(mBuffer[1]), Toast.LENGTH_SHORT).show();
					Log.i(TAG, "EXT-M2ME stop failure.");
				}
				break;
			case 0x26:
				// Unlike the watch packets, these axes are big-endian: bytes 1 and 2 give x, 3 and
				// 4 give y, 5 and 6 give z. For example, 0x01 0x2C gives 300. The frame must
				// therefore hold at least 7 bytes.
				String x = String.valueOf((mBuffer[1 + 0] & 0xFF) << 8 | (mBuffer[1 + 1] & 0xFF));
				String y = String.valueOf((mBuffer[3 + 0] & 0xFF) << 8 | (mBuffer[3 + 1] & 0xFF));
				String z = String.valueOf((mBuffer[5 + 0] & 0xFF) << 8 | (mBuffer[5 + 1] & 0xFF));
				mToast.setText("x : " + x + " / y : " + y + " / z : " + z);
				mToast.show();

				// The reading reaches the app only when no axis is 0xFFFF (65535). It is still
				// shown in the toast either way.
				if(!x.equals("65535") && !y.equals("65535") && !z.equals("65535")) {
					SendMsgToApp("<REPLY_EXTREME>|" + x + "|" + y + "|" + z + "|</REPLY_EXTREME>");
				}

				break;
		}
	}
}
