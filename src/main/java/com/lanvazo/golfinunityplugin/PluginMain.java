package com.lanvazo.golfinunityplugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;
import androidx.annotation.RequiresApi;

import com.bellavia.BLeControl;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.ble.CustomBluetoothDevice;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_DbHelper;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Ball;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Club;
import com.plugin.SharedData;
import com.unity3d.player.UnityPlayer;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Almost all state lives in static fields, so it persists across fragment instances and is shared
 * by every caller in the process.
 */
public class PluginMain extends Fragment {
	public static final String TAG = Constants.APP_TYPE +"_Plugin";

	public static String unityGameObject;

	public static String unityMessageObject;

	public static String BLE__DEVICE = "LANVAZO";
	public static String AUTH_DEVICE = "Lanvazo";
	public static String INTER_LIB__ = "";
	public static String EXTER_LIB__ = "";

	public static String WATCH_DEVICE = "SMART_WATCH";
	public static String CONNECTED_DEVICE = "LANVAZO";

	public static Constants.StateSensor stateSensor = Constants.StateSensor.SNSR_IDLE;

	public static Context initfwActivityProxy;
	public static int devMode;
	public static boolean isImageFileExisted;


	public static boolean isBLeServiceBound = false;

	public BLeControl mBLeControl = null;

	private BluetoothAdapter mBluetoothAdapter;
	public static boolean mScanning;
	private BluetoothLeScanner mBluetoothLeScanner;

	public static Context mUnityContext;

	private static final String[] PERMISSIONS_LEGACY = {
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static final String[] PERMISSIONS = {
	};

	public void getMemoryUsage() {
		Runtime runtime = Runtime.getRuntime();
		// This is the heap currently in use (allocated minus free), despite the variable name.
		long availableMemory = runtime.totalMemory() - runtime.freeMemory();
		long maxMemory = runtime.maxMemory();

		Log.d(TAG, "Java Heap Memory Usage:");
		// Integer division truncates to whole MB, so anything under 1 MB reports as 0.
		Log.d(TAG, "Used: " + availableMemory / 1024 / 1024 + " MB");
		Log.d(TAG, "Max: " + (maxMemory == -1L ? "No limit" : maxMemory / 1024 / 1024 + " MB"));

		int nMemUsed = (int)(availableMemory / 1024 / 1024);
		// -1 stands for "no limit", matching the log line above, so receivers must treat a
		// negative max as unlimited.
		int nMemMAX = (int)(maxMemory == -1L ? -1 : maxMemory / 1024 / 1024);
		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);
		// Debug.MemoryInfo reports in kB, so a single division by 1024 gives MB.
		Log.d(TAG, "Total Pss: " + memoryInfo.getTotalPss() / 1024 + " MB");
		Log.d(TAG, "Total Private Clean: " + memoryInfo.getTotalPrivateClean() / 1024 + " MB");
		Log.d(TAG, "Total Private Dirty: " + memoryInfo.getTotalPrivateDirty() / 1024 + " MB");

		// Format is <MEM_INFO>|used|max|</MEM_INFO>; for example, 52 MB used of 256 MB gives
		// "<MEM_INFO>|52|256|</MEM_INFO>".
		SendMsgToApp("<MEM_INFO>|" + Integer.toString(nMemUsed) + "|" + Integer.toString(nMemMAX) + "|</MEM_INFO>");
	}

	public static final int PLAY_GameOFF = 0;
	public static final int PLAY__GameON = 1;
	public static final int PLAY__Orient = 2;

	public static final String HEADER_KEYPAD = "<REPLY_KEYPAD>";
	public static final String FOOTER_KEYPAD = "</REPLY_KEYPAD>";

	public static int minBattFwUpdate = 50;

	// Declarations
	public static PluginMain Instance = null;
	public static MessageParser messageParser = null;
	public static MessageHandler messageHandler = null;
	public static FirmwareUpdater mFirmwareUpdater = null;

	public static GolfinAgent mGolfinAgent = null;
	public static M2MeSensorAgent mM2MeSensorAgent = null;

	public static SwingAnalyzer swingAnalyzerObj = null;

	public static Activity mActivity = null;

	public static PHI_Tuner_Club mPHI_Tuner_Club = null;
	public static PHI_Tuner_Ball mPHI_Tuner_Ball = null;

