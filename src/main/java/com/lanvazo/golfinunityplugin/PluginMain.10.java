package com.lanvazo.golfinunityplugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.golfinunityplugin.shared.MyMath;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Ball;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Club;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/*
 * Handles Bluetooth device state actions, incoming BLE data and keypad input,
 * and location and permission checks.
 */
public class PluginMain extends Fragment {

	static float magnAcclMax;
	static float magnAcclMin;

	static int indxAcclMax;
	static int indxAcclMin;

	static float[] dataAccl;
	static float[] dataAcclMax;
	static float[] dataAcclMin;

	static boolean isActive_BetaTest;
	static boolean foundMagnAcclMax;
	static boolean foundMagnAcclMin;

	public static Context testActivityProxy;
	public static Context mUnityContext;
	static float nlRAccX;
	static float nlRAccY;
	static float nlRAccZ;

	AlertDialog alertDialog;
	AlertDialog.Builder locationBuilder;

	private Toast mToast;

	public static final String TAG = Constants.APP_TYPE + "_Plugin";

	public static String BLE__DEVICE = "LANVAZO";
	public static String INTER_LIB__ = "";
	public static String WATCH_DEVICE = "SMART_WATCH";
	public static String CONNECTED_DEVICE = "LANVAZO";

	public static PluginMain Instance = null;

	public static FirmwareUpdater
			mFirmwareUpdater = null;

	public static Activity mActivity = null;

	public static PHI_Tuner_Club mPHI_Tuner_Club = null;
	public static PHI_Tuner_Ball mPHI_Tuner_Ball = null;

	public static String remote_device = "";

	public static byte[] raw_data_buf_12;

	// Returns the bytes up to and including the last 0x03 byte, or null if there is none.
	private byte[] getDataFromBytes(byte[] bs) {
		// i counts from the end, so the last 0x03 wins. For {1, 3, 5, 3, 7}, i = 1 returns the
		// first four bytes. An empty array returns null.
		for (int i = 0; i < bs.length; i++) {
			if (bs[bs.length - i - 1] == 3) {
				byte[] trimmed = new byte[bs.length - i];
				System.arraycopy(bs, 0, trimmed, 0, bs.length - i);
				return trimmed;
			}
		}
		return null;
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void readyMeasurement(){

		if(mToast == null)
			mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
		mToast.setText("Init Request!");
		mToast.show();

		// service->char->action
		List<BluetoothGattService> mServices_Get = BluetoothLeService
				.instance.getSupportedGattServicesFromM2MeSensor();
		// This assumes the sensor exposes at least five services; with fewer, get(4) throws.
		BluetoothGattService gattService = mServices_Get.get(4);
		BluetoothGattCharacteristic cc_ = gattService
				.getCharacteristic(UUID
						.fromString("f000bf81-0451-4000-b000-000000000000"));

		boolean isDone = BluetoothLeService.instance
				.setCharacteristicNotification_M2MeSensor(cc_);

		Log.e("mtome", "result : " + isDone);

		try {
			// The one-second sleep blocks the calling thread. Sensor init runs only if enabling
			// notification succeeded.
			Thread.sleep(1000);
			if (isDone) {
				initM2MeSensor();
			}

		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

	}

	private void actionBLEDeviceScanning() {
		SendMsgToApp("<BTST>|" + BLE__DEVICE + "_SCANNING|</BTST>");

		// Test-app broadcasts are sent only when testActivityProxy is set, but they go through
		// mUnityContext, so that must be set too.
		if (testActivityProxy != null) {

			Intent intent = new Intent(
					"com.lanvazo.TESTAPP____STATE_REPORT");

			intent.putExtra("str_status", "DEVICE SCANNING...");

			mUnityContext.sendBroadcast(intent);
		}
	}

	private void actionBLEDeviceFound() {
		SendMsgToApp("<BTST>|" + BLE__DEVICE + "_FOUND|</BTST>");

		if (testActivityProxy != null) {

			Intent intent = new Intent(
					"com.lanvazo.TESTAPP____STATE_REPORT");

			intent.putExtra("str_status", "DEVICE FOUND");

			mUnityContext.sendBroadcast(intent);
		}
	}

	private void actionBLEDeviceNotFound() {
		SendMsgToApp("<BTST>|" + BLE__DEVICE + "_NOT_FOUND|</BTST>");

		if (testActivityProxy != null) {

			Intent intent = new Intent(
					"com.lanvazo.TESTAPP____STATE_REPORT");

			intent.putExtra("str_status", "DEVICE NOT FOUND");

			mUnityContext.sendBroadcast(intent);
		}
	}

	private void actionBLEDeviceConnecting() {
		SendMsgToApp("<BTST>|" + BLE__DEVICE + "_CONNECTING|</BTST>");

		if (testActivityProxy != null) {

			Intent intent = new Intent(
					"com.lanvazo.TESTAPP____STATE_REPORT");

			intent.putExtra("str_status", "DEVICE CONNECTING...");

			mUnityContext.sendBroadcast(intent);
		}
	}
	
	private void actionBLEDeviceConnected() {

		// On reconnect, any pending ready state is released and any shot in progress is cancelled
		// before the flags are cleared.
		if (MessageHandler.isReady) {
			SendMsgToApp("<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>");

			MessageHandler.isReady = false;
		}

		if (MessageHandler.isPlay) {
			SendMsgToApp("<REPLY_SHOT_CANCEL>|</REPLY_SHOT_CANCEL>");

			if (testActivityProxy != null) {
				Intent intent = new Intent(
						"com.lanvazo.TESTAPP_____SHOT_REPORT");

				// The test app gets an all-zero shot report with -1 phase indices before the
				// cancel broadcast.
				float[] swingValues = { 0, 0, 0, 0, 0, 0 };
				intent.putExtra("linearSpeed", swingValues[0]);
				intent.putExtra("angularSpeed", swingValues[1]);
				intent.putExtra("faceAngle", swingValues[2]);
				intent.putExtra("attackAngle", swingValues[3]);
				intent.putExtra("swingPath", swingValues[4]);
				intent.putExtra("swingTempo", swingValues[5]);

				float[] ballValues = { 0, 0, 0, 0, 0 };
				intent.putExtra("ballSpeed", ballValues[0]);
				intent.putExtra("backSpin", ballValues[1]);
				intent.putExtra("sideSpin", ballValues[2]);
				intent.putExtra("verLaunch", ballValues[3]);
				intent.putExtra("horLaunch", ballValues[4]);

				int[] indices = { -1, -1, -1, -1 };
				intent.putExtra("indexSetup", indices[0]);
				intent.putExtra("indexBack", indices[1]);
				intent.putExtra("indexImpact", indices[2]);
				intent.putExtra("indexFinish", indices[3]);

				mUnityContext.sendBroadcast(intent);
			}

			if (testActivityProxy != null) {

				Intent intent = new Intent(
						"com.lanvazo.TESTAPP_____SHOT_CANCEL");

				mUnityContext.sendBroadcast(intent);
			}

			MessageHandler.isPlay = false;
		}

	}

	private void actionBLEDeviceFwChecking() {
		mFirmwareUpdater.checkFirmware();

		if (PluginMain.BLE__DEVICE == "TRUMINI") {

			SwingAnalyzer.setParamLCL(INTER_LIB__);

		} else {
			try {
				// A 100 ms pause comes before the battery request.
				Thread.sleep(100);

				PluginMain.Instance.getBatteryLevel();

			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			mPHI_Tuner_Club.checkTuner("PHI", 0);
			mPHI_Tuner_Ball.checkTuner("PHI", 0);

		}

		// remote_device is stored here and passed to parseReceivedData for later packets.
		remote_device = BluetoothLeService.instance
				.getDeviceName();
	}

	private void actionBLEDeviceDisconnected() {
		disconnectDevice();
	}

	private void actionFirmwareFailed() {
		SendMsgToApp("<BTST>|" + BLE__DEVICE + "_FW_UPDATE_FAILED|</BTST>");

		if (testActivityProxy != null) {

			Intent intent = new Intent(
					"com.lanvazo.TESTAPP____STATE_REPORT");

			intent.putExtra("str_status", "LANVAZO_FW_UPDATE_FAILED");

			mUnityContext.sendBroadcast(intent);
		}
	}

	private void actionFirmwareUpdated() {
		SendMsgToApp("<BTST>|" + BLE__DEVICE + "_FW_UPDATE_COMPLETED|</BTST>");

		if (testActivityProxy != null) {

			Intent intent = new Intent(
					"com.lanvazo.TESTAPP____STATE_REPORT");

			intent.putExtra("str_status",
					"LANVAZO_FW_UPDATE_COMPLETED");

			mUnityContext.sendBroadcast(intent);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private void bleDataAvailable(Intent intent) {
		final byte[] packetData = intent
				.getByteArrayExtra("com.lanvazo.bluetooth.le.EXTRA_DATA");

		// Watch packets are read from the "packet" extra instead of EXTRA_DATA. Null or empty
		// packets are dropped on both paths.
		if(PluginMain.CONNECTED_DEVICE == PluginMain.WATCH_DEVICE){

			final byte[] packet_Watch = intent
					.getByteArrayExtra("packet");

			if(packet_Watch != null && packet_Watch.length > 0) {

				// The beta-test path parses without the remote device name.
				if (isActive_BetaTest) {
					parseReceivedData(packet_Watch);
				} else {
					parseReceivedData(packet_Watch, remote_device);
				}
			}
		}else {

			if (packetData != null && packetData.length > 0) {
				if (isActive_BetaTest) {
					parseReceivedData(packetData);
				} else {
					parseReceivedData(packetData, remote_device);
				}
			}
		}
	}

	float bytes2float(byte lsb_, byte msb_) {
		short f_ = 0;
		try {
			// The short cast keeps only the low 16 bits as a signed value, so results lie between
			// -32.768 and 32.767. Any exception from getInt2 yields 0.
			f_ = (short) MyMath.getInt2(new byte[] { lsb_, msb_ });
		} catch (Exception e) {
			return 0;
		}
		return (float) f_ / (float) 1000.0;
	}

	private void bleKeypadAvailable(Intent intent) {

		final byte[] packetData = intent
				.getByteArrayExtra("com.lanvazo.KEYPAD_______EXTRA_DATA");

		if (packetData != null) {

			// A keypad event is exactly four bytes with the header F7 89 01. Key codes above 0x0B
			// are ignored without a message.
			if ((packetData.length == 4)
					&& (packetData[0] == (byte) 0xF7)
					&& (packetData[1] == (byte) 0x89)
					&& (packetData[2] == (byte) 0x01)) {

				if (packetData[3] == (byte) 0x00) {
					SendMsgToApp("<REPLY_KEYPAD>|KEY_00|</REPLY_KEYPAD>");
				} else if (packetData[3] == (byte) 0x01) {
					SendMsgToApp("<REPLY_KEYPAD>|KEY_MENU|</REPLY_KEYPAD>");
				} else if (packetData[3] == (byte) 0x02) {
					SendMsgToApp("<REPLY_KEYPAD>|KEY_UP|</REPLY_KEYPAD>");
				} else if (packetData[3] == (byte) 0x03) {
					SendMsgToApp("<REPLY_KEYPAD>|KEY_CANCEL|</REPLY_KEYPAD>");
				} else if (packetData[3] == (byte) 0x04) {
					SendMsgToApp("<REPLY_KEYPAD>|KEY_LEFT|</REPLY_KEYPAD>");
				} else if (packetData[3] == (byte) 0x05) {
					SendMsgToApp("<REPLY_KEYPAD>|KEY_OK|</REPLY_KEYPAD>");
				} else if (packetData[3] == (byte) 0x06) {
					SendMsgToApp("<REPLY_KEYPAD>|KEY_RIGHT|</REPLY_KEYPAD>");
				} else if (packetData[3] == (byte) 0x07) {
					SendMsgToApp("<REPLY_KEYPAD>|KEY_07|</REPLY_KEYPAD>");
				} else if (packetData[3] == (byte) 0x08) {
					SendMsgToApp("<REPLY_KEYPAD>|KEY_DOWN|</REPLY_KEYPAD>");
				} else if (packetData[3] == (byte) 0x09) {
					SendMsgToApp("<REPLY_KEYPAD>|KEY_09|</REPLY_KEYPAD>");
				} else if (packetData[3] == (byte) 0x0A) {
					SendMsgToApp("<REPLY_KEYPAD>|KEY_STAR|</REPLY_KEYPAD>");
				} else if (packetData[3] == (byte) 0x0B) {
					SendMsgToApp("<REPLY_KEYPAD>|KEY_SHARP|</REPLY_KEYPAD>");
				}

			}

			if ((packetData.length == 16)
					&& (packetData[0] == (byte) 0xF7)
					&& (packetData[1] == (byte) 0x88)
					&& (packetData[2] == (byte) 0x0D)) {

				// Payload bytes 3 to 14 are copied, so raw_data_buf_12 must already hold at least
				// 12 entries. Only the first six become the X, Y and Z values.
				raw_data_buf_12[0] = packetData[3];
				raw_data_buf_12[1] = packetData[4];

				raw_data_buf_12[2] = packetData[5];
				raw_data_buf_12[3] = packetData[6];

				raw_data_buf_12[4] = packetData[7];
				raw_data_buf_12[5] = packetData[8];

				raw_data_buf_12[6] = packetData[9];
				raw_data_buf_12[7] = packetData[10];

				raw_data_buf_12[8] = packetData[11];
				raw_data_buf_12[9] = packetData[12];

				raw_data_buf_12[10] = packetData[13];
				raw_data_buf_12[11] = packetData[14];

				PluginMain.nlRAccX = bytes2float(raw_data_buf_12[0],
						raw_data_buf_12[1]);
				PluginMain.nlRAccY = bytes2float(raw_data_buf_12[2],
						raw_data_buf_12[3]);
				PluginMain.nlRAccZ = bytes2float(raw_data_buf_12[4],
						raw_data_buf_12[5]);

				// Shift in the newest acceleration magnitude
				dataAccl[0] = dataAccl[1];
				dataAccl[1] = dataAccl[2];
				dataAccl[2] = dataAccl[3];
				dataAccl[3] = dataAccl[4];
				dataAccl[4] = (nlRAccX * nlRAccX + nlRAccY * nlRAccY + nlRAccZ
						* nlRAccZ);
				dataAccl[4] = (float) Math.sqrt(dataAccl[4]);

				dataAcclMax[0] = dataAcclMax[1];
				dataAcclMax[1] = dataAcclMax[2];
				dataAcclMax[2] = dataAcclMax[3];
				dataAcclMax[3] = dataAcclMax[4];

				dataAcclMax[4] = (nlRAccX * nlRAccX + nlRAccY * nlRAccY + nlRAccZ
						* nlRAccZ);
				dataAcclMax[4] = (float) Math.sqrt(dataAcclMax[4]);

				dataAcclMin[0] = dataAcclMin[1];
				dataAcclMin[1] = dataAcclMin[2];
				dataAcclMin[2] = dataAcclMin[3];
				dataAcclMin[3] = dataAcclMin[4];
				dataAcclMin[4] = (nlRAccX * nlRAccX + nlRAccY * nlRAccY + nlRAccZ
						* nlRAccZ);
				dataAcclMin[4] = (float) Math.sqrt(dataAcclMin[4]);

				// Once a peak is set, indxAcclMin counts the samples received since that peak. At
				// -1, before any peak or after a reset, it does not advance.
				if (indxAcclMax >= 1) {
					++indxAcclMin;
				}

				// Local peak in the last five magnitudes
				if ((dataAccl[0] < dataAccl[1]) && (dataAccl[1] < dataAccl[2])
						&& (dataAccl[2] > dataAccl[3])
						&& (dataAccl[3] > dataAccl[4])) {

					dataAcclMax[0] = dataAccl[0];
					dataAcclMax[1] = dataAccl[1];
					dataAcclMax[2] = dataAccl[2];
					dataAcclMax[3] = dataAccl[3];
					dataAcclMax[4] = dataAccl[4];

					magnAcclMax = dataAcclMax[2];

					indxAcclMax = 1;
					indxAcclMin = 0;
					foundMagnAcclMax = true;
				}

				// Local valley in the last five magnitudes
				if ((dataAccl[0] > dataAccl[1]) && (dataAccl[1] > dataAccl[2])
						&& (dataAccl[2] < dataAccl[3])
						&& (dataAccl[3] < dataAccl[4])) {
					dataAcclMin[0] = dataAccl[0];
					dataAcclMin[1] = dataAccl[1];
					dataAcclMin[2] = dataAccl[2];
					dataAcclMin[3] = dataAccl[3];
					dataAcclMin[4] = dataAccl[4];
					magnAcclMin = dataAcclMin[2];
					foundMagnAcclMin = true;
				}

				// Peak and valley may be found in either order. The check runs only once both
				// flags are set, and a later peak or valley overwrites the earlier one.
				if (foundMagnAcclMax && foundMagnAcclMin) {

					// A peak and a valley closer than 1.5 in magnitude are dropped without a
					// message. Either way all extreme-tracking state is reset, so the next report
					// needs a fresh peak and a fresh valley.
					if (Math.abs(magnAcclMax - magnAcclMin) < 1.5) {
						foundMagnAcclMax = false;
						foundMagnAcclMin = false;

						indxAcclMax = -1;
						indxAcclMin = -1;
						magnAcclMax = 0;
						magnAcclMin = 0;

						for (int iex = 0; iex < 5; ++iex) {
							dataAcclMax[iex] = 0;
							dataAcclMin[iex] = 0;
						}

						return;
					} else {
						foundMagnAcclMax = false;
						foundMagnAcclMin = false;

						indxAcclMax = -1;
						indxAcclMin = -1;
						magnAcclMax = 0;
						magnAcclMin = 0;

						for (int iex = 0; iex < 5; ++iex) {
							dataAcclMax[iex] = 0;
							dataAcclMin[iex] = 0;
						}

						// Calendar.MILLISECOND is only the millisecond within the current second
						// (0 to 999). It is not a full timestamp, so two reports can carry the
						// same or a decreasing value.
						SendMsgToApp("<REPLY_EXTREME>|1|0|"
								+ Calendar.getInstance().get(
										Calendar.MILLISECOND) + "|</REPLY_EXTREME>");

						return;
					}

				}

				return;
			}

		} else {
			Log.e(TAG, "Plugin KeyPressed: NULL DATA");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this fragment, with its cached toast and dialog, across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public boolean checkLocationServicesStatus(Context mContext) {
		LocationManager locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		// Either the GPS or the network provider is enough.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	private void showDialogForLocationServiceSetting(Activity mActivity) {
		// The builder and dialog are created once and reused. Later calls only re-show the dialog
		// if it is hidden, so duplicate dialogs are not stacked.
		if (locationBuilder == null) {
			locationBuilder = new AlertDialog.Builder(mActivity);
			locationBuilder.setTitle("Location Service Disabled");
			locationBuilder
					.setMessage("Location services are required to use the app.");
			locationBuilder.setCancelable(true);
			locationBuilder.setPositiveButton("Settings",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent callGPSSettingIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// Request code 2001 identifies the return from location settings.
							startActivityForResult(callGPSSettingIntent,
									2001);
						}
					});
			locationBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
		}

		if (alertDialog == null) {
			alertDialog = locationBuilder.create();
			alertDialog.show();
		}

		if (!alertDialog.isShowing()) {
			alertDialog.show();
		}
	}

	// 권한 리스트 체크 함수
	void checkRunTimePermission(Context mContext, String[] permissionArr) {

		// 런타임 퍼미션 처리를 위해 필요한 변수들 선언
		int hasFineLocationPermission = 1, hasCoarseLocationPermission = 1;

		// From API 31 both values stay 1, which is never PERMISSION_GRANTED (0), so the
		// permissions in permissionArr are always requested there. Below 31 they are requested
		// only if either location permission is missing.
		if (Build.VERSION.SDK_INT < 31) {
			// 1. 위치 퍼미션을 가지고 있는지 체크
			hasFineLocationPermission = ContextCompat.checkSelfPermission(
					mContext, Manifest.permission.ACCESS_FINE_LOCATION);
			hasCoarseLocationPermission = ContextCompat.checkSelfPermission(
					mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		// 2. 권한을 가지고 있지 않다면 권한 획득 요청
		if (hasFineLocationPermission != PackageManager.PERMISSION_GRANTED
				|| hasCoarseLocationPermission != PackageManager.PERMISSION_GRANTED) {

			// The rationale check looks only at permissionArr[0], so the array must not be empty.
			// Both branches request with code 100 through the static mActivity, which must be set.
			if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
					permissionArr[0])) {

				Toast.makeText(mContext, "이 앱을 실행하려면 위치 접근 권한이 필요합니다.",
						Toast.LENGTH_LONG).show();
				ActivityCompat.requestPermissions(mActivity, permissionArr,
						100);

			} else {

				ActivityCompat.requestPermissions(mActivity, permissionArr,
						100);
			}
		}

	}

}