	public static Constants.StateParam stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_IDLE;

	public static int startFwUpdate = 0;
	public static int stateBattCmdConn;
	public static int valueBattCmdConn;

	public static String extraParamPlugin = "";

	public static boolean is_running_on_unity = true;
	public static boolean debug_mode = false;


	public static String MINIMUM_FIRMWARE = "";
	public static String DEVICE_FIRMWARE = "";
	public static String DEVICE_NEW_FIRMWARE = "";
	public static String DEVICE_MODE = "Undefined";

	public static String SENSOR_STATE = "IN_MOTION";
	private static final int REQUEST_CONNECT_DEVICE = 2;
	private static final int REQUEST_TURNON_DEVICE = 1;
	private static CustomBluetoothDevice mDevice = null;
	private static String mDeviceAddress = null;

	private static BluetoothLeService mBluetoothLeService = null;


	public static boolean IS_LANVAZO2 = false;

	public static BroadcastReceiver foundBleReceiver = null;

	public static boolean isConnected_3Layer = false;

	public static String remote_device = "";

	public static int msg_type = -1;


	public static boolean isDevice___Charging = false;
	public static boolean isCheckingDeviceState = false;
	public static String messageDeviceState = "";

	public static boolean isTimerFinished = false;


	public static int SIZE__FRAME = 1000;
	public static int SIZE_PACKET = 12;
	public static List<byte[]> backup_buff = new ArrayList<byte[]>();
	public static List<byte[]> backup_last = new ArrayList<byte[]>();

	static boolean IS_PEDOMETER = false;

	private static byte[] stream_data_buf = new byte[Constants.MAX_BUFF_SIZE + 100];
	private static byte[] transaction_buf = new byte[Constants.MAX_BUFF_SIZE + 100];

	public static byte[] raw_data_buf_12 = new byte[Constants.RAW_PACKET_LENGTH];
	public static byte[] finish_data_buf = new byte[960];

	public static int stream_buf_cntr = 0;
	public static int finish_buf_cntr = 0;
	public static int buf_read_lenght = 0;


	public static int frame_seq = 0;
	public static int new_image_filesize = 0;

	public static float updatingRate = 0;

	public static String offsetACCL = "EMPTY";
	public static String offsetGYRO = "EMPTY";

	public static boolean isLoadedParam = false;
	public static String club_id = "D1";
	public static String hand_id = "RIGHT";
	public static String club_type = "T";
	public static String is_Lefty = "N";

	public static String last_message = "";

	public static int swing_seq = 0;
	public static Constants.LEDModeType state_SnsrLED__ = Constants.LEDModeType.SENSOR_IDLE;
	public static Constants.AnalyzerType state_Analyser_ = Constants.AnalyzerType.STATE_LOAD_DATA_;

	static String msgStrt = "********** ";
	static String msgFnsh = " **********";

	public static int counter_INACTIVE = 0;
	public static int cntrNoRwawData = 0;
	public static int prevCollectedRawData = 0;
	public static int currCollectedRawData = 0;

	public static boolean isEnabledRawDataTimer = true;

	public static Constants.SensorCommand lastReceivedCommand = Constants.SensorCommand.STOP_RAW_DATA;

	static List<byte[]> listByteRawAll = new ArrayList<byte[]>();
	static List<byte[]> listByteRawAllEx = new ArrayList<byte[]>();
	static List<Byte> listByteRaw = new ArrayList<Byte>();
	static List<Byte> listByteRawEx = new ArrayList<Byte>();
	static List<PcktRawData> listPcktRaw = new ArrayList<PcktRawData>();
	static List<PcktRawData> listPcktRawEx = new ArrayList<PcktRawData>();
	static int pcktCount = 0;
	static byte header__ = -1;
	static byte command_ = -1;
	static int lenTotal = 0;
	static byte lenPckt_ = 0;
	static byte[] receivedPckt = new byte[16];
	static List<String> listDataLog = new ArrayList<String>();
	static List<String> listDeviceInfoLog = new ArrayList<String>();

	public static int cntrOrntMagn = 0;
	static boolean foundMagnAcclMax = false;
	static boolean foundMagnAcclMin = false;

	static float[] dataAccl = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
	static float[] dataAcclMax = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
	static float[] dataAcclMin = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

	static int indxAcclMax;
	static int indxAcclMin;

	public static float[][] arrPcktFlt = null;
	static int cntr = 0;
	public static int cntrSwingArc = 0;

	static float nlRGyrX = 0;
	static float nlRGyrY = 0;
	static float nlRGyrZ = 0;

	static float nlRAccX = 0;
	static float nlRAccY = 0;
	static float nlRAccZ = 0;

	static float magnAcclMax = 0;
	static float magnAcclMin = 0;

	public static boolean isDeviceInfoMode = false;
	static private final int REQUEST_STORAGE_PERMISSION = 100;

	static String pedoStrLog = "";

	static boolean isActive_BetaTest = true;
	static String[] clubSelection = {"", "", "", "", "", ""};

	public static boolean isTestingTuner = false;
	static String apiLog = "";
	private static final String API_RELEASE = "1.0.13.2";
	public static PHI_DbHelper PHI_dbHelper = null;

	private static final int PERMISSIONS_REQUEST_CODE = 100;

	private static final String[] REQUIRED_PERMISSION_LIST_0 = new String[] {
			Manifest.permission.VIBRATE,
			Manifest.permission.INTERNET,
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_NETWORK_STATE,

	};

	private static final String[] REQUIRED_PERMISSION_Storagde = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
	};


	/**
	 * Same set as LIST_0 plus BLUETOOTH_SCAN and BLUETOOTH_CONNECT, which are runtime permissions
	 * only from API 31.
	 */
	private static final String[] REQUIRED_PERMISSION_LIST_1 = new String[] {
			Manifest.permission.VIBRATE,
			Manifest.permission.INTERNET,
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_SCAN,
			Manifest.permission.BLUETOOTH_CONNECT,
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_NETWORK_STATE,
	};

	/**
	 * Unlike the other lists, this one requests no location permission.
	 */
	private static final String[] REQUIRED_PERMISSION_LIST_3 = new String[] {
			Manifest.permission.INTERNET,
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
	};

	private static final String[] REQUIRED_PERMISSION_LIST1 = new String[] {
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
	};

	public static boolean isTutorMode = false;
	public static boolean testIsActive = false;

	// WatchMode
	public static boolean isWatchMode = false;
	public static int watchGameMode = 0;
	/**
	 * The connection is static, so the service reference it stores outlives any single PluginMain
	 * instance and is shared by all of them.
	 */
	private static final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The cast requires the binder to be BluetoothLeService.LocalBinder; any other binder
			// throws ClassCastException here.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}

			mBluetoothLeService.startScanBluetoothDevice(false);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Android calls this only when the service connection is lost unexpectedly, not on
			// unbind, so the reference must also be cleared wherever the service is unbound.
			mBluetoothLeService = null;
		}
	};
	private LeDeviceListAdapter mLeDeviceListAdapter = new LeDeviceListAdapter();
	private ArrayList<Long> mLeScanTime = new ArrayList<>();
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this fragment, so
	 * PluginMain must be constructed on a thread with a Looper, or construction throws.
	 */
	private Handler mHandler = new Handler();
	private static final long SCAN_PERIOD = 5000;
	private static final long SCAN_FREQ = 5;
	private Toast mToast;
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private ScanCallback scanCallback =
			new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					super.onScanResult(callbackType, result);
					// Single results keep their RSSI, while batch results below are added without
					// one, so list entries can differ in whether RSSI is known.
					BluetoothDevice btDevice = result.getDevice();
					int rssi = result.getRssi();
					addBluetoothDevice(btDevice, rssi);
				}

				@Override
				public void onBatchScanResults(List<ScanResult> results) {
					super.onBatchScanResults(results);

					for (ScanResult result : results) {
						BluetoothDevice btDevice = result.getDevice();
						addBluetoothDevice(btDevice);
					}
				}

				@Override
				public void onScanFailed(int errorCode) {
					super.onScanFailed(errorCode);
				}

				private void addBluetoothDevice(BluetoothDevice btDevice) {
					mLeDeviceListAdapter.addDevice(btDevice);
					// The adapter is notified after every single add, so a large batch triggers
					// one refresh per device.
					mLeDeviceListAdapter.notifyDataSetChanged();
				}

				private void addBluetoothDevice(BluetoothDevice btDevice, int rssi) {
					mLeDeviceListAdapter.addDevice(btDevice, rssi);
					mLeDeviceListAdapter.notifyDataSetChanged();
				}
			};

	AlertDialog.Builder locationBuilder;
	AlertDialog alertDialog;

	public static Context testActivityProxy = null;

	public static Context calibrationActivityProxy = null;


	String app_Production_AngryBirdie = "com.AlraLio.com.AngryBirdie";
	String app_Dev = "com.tellevo.android.golf.dev";
	String app_Qa = "com.tellevo.android.golf.qa";

	String app_Production = "com.tellevo.android.golf";
	String app_Lanvazo_Dev = "com.tellevo.android.golf.devphigolf";
	String app_Lanvazo_QA = "com.tellevo.android.golf.qaphigolf";

	boolean needM2MeSensor = false;
	String wgtAppId = null;
	ArrayList<String> wgtIDs = new ArrayList<String>();
	ArrayList<String> angryBirdieIDs = new ArrayList<String>();


	public static void startPlugin_BETA()
	{
		// Instance is tested again after initateInstance; if it is still null, only an error is
		// logged and no BLE control is created.
		if(Instance == null)
			initateInstance();

		if(Instance != null)
		{
			// The control and the slot 0 UUIDs are set up once; later calls leave both unchanged
			// and only log.
			if(Instance.mBLeControl == null)
			{
				SharedData.setDebugPlugin(true);
				SharedData.setDebugAgent(true);

				// The control is bound to UnityPlayer.currentActivity, so this must run while
				// Unity has a current activity.
				Instance.mBLeControl = BLeControl.initInstance(UnityPlayer.currentActivity);
				Instance.mBLeControl.startAgent(Instance.mBLeControl);

				// Only slot 0 of SharedData.bLeDeviceInfo is configured here, and connectDeviceEx
				// and disconnectDeviceEx address the device through that slot's indx.
				SharedData.bLeDeviceInfo[0].UUID__AdvService = "0783B03E-8535-B5A0-7140-000037313039";
				SharedData.bLeDeviceInfo[0].UUID__GenService = "0783B03E-8535-B5A0-7140-A304D2495CB7";

				SharedData.bLeDeviceInfo[0].ChrUUID_ServerTX = "0783B03E-8535-B5A0-7140-A304D2495CB8";
				SharedData.bLeDeviceInfo[0].ChrUUID_ServerRX = "0783B03E-8535-B5A0-7140-A304D2495CBA";
				SharedData.bLeDeviceInfo[0].ChrUUID_FlowCtrl = "0783B03E-8535-B5A0-7140-A304D2495CB9";
			}
			else
			{
				Log.e(TAG, String.format("%s", "BETA API: mBLeControl -> NULL ERROR !!!!"));
			}

		}
		else
		{
			Log.e(TAG, String.format("%s", "BETA API: Plugin -> NULL ERROR !!!!"));
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void connectDeviceEx()
	{
		// Uses the static Instance rather than this, and silently does nothing until
		// startPlugin_BETA has created the control.
		if(Instance != null)
		{
			if(Instance.mBLeControl != null)
			{
				Instance.mBLeControl.connectBLeDevice(SharedData.bLeDeviceInfo[0].indx);
			}
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void disconnectDeviceEx()
	{
		if(Instance != null)
		{
			if(Instance.mBLeControl != null)
			{
				Instance.mBLeControl.disconnectBLeDevice(SharedData.bLeDeviceInfo[0].indx);
			}
		}
	}

	// CountDownTimer for Raw Data
	public static CountDownTimer rawDataWaitTimer = new CountDownTimer(500, 500) {
		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
		public void onFinish() {
		}
	};

	private static final int STORAGE_PERMISSION_CODE = 100;

	private List<String> missingPermissions = new ArrayList<String>();
	private List<String> deniedPermissions = new ArrayList<String>();
	private void accessStorage() {
		try {
			// FileWriter replaces any existing example.txt in the public Documents folder rather
			// than appending to it.
			String externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
			File file = new File(externalStoragePublicDirectory, "example.txt");
			FileWriter writer = new FileWriter(file);
			writer.write("Hello, World!");
			writer.close();
			// mActivity must be set before this runs, since it is the context for the toast.
			Toast.makeText(mActivity, "File written to " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}
}
