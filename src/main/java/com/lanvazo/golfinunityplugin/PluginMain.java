/*
 * Connects a game, or a plain host activity, to a BLE golf-swing sensor, a watch, a keypad and an
 * extra motion sensor, and reports everything back as tagged text messages. startPlugin creates
 * the single Instance, MessageParser and MessageHandler, starts the agents and BluetoothLeService,
 * and registers one broadcast receiver that turns service, watch and keypad broadcasts into
 * messages sent through SendMsgToApp. Sensor bytes flow from bleDataAvailable into
 * parseReceivedData, which resynchronises on the 0xF7 header byte, cuts whole frames into
 * PcktRawData and hands their bodies to messageHandler. Session state lives mostly in static
 * fields shared with MessageHandler and the agents, so startPlay or getOrientation must set the
 * club, hand and DEVICE_MODE before swing data arrives.
 */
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import com.plugin.Main;
import com.plugin.SharedBLe;
import java.io.BufferedWriter;
import com.lanvazo.golfinunityplugin.ble.KeypadDevice;
import android.content.pm.PackageManager;
import androidx.core.content.ContextCompat;
import com.lanvazo.golfinunityplugin.ble.KeypadBLeService;
import java.net.URL;
import android.bluetooth.BluetoothManager;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import com.lanvazo.golfinunityplugin.shared.Constants.BLEDataType;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_CALIBRAT;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_CHARGING;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_GYROMAGN;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_IMAGE_ID;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_IMAGE_ID_LANVAZO2;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_INACTIVE;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_MAC_ADDR;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_POWEROFF;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_RAW_DATA;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_WRITEIMG;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT_WRITEIMG_LANVAZO2;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT__BATTERY;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT__BTN_CLK;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT__WAKE_UP;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT___FW_VER;
import static com.lanvazo.golfinunityplugin.shared.Constants.PCKT____SLEEP;
import android.content.IntentFilter;
import com.plugin.EventID;
import com.plugin.EventType;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import com.lanvazo.golfinunityplugin.shared.MyMath;
import java.util.UUID;
import android.text.format.DateFormat;
import androidx.annotation.Nullable;
import com.lanvazo.golfinunityplugin.shared.LogService;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import android.content.pm.PackageInfo;

/**
 * A retained Fragment that startPlugin(String, String) adds to the game activity so it can receive
 * activity and permission results. The game calls the public instance methods through the static
 * Instance. The static fields hold the session state that MessageHandler, FirmwareUpdater, the
 * agents and the receiver read and write, so two PluginMain objects still share one session.
 */
public class PluginMain extends Fragment {
	public static final String TAG = Constants.APP_TYPE +"_Plugin";

	/**
	 * UnitySendMessage target object used by SendMsgToApp; startPlugin() passes "SwingManager"
	 * here and "onReceivedBluetoothMessage" for the method in unityMessageObject below.
	 */
	public static String unityGameObject;

	public static String unityMessageObject;

	/**
	 * Prefix of the <BTST> status messages, e.g. BLE__DEVICE + "_SCANNING"; initateInstance and
	 * connectDevice reset it from Constants.CONTENT_TYPE, giving "TRUMINI" only for TruMini
	 * content. The SITA-X branch of connectDevice leaves it as it was.
	 */
	public static String BLE__DEVICE = "LANVAZO";
	public static String AUTH_DEVICE = "Lanvazo";
	/**
	 * actionBLEDeviceFwChecking passes INTER_LIB__ to SwingAnalyzer.setParamLCL when BLE__DEVICE
	 * is "TRUMINI"; it is "TRUMINI" for that content and empty for the others.
	 */
	public static String INTER_LIB__ = "";
	public static String EXTER_LIB__ = "";

	/**
	 * CONNECTED_DEVICE becomes WATCH_DEVICE when actionWatchConnected runs or startPlay sees
	 * testIsActive; from then on startPlay, getOrientation, stopPlay and bleDataAvailable take the
	 * watch path.
	 */
	public static String WATCH_DEVICE = "SMART_WATCH";
	public static String CONNECTED_DEVICE = "LANVAZO";

	/**
	 * startPlay, getOrientation, connectDevice and startAgent set this to SNSR_PLAY.
	 */
	public static Constants.StateSensor stateSensor = Constants.StateSensor.SNSR_IDLE;

	public static Context initfwActivityProxy;
	public static int devMode;
	public static boolean isImageFileExisted;


	/**
	 * Set by commonBindService and cleared by commonUnbindService, and only after a live service
	 * object was stopped and unbound.
	 */
	public static boolean isBLeServiceBound = false;

	/**
	 * Created only by startPlugin_BETA; connectDeviceEx, disconnectDeviceEx, stopStep and
	 * startPlay check it for null before use.
	 */
	public BLeControl mBLeControl = null;

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Guards connectDevice against starting a second scan. scanLeDevice sets it; the receiver
	 * clears it on NOT_FOUND, CONNECTED and DISCONNECTED, and so does commonUnbindService.
	 */
	public static boolean mScanning;
	private BluetoothLeScanner mBluetoothLeScanner;

	/**
	 * Application context used for system services, broadcasts and service binding; both
	 * startPlugin variants set it, so the methods that use it need one of them to have run first.
	 */
	public static Context mUnityContext;

	/**
	 * hasPermissions requests this set below API 31 when one of the permissions it was asked about
	 * is not granted.
	 */
	private static final String[] PERMISSIONS_LEGACY = {
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private static final String[] PERMISSIONS = {
	};

	/**
	 * Logs heap and process memory, then sends "<MEM_INFO>|used|max|</MEM_INFO>" in whole MB. Used
	 * is totalMemory minus freeMemory, e.g. 64 MiB total with 16 MiB free gives 48; max is
	 * maxMemory in MB, or -1 when maxMemory reports -1.
	 */
	public void getMemoryUsage() {
		Runtime runtime = Runtime.getRuntime();
		long availableMemory = runtime.totalMemory() - runtime.freeMemory();
		long maxMemory = runtime.maxMemory();

		Log.d(TAG, "Java Heap Memory Usage:");
		Log.d(TAG, "Used: " + availableMemory / 1024 / 1024 + " MB");
		Log.d(TAG, "Max: " + (maxMemory == -1L ? "No limit" : maxMemory / 1024 / 1024 + " MB"));

		int nMemUsed = (int)(availableMemory / 1024 / 1024);
		int nMemMAX = (int)(maxMemory == -1L ? -1 : maxMemory / 1024 / 1024);
		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);
		// getTotalPss and the two private sizes are reported in kB, so one division by 1024 gives
		// MB.
		Log.d(TAG, "Total Pss: " + memoryInfo.getTotalPss() / 1024 + " MB");
		Log.d(TAG, "Total Private Clean: " + memoryInfo.getTotalPrivateClean() / 1024 + " MB");
		Log.d(TAG, "Total Private Dirty: " + memoryInfo.getTotalPrivateDirty() / 1024 + " MB");

		SendMsgToApp("<MEM_INFO>|" + Integer.toString(nMemUsed) + "|" + Integer.toString(nMemMAX) + "|</MEM_INFO>");
	}

	/**
	 * Values of watchGameMode as setGameMode logs them: 0 off, 1 on, 2 orientation.
	 */
	public static final int PLAY_GameOFF = 0;
	public static final int PLAY__GameON = 1;
	public static final int PLAY__Orient = 2;

	/**
	 * The same tags appear written out in the messages bleKeypadAvailable sends.
	 */
	public static final String HEADER_KEYPAD = "<REPLY_KEYPAD>";
	public static final String FOOTER_KEYPAD = "</REPLY_KEYPAD>";

	public static int minBattFwUpdate = 50;

	// Declarations
	public static PluginMain Instance = null;
	/**
	 * Both are replaced on every initateInstance call; parseReceivedData dispatches through them,
	 * so sensor bytes must not arrive before startPlugin.
	 */
	public static MessageParser messageParser = null;
	public static MessageHandler messageHandler = null;
	public static FirmwareUpdater mFirmwareUpdater = null;

	public static GolfinAgent mGolfinAgent = null;
	public static M2MeSensorAgent mM2MeSensorAgent = null;

	/**
	 * startPlay variants create it lazily and startAgent replaces it; most analyzer calls in this
	 * class are static, while the test replay in startPlay calls rawDataLoadWatch through this
	 * object.
	 */
	public static SwingAnalyzer swingAnalyzerObj = null;

	public static Activity mActivity = null;

	public static PHI_Tuner_Club mPHI_Tuner_Club = null;
	public static PHI_Tuner_Ball mPHI_Tuner_Ball = null;

	/**
	 * setParamCoef sets it to PARAM_DOWNLOAD_IDLE at the start of each check, so its download is
	 * tried at most once per call; after a failed download it holds PARAM_DOWNLOAD_LOCAL.
	 */
	public static Constants.StateParam stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_IDLE;

	/**
	 * commonUnbindService sets these three back to 0.
	 */
	public static int startFwUpdate = 0;
	public static int stateBattCmdConn;
	public static int valueBattCmdConn;

	/**
	 * Set by startPlugin(String, String, String); connectDevice skips the location check only for
	 * the exact value "CheckLocation_false", and every other value, the empty default included,
	 * keeps the check.
	 */
	public static String extraParamPlugin = "";

	/**
	 * startPlugin(Activity) clears it, after which SendMsgToApp only logs; the Unity startPlugin
	 * sets it again.
	 */
	public static boolean is_running_on_unity = true;
	public static boolean debug_mode = false;


	public static String MINIMUM_FIRMWARE = "";
	public static String DEVICE_FIRMWARE = "";
	public static String DEVICE_NEW_FIRMWARE = "";
	/**
	 * Holds "ORIENTATION_MODE", "MOTION_MODE", "BUTTON_MODE" or "Undefined".
	 * actionWatchDataAvailable sends orientation only in ORIENTATION_MODE, and startPlay picks
	 * GET_ROTATION over GET_RAW_DATA only in BUTTON_MODE.
	 */
	public static String DEVICE_MODE = "Undefined";

	/**
	 * While it is "NO_MOTION", parseReceivedData dispatches every queued frame as
	 * INDICATION_NO_MOTION_ instead of its own type.
	 */
	public static String SENSOR_STATE = "IN_MOTION";
	private static final int REQUEST_CONNECT_DEVICE = 2;
	private static final int REQUEST_TURNON_DEVICE = 1;
	private static CustomBluetoothDevice mDevice = null;
	private static String mDeviceAddress = null;

	private static BluetoothLeService mBluetoothLeService = null;


	/**
	 * When true, startPlay and startPlayEx send "LANVAZO2" as handedness after the real one.
	 */
	public static boolean IS_LANVAZO2 = false;

	/**
	 * One receiver handles every service, watch and keypad action; both create methods unregister
	 * the previous receiver before making a new one.
	 */
	public static BroadcastReceiver foundBleReceiver = null;

	/**
	 * connectionCompleted sets it; disconnectDevice and turnoffDevice clear it.
	 */
	public static boolean isConnected_3Layer = false;

	public static String remote_device = "";

	/**
	 * Header type found by parseMessageHeader in the header-based parser; -1 after a reset or for
	 * an unknown header.
	 */
	public static int msg_type = -1;


	/**
	 * While isCheckingDeviceState is set, SendMsgToApp holds battery and charging replies in
	 * messageDeviceState instead of sending them, and deviceCheckTimer reads the held reply after
	 * 3 s.
	 */
	public static boolean isDevice___Charging = false;
	public static boolean isCheckingDeviceState = false;
	public static String messageDeviceState = "";

	public static boolean isTimerFinished = false;


	public static int SIZE__FRAME = 1000;
	public static int SIZE_PACKET = 12;
	public static List<byte[]> backup_buff = new ArrayList<byte[]>();
	public static List<byte[]> backup_last = new ArrayList<byte[]>();

	/**
	 * True only for the club ids "PEDO" and "PEDOTEST".
	 */
	static boolean IS_PEDOMETER = false;

	/**
	 * Buffers of the header-based parser: stream_data_buf collects one message with its three
	 * header bytes, transaction_buf gets the body. An index past their MAX_BUFF_SIZE + 100 bytes
	 * lands in the ArrayIndexOutOfBoundsException handler, which resets both.
	 */
	private static byte[] stream_data_buf = new byte[Constants.MAX_BUFF_SIZE + 100];
	private static byte[] transaction_buf = new byte[Constants.MAX_BUFF_SIZE + 100];

	/**
	 * bleKeypadAvailable copies bytes 3 to 14 of a 16-byte keypad data frame here.
	 */
	public static byte[] raw_data_buf_12 = new byte[Constants.RAW_PACKET_LENGTH];
	public static byte[] finish_data_buf = new byte[960];

	/**
	 * stream_buf_cntr counts bytes stored for the current message; buf_read_lenght is its body
	 * length taken from the third header byte.
	 */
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

	/**
	 * Incremented once for each impact report sent to the test app.
	 */
	public static int swing_seq = 0;
	/**
	 * startPlay and startPlayEx call setSensorIdle when this is anything but SENSOR_IDLE.
	 */
	public static Constants.LEDModeType state_SnsrLED__ = Constants.LEDModeType.SENSOR_IDLE;
	public static Constants.AnalyzerType state_Analyser_ = Constants.AnalyzerType.STATE_LOAD_DATA_;

	static String msgStrt = "********** ";
	static String msgFnsh = " **********";

	/**
	 * Counts no-motion indications during play in parseReceivedData.
	 */
	public static int counter_INACTIVE = 0;
	public static int cntrNoRwawData = 0;
	public static int prevCollectedRawData = 0;
	public static int currCollectedRawData = 0;

	public static boolean isEnabledRawDataTimer = true;

	/**
	 * startPlay sets GET_RAW_DATA or GET_ROTATION, getOrientation sets GET_ORIENTATION.
	 */
	public static Constants.SensorCommand lastReceivedCommand = Constants.SensorCommand.STOP_RAW_DATA;

	/**
	 * Two separate pipelines: listByteRaw feeds listPcktRaw for parseReceivedData, the Ex lists do
	 * the same for parseReceivedDataEx. Bytes wait in the byte queue until a whole frame is there,
	 * then move as one PcktRawData into the packet list for dispatch.
	 */
	static List<byte[]> listByteRawAll = new ArrayList<byte[]>();
	static List<byte[]> listByteRawAllEx = new ArrayList<byte[]>();
	static List<Byte> listByteRaw = new ArrayList<Byte>();
	static List<Byte> listByteRawEx = new ArrayList<Byte>();
	static List<PcktRawData> listPcktRaw = new ArrayList<PcktRawData>();
	static List<PcktRawData> listPcktRawEx = new ArrayList<PcktRawData>();
	/**
	 * Sequence number shared by both pipelines and stored in each PcktRawData; startPlay,
	 * startPlayEx, stopPlay and connectDevice reset it.
	 */
	static int pcktCount = 0;
	/**
	 * Header of the frame at the queue front, shared by both parsers: sync byte, command and body
	 * length. lenTotal is lenPckt_ plus 3, e.g. 0x0C gives a 15-byte frame.
	 */
	static byte header__ = -1;
	static byte command_ = -1;
	static int lenTotal = 0;
	static byte lenPckt_ = 0;
	static byte[] receivedPckt = new byte[16];
	/**
	 * startPlay clears it; stopStep checks whether it holds more than one line.
	 */
	static List<String> listDataLog = new ArrayList<String>();
	static List<String> listDeviceInfoLog = new ArrayList<String>();

	/**
	 * Counts orientation samples held back by send2app_ORIENT_MAGN, from 0 to 3.
	 */
	public static int cntrOrntMagn = 0;
	static boolean foundMagnAcclMax = false;
	static boolean foundMagnAcclMin = false;

	/**
	 * Five-sample windows of acceleration magnitude for the keypad data frame, oldest at index 0
	 * and newest at 4; the Max and Min copies keep the window of the last peak and the last
	 * valley.
	 */
	static float[] dataAccl = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
	static float[] dataAcclMax = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
	static float[] dataAcclMin = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f};

	/**
	 * indxAcclMax is 1 after a peak and -1 after a peak and valley pair is handled; indxAcclMin
	 * counts samples since the peak.
	 */
	static int indxAcclMax;
	static int indxAcclMin;

	/**
	 * Rows of six floats replayed in startPlay test mode; columns 0 to 2 and 3 to 5 go to
	 * rawDataLoadWatch in that order. startPlay reads its length on the watch path, so it must be
	 * non-null then.
	 */
	public static float[][] arrPcktFlt = null;
	static int cntr = 0;
	/**
	 * Lets send2app_SWING_ARC send on every second call during a swing.
	 */
	public static int cntrSwingArc = 0;

	static float nlRGyrX = 0;
	static float nlRGyrY = 0;
	static float nlRGyrZ = 0;

	static float nlRAccX = 0;
	static float nlRAccY = 0;
	static float nlRAccZ = 0;

	static float magnAcclMax = 0;
	static float magnAcclMin = 0;

	/**
	 * While set, parseReceivedData drops every whole frame except battery replies.
	 */
	public static boolean isDeviceInfoMode = false;
	static private final int REQUEST_STORAGE_PERMISSION = 100;

	static String pedoStrLog = "";

	/**
	 * bleDataAvailable uses the queue-based parseReceivedData(byte[]) while this is true, its
	 * default, and the header-based parser otherwise.
	 */
	static boolean isActive_BetaTest = true;
	/**
	 * The six most recently chosen clubs, oldest first; add_ClubSelection shifts it and
	 * procClubSelection compares it with a fixed sequence.
	 */
	static String[] clubSelection = {"", "", "", "", "", ""};

	/**
	 * Set when procClubSelection sees its club sequence.
	 */
	public static boolean isTestingTuner = false;
	/**
	 * startPlay resets it to "API LOG:", appendAPILog grows it, getAPILog returns it.
	 */
	static String apiLog = "";
	private static final String API_RELEASE = "1.0.13.2";
	public static PHI_DbHelper PHI_dbHelper = null;

	private static final int PERMISSIONS_REQUEST_CODE = 100;

	/**
	 * Requested by connectDevice below API 31 on devices not in TV mode, and checked one by one by
	 * checkAppPermissions and askPermission.
	 */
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

	/**
	 * Storage pair kept for storage-only requests.
	 */
	private static final String[] REQUIRED_PERMISSION_Storagde = new String[] {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE
	};


	/**
	 * connectDevice requests this list on API 31 and above; it adds BLUETOOTH_SCAN and
	 * BLUETOOTH_CONNECT, which checkAppPermissions checks there.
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
	 * List for TV-mode devices below API 31; it has no location or vibrate permission.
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

	/**
	 * startPlay passes it to SwingAnalyzer.setPracticeMode, and when true also starts the agent's
	 * play mode before the club is set; setPracticeMode(boolean) changes it.
	 */
	public static boolean isTutorMode = false;
	/**
	 * Set before startPlay, it forces the watch path and a replay of arrPcktFlt; the replay clears
	 * it when it ends.
	 */
	public static boolean testIsActive = false;

	// WatchMode
	public static boolean isWatchMode = false;
	/**
	 * Set by setGameMode; see the PLAY_* values.
	 */
	public static int watchGameMode = 0;
	/**
	 * Binding callback used by commonBindService. On connect it keeps the BluetoothLeService, logs
	 * a failed initialize and starts the service's device scan; this scan is what connectDevice
	 * triggers in the end.
	 */
	private static final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
			}

			mBluetoothLeService.startScanBluetoothDevice(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	/**
	 * Filled by scanCallback and emptied by connectDevice before each scan.
	 */
	private LeDeviceListAdapter mLeDeviceListAdapter = new LeDeviceListAdapter();
	/**
	 * Start times in ms of up to five recent scans, oldest first; connectDevice uses them to limit
	 * how often a scan starts.
	 */
	private ArrayList<Long> mLeScanTime = new ArrayList<>();
	private Handler mHandler = new Handler();
	/**
	 * connectDevice declares a local SCAN_PERIOD of 30 s that hides this field inside that method.
	 */
	private static final long SCAN_PERIOD = 5000;
	private static final long SCAN_FREQ = 5;
	private Toast mToast;
	/**
	 * Collects devices found by a BluetoothLeScanner scan into mLeDeviceListAdapter; the RSSI is
	 * passed on but addDevice(device, rssi) only stores the device. A scan failure only calls
	 * super.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private ScanCallback scanCallback =
			new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					super.onScanResult(callbackType, result);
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
					mLeDeviceListAdapter.notifyDataSetChanged();
				}

				private void addBluetoothDevice(BluetoothDevice btDevice, int rssi) {
					mLeDeviceListAdapter.addDevice(btDevice, rssi);
					mLeDeviceListAdapter.notifyDataSetChanged();
				}
			};

	/**
	 * Built once and reused by showDialogForLocationServiceSetting.
	 */
	AlertDialog.Builder locationBuilder;
	AlertDialog alertDialog;

	/**
	 * When non-null, many events are mirrored to a test app through "com.lanvazo.TESTAPP_..."
	 * broadcasts; null turns all of them off.
	 */
	public static Context testActivityProxy = null;

	public static Context calibrationActivityProxy = null;


	/**
	 * Package ids looked up by isWGTinstalled and isAngryBirdieInstalled.
	 */
	String app_Production_AngryBirdie = "com.AlraLio.com.AngryBirdie";
	String app_Dev = "com.tellevo.android.golf.dev";
	String app_Qa = "com.tellevo.android.golf.qa";

	String app_Production = "com.tellevo.android.golf";
	String app_Lanvazo_Dev = "com.tellevo.android.golf.devphigolf";
	String app_Lanvazo_QA = "com.tellevo.android.golf.qaphigolf";

	/**
	 * Filled with the installed package ids at startPlugin(Activity); sendUserData and
	 * sendUserData_AngryBirdie launch them and then clear the lists.
	 */
	boolean needM2MeSensor = false;
	String wgtAppId = null;
	ArrayList<String> wgtIDs = new ArrayList<String>();
	ArrayList<String> angryBirdieIDs = new ArrayList<String>();


	/**
	 * Creates the instance if needed, then on the first call enables SharedData debug output,
	 * creates BLeControl for the game activity, starts its agent and writes service and
	 * characteristic UUIDs into slot 0 of SharedData.bLeDeviceInfo. A later call finds mBLeControl
	 * already set and only logs. UnityPlayer.currentActivity must exist.
	 */
	public static void startPlugin_BETA()
	{
		if(Instance == null)
			initateInstance();

		if(Instance != null)
		{
			if(Instance.mBLeControl == null)
			{
				SharedData.setDebugPlugin(true);
				SharedData.setDebugAgent(true);

				Instance.mBLeControl = BLeControl.initInstance(UnityPlayer.currentActivity);
				Instance.mBLeControl.startAgent(Instance.mBLeControl);

				// Slot 0 is the one connectDeviceEx and disconnectDeviceEx use through its indx.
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

	/**
	 * Connects the device of SharedData.bLeDeviceInfo slot 0 through BLeControl and does nothing
	 * before startPlugin_BETA has created it. It acts on the static Instance, not on this.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void connectDeviceEx()
	{
		if(Instance != null)
		{
			if(Instance.mBLeControl != null)
			{
				Instance.mBLeControl.connectBLeDevice(SharedData.bLeDeviceInfo[0].indx);
			}
		}
	}

	/**
	 * Counterpart of connectDeviceEx for slot 0; also a no-op without BLeControl.
	 */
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

	/**
	 * checkAppPermissions clears both lists and returns true only when both end up empty.
	 */
	private List<String> missingPermissions = new ArrayList<String>();
	private List<String> deniedPermissions = new ArrayList<String>();
	/**
	 * Writes a fixed text file to the public Documents directory and toasts its path; an
	 * IOException is only logged. onRequestPermissionsResult is its only caller.
	 */
	private void accessStorage() {
		try {
			String externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
			File file = new File(externalStoragePublicDirectory, "example.txt");
			FileWriter writer = new FileWriter(file);
			writer.write("Hello, World!");
			writer.close();
			Toast.makeText(mActivity, "File written to " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}


    /**
     * Starts a sensor connection. With _UPGRADE_ it hands off to Main, in watch mode to
     * connectWatch. Otherwise it sets device-name filters from Constants.CONTENT_TYPE, resets play
     * state and the main packet pipeline, checks Bluetooth, location and permissions, where each
     * failure sends one message and returns, rate-limits scans, and binds the BLE service, whose
     * connection callback starts the scan.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void connectDevice() {
        try {
            // Only the two hand-offs are in this try; an exception in either is logged and no scan
            // starts.
            if (Main._UPGRADE_) {
                Main.mInstance.cmdConnectBLe();
                return;
            }

            if (isWatchMode)
            {
                PluginMain.Instance.connectWatch();
                return;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed connectDevice(...): " + ex);
            return;
        }

        // Each branch writes target and sensor names for all five device families, with an empty
        // string for the families a content type does not use: TruMini content keeps only TruMini,
        // SITA-X only SITA-X, and the default keeps all but TruMini. The SITA-X branch sets
        // AUTH_DEVICE only and keeps BLE__DEVICE and INTER_LIB__ from before.
        if (Constants.CONTENT_TYPE.equals("Lanvazo")) {
            BLE__DEVICE = "LANVAZO";
            AUTH_DEVICE = "LanvazoSensor";
            BluetoothLeService.TARGET_DEVICE_LANVAZO  = "LANVAZO";
            BluetoothLeService.SENSOR_DEVICE_LANVAZO  = "LANVAZO";
            BluetoothLeService.TARGET_DEVICE_LANVAZO2 = "LANVAZO2";
            BluetoothLeService.SENSOR_DEVICE_LANVAZO2 = "LANVAZO2";
            BluetoothLeService.TARGET_DEVICE_GOLFIN      = "GOLFIN";
            BluetoothLeService.SENSOR_DEVICE_GOLFIN      = "GOLFIN";
            BluetoothLeService.TARGET_DEVICE_TRUMINI     = "TruMini";
            BluetoothLeService.SENSOR_DEVICE_TRUMINI     = "TruMini";
            BluetoothLeService.TARGET_DEVICE_SITAX     = "SITA-X";
            BluetoothLeService.SENSOR_DEVICE_SITAX     = "SITA-X";
            INTER_LIB__ = "";
        } else if (Constants.CONTENT_TYPE.equals("TruMini")) {
            BLE__DEVICE = "TRUMINI";
            AUTH_DEVICE = "TruMiniSensor";
            BluetoothLeService.TARGET_DEVICE_LANVAZO = "";
            BluetoothLeService.SENSOR_DEVICE_LANVAZO = "";
            BluetoothLeService.TARGET_DEVICE_LANVAZO2 = "";
            BluetoothLeService.SENSOR_DEVICE_LANVAZO2 = "";
            BluetoothLeService.TARGET_DEVICE_GOLFIN      = "";
            BluetoothLeService.SENSOR_DEVICE_GOLFIN      = "";
            BluetoothLeService.TARGET_DEVICE_TRUMINI     = "TruMini";
            BluetoothLeService.SENSOR_DEVICE_TRUMINI     = "TruMini";
            BluetoothLeService.TARGET_DEVICE_SITAX     = "";
            BluetoothLeService.SENSOR_DEVICE_SITAX     = "";
            INTER_LIB__ = "TRUMINI";
        } else if (Constants.CONTENT_TYPE.equals("SITA-X")) {
            AUTH_DEVICE = "SITA-X_Sensor";
            BluetoothLeService.TARGET_DEVICE_LANVAZO = "";
            BluetoothLeService.SENSOR_DEVICE_LANVAZO = "";
            BluetoothLeService.TARGET_DEVICE_LANVAZO2 = "";
            BluetoothLeService.SENSOR_DEVICE_LANVAZO2 = "";
            BluetoothLeService.TARGET_DEVICE_GOLFIN      = "";
            BluetoothLeService.SENSOR_DEVICE_GOLFIN      = "";
            BluetoothLeService.TARGET_DEVICE_TRUMINI     = "";
            BluetoothLeService.SENSOR_DEVICE_TRUMINI     = "";
            BluetoothLeService.TARGET_DEVICE_SITAX     = "SITA-X";
            BluetoothLeService.SENSOR_DEVICE_SITAX     = "SITA-X";
        } else {
            BLE__DEVICE = "LANVAZO";
            AUTH_DEVICE = "LanvazoSensor";
            BluetoothLeService.TARGET_DEVICE_LANVAZO  = "LANVAZO";
            BluetoothLeService.SENSOR_DEVICE_LANVAZO  = "LANVAZO";
            BluetoothLeService.TARGET_DEVICE_LANVAZO2 = "LANVAZO2";
            BluetoothLeService.SENSOR_DEVICE_LANVAZO2 = "LANVAZO2";
            BluetoothLeService.TARGET_DEVICE_GOLFIN      = "GOLFIN";
            BluetoothLeService.SENSOR_DEVICE_GOLFIN      = "GOLFIN";
            BluetoothLeService.TARGET_DEVICE_TRUMINI     = "";
            BluetoothLeService.SENSOR_DEVICE_TRUMINI     = "";
            BluetoothLeService.TARGET_DEVICE_SITAX     = "SITA-X";
            BluetoothLeService.SENSOR_DEVICE_SITAX     = "SITA-X";
            INTER_LIB__ = "";
        }

        // Clears firmware, play, ready and timer flags so a new connection starts from a known
        // state; stateSensor becomes SNSR_PLAY before any device is found.
        FirmwareUpdater.IS_INIT_FW = false;
        MessageHandler.isPlay = false;
        MessageHandler.isReady = false;
        isTimerFinished = false;
        MessageHandler.isFwUpdating = false;
        DEVICE_MODE = "Undefined";
        stateSensor = Constants.StateSensor.SNSR_PLAY;

        // Only the main pipeline's queues are emptied here; the Ex queues keep their content.
        pcktCount = 0;
        listPcktRaw.clear();

        listByteRaw.clear();
        listByteRawAll.clear();

        Log.i(TAG, "====================================================================================================");
        Log.i(TAG, msgStrt + String.format("%-32s", "API: connectDevice") + msgFnsh);
        Log.i(TAG, "@>> Starting device scan....");

        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A missing adapter, a disabled one or any state other than STATE_ON all stop here with
        // BLUETOOTH_DISABLED.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            PluginMain.SendMsgToApp("<REPLY_STATE>|BLUETOOTH_DISABLED|</REPLY_STATE>");
            Log.i(TAG, "Device bluetooth service not enabled");
            return;
        }

        // Each provider check has its own try, so an exception counts that provider as off.
        LocationManager locationManager = (LocationManager)mUnityContext.getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = false, isNetworkEnabled = false;
        try {
            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // "CheckLocation_true" and any unknown value behave alike: GPS or network location must be
        // on, or the game gets LOCATION_DISABLED.
        if (extraParamPlugin.equals("CheckLocation_true")) {
            if (!isGPSEnabled && !isNetworkEnabled) {
                PluginMain.SendMsgToApp("<REPLY_STATE>|LOCATION_DISABLED|</REPLY_STATE>");
                Log.i(TAG, "Device location service not enabled");
                return;
            }
        } else if (extraParamPlugin.equals("CheckLocation_false")){
            Log.i(TAG, "Device location service no need for checking!");
        } else {
            if (!isGPSEnabled && !isNetworkEnabled) {
                PluginMain.SendMsgToApp("<REPLY_STATE>|LOCATION_DISABLED|</REPLY_STATE>");
                Log.i(TAG, "Device location service not enabled");
                return;
            }
        }

        Log.e(TAG, "-----------------------------------------------------------------------");
        Log.e(TAG, "PERMISSION CHECK");

        // write file
        try {
            // Writes a fixed text to data.json in the app's own Documents directory; a null
            // directory or an IOException is logged and the connection goes on.
            File file = null;
            File root = mActivity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            if (root != null) {
                file = new File(root, "data.json");
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
                    bw.write("HELLO TEST!");
                }
                Log.e(TAG, "File saved to " + file.getAbsolutePath());
            } else {
                Log.e(TAG, "Directory not available");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Requests the list that fits the API level and UI mode with code 1. The request returns
        // at once, so the check below sees the grants from before the user answers; on a fresh
        // install the game gets PERMISSION_REQUIRED until the user grants and calls connectDevice
        // again.
        if (Build.VERSION.SDK_INT >= 31) {  // S(31)
            Log.e(TAG, "PERMISSION CHECK - Build.VERSION.SDK_INT >= 31");

            ActivityCompat.requestPermissions(
                    mActivity,
                    REQUIRED_PERMISSION_LIST_1,
                    1);
        }else {
            Log.e(TAG, "PERMISSION CHECK - Build.VERSION.SDK_INT < 31");

            UiModeManager uiModeManager = (UiModeManager) mUnityContext.getSystemService(Context.UI_MODE_SERVICE);

            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                ActivityCompat.requestPermissions(
                        mActivity,
                        REQUIRED_PERMISSION_LIST_3,
                        1);
            } else {
                ActivityCompat.requestPermissions(
                        mActivity,
                        REQUIRED_PERMISSION_LIST_0,
                        1);
            }
        }

        // Instance is checked, not this; a failure sends "<BTST>|" + BLE__DEVICE +
        // "_PERMISSION_REQUIRED|</BTST>".
        if (!Instance.checkAppPermissions()) {
            PluginMain.SendMsgToApp("<BTST>|"+BLE__DEVICE+"_PERMISSION_REQUIRED|</BTST>");
            Log.i(TAG, "ERROR!!! checkAppPermissions() = FALSE");
            return;
        } else {
            Log.i(TAG, "checkAppPermissions() = OKAY");
        }

        // Rate limit: at most MAX_SCAN_CNT (5) scan starts within SCAN_PERIOD (30) seconds,
        // measured from the oldest kept start.
        final long SCAN_PERIOD = 30;
        final long MAX_SCAN_CNT = 5;

        // A running scan makes the call return quietly, with no message to the game.
        if (mScanning) {
            return;

        }

        // Example: starts kept at 0, 5, 10, 15 and 20 s and a call at 25 s give scanPeriod 25,
        // which is within 30, so the call is refused and the log says to wait 30 - 25 + 1 = 6 s. A
        // call at 31 s passes, drops the 0 s start and keeps 5, 10, 15, 20 and 31. With one start
        // or none, scanPeriod stays 0.
        long presentTime = System.currentTimeMillis();
        long scanPeriod = 0;
        if (mLeScanTime.size() > 1) {
            scanPeriod = (presentTime - mLeScanTime.get(0))/1000;
        }
        if (mLeScanTime.size() >= MAX_SCAN_CNT && scanPeriod <= SCAN_PERIOD) {
            Log.i(TAG, "WARNING!!! Exceeded the maximum number of scan in " + SCAN_PERIOD + "sec.\n"
                    + "1. Please make sure that the sensor is turned on.\n"
                    + "2. Please make sure that the location service permission for application is enabled.\n"
                    + "3. Wait for " + (SCAN_PERIOD - scanPeriod + 1) + " sec. Please try scan again.\n");
            return;
        }

        // Drops the oldest starts so that at most five remain after the add below.
        while (mLeScanTime.size() >= MAX_SCAN_CNT) {
            mLeScanTime.remove(0);
        }
        mLeScanTime.add(presentTime);

        Log.i(TAG, "----------------------------------------------------------------");
        for (int i = mLeScanTime.size() - 1; i >= 0; i--) {
            Log.i(TAG, "Scan time: " + mLeScanTime.get(i));
        }
        Log.i(TAG, "Scan period: " + scanPeriod + " (number of scan: " + mLeScanTime.size() + ")");
        Log.i(TAG, "================================================================");

        // scanLeDevice(true) sends SCANNING and rebinds the service; the connection callback then
        // starts the service's scan.
        mLeDeviceListAdapter.clear();
        mLeDeviceListAdapter.notifyDataSetChanged();
        scanLeDevice(true);
    }


    /**
     * Ends a session. With _UPGRADE_ it only asks Main to disconnect, and only if slot 0 reports a
     * connection. Otherwise it releases a pending ready state and cancels a shot in progress
     * toward the game and the test app, disconnects through BluetoothLeService, clears
     * isConnected_3Layer, stops and unbinds the service, and returns a status text.
     */
    @NonNull
    public String disconnectDevice() {
        if (Main._UPGRADE_) {
            if (SharedBLe.bLeDeviceArray[0].isBLeConnected)
                Main.mInstance.cmdDisconnectBLe();

            return "cmdDisconnectBLe(...)";
        }

        if(MessageHandler.isReady) {
            PluginMain.SendMsgToApp("<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>");
            MessageHandler.isReady = false;
        }

        // A cancelled shot reaches the test app as a shot report with all values 0 and key
        // positions -1, followed by a SHOT_CANCEL broadcast.
        if (MessageHandler.isPlay) {
            PluginMain.SendMsgToApp("<REPLY_SHOT_CANCEL>|</REPLY_SHOT_CANCEL>");
            if (testActivityProxy != null) {
                Intent in = new Intent("com.lanvazo.TESTAPP_____SHOT_REPORT");

                float[] swingInfoArray = {
                        0f,
                        0f,
                        0f,
                        0f,
                        0f,
                        0f,
                };

                in.putExtra("linearSpeed", swingInfoArray[0]);
                in.putExtra("angularSpeed", swingInfoArray[1]);
                in.putExtra("faceAngle", swingInfoArray[2]);
                in.putExtra("attackAngle", swingInfoArray[3]);
                in.putExtra("swingPath", swingInfoArray[4]);
                in.putExtra("swingTempo", swingInfoArray[5]);

                float[] mShotDataArray = {
                        0f,
                        0f,
                        0f,
                        0f,
                        0f,
                };

                in.putExtra("ballSpeed", mShotDataArray[0]);
                in.putExtra("backSpin", mShotDataArray[1]);
                in.putExtra("sideSpin", mShotDataArray[2]);
                in.putExtra("verLaunch", mShotDataArray[3]);
                in.putExtra("horLaunch", mShotDataArray[4]);

                int[] swingIndexArray = {
                        (-1),
                        (-1),
                        (-1),
                        (-1),
                };

                in.putExtra("indexSetup", swingIndexArray[0]);
                in.putExtra("indexBack", swingIndexArray[1]);
                in.putExtra("indexImpact", swingIndexArray[2]);
                in.putExtra("indexFinish", swingIndexArray[3]);

                mUnityContext.sendBroadcast(in);
            }
            if (testActivityProxy != null) {
                Intent in = new Intent("com.lanvazo.TESTAPP_____SHOT_CANCEL");
                mUnityContext.sendBroadcast(in);
            }

            MessageHandler.isPlay = false;
        }
        // Both flags are cleared again so the state is idle whichever branch ran.
        MessageHandler.isReady = false;
        MessageHandler.isPlay = false;

        Log.i(TAG, msgStrt + String.format("%-32s", "API: disconnectDevice") + msgFnsh);

        // reset_connection does nothing in watch mode, but the service is still stopped and
        // unbound below.
        reset_connection();

        isConnected_3Layer = false;

        commonUnbindService();

        if (testActivityProxy != null) {
            Intent in = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            in.putExtra("str_status", "DEVICE DISCONNECTED");
            mUnityContext.sendBroadcast(in);
        }

        return "@>> Disconnected from device.";
    }


    public void watchQuit() {
        if (CONNECTED_DEVICE.equals(WATCH_DEVICE)) {
            ;
        }
    }


    /**
     * Ends the current play session: handed to Main with _UPGRADE_; otherwise clears the blink and
     * pedometer flags, the packet counter and isPlay, stops the agent's app mode unless the watch
     * is connected, and idles the sensor. send2app_CANCEL, send2app_IMPACT and startFwUpdate call
     * it too.
     */
    @NonNull
    public String stopPlay() {
        if (Main._UPGRADE_) {
            Main.mInstance.cmdStop();
            return "cmdStop(...)";
        }

        MessageHandler.isBlinkLED = false;
        IS_PEDOMETER = false;

        Log.i(TAG, msgStrt + String.format("%-32s", "API: stopPlay") + msgFnsh);

        pcktCount = 0;
        MessageHandler.isPlay = false;
        // The watch has no sensor app mode to stop; setSensorIdle still runs and does nothing
        // without an agent.
        if (mGolfinAgent != null && !CONNECTED_DEVICE.equals(WATCH_DEVICE)) {
            mGolfinAgent.stopApp();
        }

        setSensorIdle();

        Log.i(TAG, "Game request [Stop play] to stop play ...");

        return "@>> stopPlay command is sent.";
    }


    /**
     * Switches to orientation reporting. For the watch it only sets the mode flags; otherwise,
     * without _UPGRADE_, it ends play, sets ORIENTATION_MODE and GET_ORIENTATION, restarts the
     * raw-data timer and puts the agent in button mode. The watch check comes first, so it wins
     * when _UPGRADE_ is also set.
     */
    @NonNull
    public String getOrientation() {
        if (CONNECTED_DEVICE.equals(WATCH_DEVICE)) {
            getOrientationWatch();
            return "@>> getOrientation command is sent.";
        }

        if (Main._UPGRADE_) {
            Main.mInstance.cmdOrientation();
            return "cmdOrientation(...)";
        }

        stateSensor = Constants.StateSensor.SNSR_PLAY;

        if (MessageHandler.isPlay)
        {
            MessageHandler.isPlay = false;
        }

        DEVICE_MODE = "ORIENTATION_MODE";

        Log.i(TAG, msgStrt + String.format("%-32s", "API: getOrientation") + msgFnsh);

        lastReceivedCommand = Constants.SensorCommand.GET_ORIENTATION;

        Instance.rawDataCheckTimer();

        if (mGolfinAgent != null) {
            mGolfinAgent.startButtonMode();
        }

        Log.i(TAG, "Game request [Orientation] by angles ...");

        return "@>> getOrientation command is sent.";
    }


    /**
     * Sets SNSR_PLAY, ends play and sets ORIENTATION_MODE, after which actionWatchDataAvailable
     * forwards orientation instead of swing results. The receiver calls it 100 ms after a watch
     * connects.
     */
    @NonNull
    public String getOrientationWatch() {
        stateSensor = Constants.StateSensor.SNSR_PLAY;

        if (MessageHandler.isPlay)
        {
            MessageHandler.isPlay = false;
        }

        DEVICE_MODE = "ORIENTATION_MODE";

        Log.i(TAG, msgStrt + String.format("%-32s", "API Watch: getOrientationWatch") + msgFnsh);

        return "@>> getOrientation command is sent.";
    }


    /**
     * Called for each watch sample in ORIENTATION_MODE. Leaves any swing, switches the analyzer to
     * the "ORIENTATION" club once, reads the orientation angles and the magnetometer rotation, and
     * passes them on at a quarter of the sample rate.
     */
    private void send2app_ORIENT_MAGN() {
        try {
            if (MessageHandler.isInSwing) {
                MessageHandler.isInSwing = false;
            }
            // setClubId is called only on the change, so later samples skip it until startPlay
            // picks a real club.
            if (!club_id.equals("ORIENTATION")) {
                club_id = "ORIENTATION";
                SwingAnalyzer.setClubId(club_id);
            }

            float[] orientation4reply = SwingAnalyzer.getOrientationAngle();

            float[] receiver4reply = SwingAnalyzer.getRotationMagn();

            // only every fourth call is forwarded to the app
            if (cntrOrntMagn < 3) {
                cntrOrntMagn++; // increase received count
                return;
            }

            // Reached on the call that finds the counter at 3, e.g. samples 4, 8 and 12; the
            // counter then goes back to 0.
            send2app_ORIENTATION(orientation4reply);
            send2app_MAGNITUDE(receiver4reply);
            cntrOrntMagn = 0;
        } catch (Exception ex) {
            Log.e(TAG, "Failed send2app_CANCEL(...)");
        }
    }


    /**
     * Marks a swing as begun (isInSwing) and sends "<REPLY_READY>|10|0|0|</REPLY_READY>" with
     * fixed index, error and speed, then replies 0x00 to the analyzer. The test app gets a ready
     * broadcast and a fixed orientation of 0, 10 and 0.
     */
    private static void send2app_READY() {
        try {
            if (!MessageHandler.isInSwing) {
                MessageHandler.isInSwing = true;
            }

            short f100idx = 10;
            short f100err = 0;
            short f100spd = 0;

            PluginMain.SendMsgToApp("<REPLY_READY>|" + f100idx + "|" + f100err + "|" + f100spd + "|" + "</REPLY_READY>");

            SwingAnalyzer.replyResult(0x00);

            if (testActivityProxy != null) {
                Intent in = new Intent("com.lanvazo.TESTAPP_READY_FOR_SWING");
                mUnityContext.sendBroadcast(in);

                int phM_insertAngle = (int) 0f;

                Intent in2223 = new Intent("com.lanvazo.TESTAPP_____ORIENTATION");
                in2223.putExtra("inserted_angle", phM_insertAngle);
                in2223.putExtra("shaft_angle", 10);
                in2223.putExtra("shaft_lean_angle", 0);
                mUnityContext.sendBroadcast(in2223);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed send2app_READY(...)");
        }
    }


    /**
     * Sends the ready-release message and replies 0x01 to the analyzer; isInSwing is set true here
     * as well.
     */
    private static void send2app_READY_REL() {
        try {
            if (!MessageHandler.isInSwing) {
                MessageHandler.isInSwing = true;
            }
            // "<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>"
            PluginMain.SendMsgToApp("<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>");

            SwingAnalyzer.replyResult(0x01);
        } catch (Exception ex) {
            Log.e(TAG, "Failed send2app_READY_REL(...)");
        }
    }

    /**
     * Sends the swing arc on every second call during a swing: the first call only raises
     * cntrSwingArc to 1, the next reads the arc. An arc whose magnitude is below 0.001 is not sent
     * and leaves the counter at 1, so the next call tries again. For example 12.345 goes out as
     * "<REPLY_ARC_SIZE>|12.3|</REPLY_ARC_SIZE>".
     */
    private static void send2app_SWING_ARC() {
        try {
            if (!MessageHandler.isInSwing) {
                MessageHandler.isInSwing = true;
            }

            if (cntrSwingArc < 1) {
                cntrSwingArc++;
                return;
            }

            float swingArcVal = SwingAnalyzer.getSwingArc();
            if (Math.abs(swingArcVal) < 0.001) {
                return;
            }

            // "<REPLY_ARC_SIZE>|swingArc|</REPLY_ARC_SIZE>"
            PluginMain.SendMsgToApp("<REPLY_ARC_SIZE>|" + String.format("%.1f", swingArcVal) + "|</REPLY_ARC_SIZE>");
            cntrSwingArc = 0;
        } catch (Exception ex) {
            Log.e(TAG, "Failed send2app_READY_REL(...)");
        }
    }



    /**
     * Starts a swing session for a club. The watch path, forced by testIsActive, sets up the
     * analyzer through initAnalyzerWatch and in test mode replays arrPcktFlt. With _UPGRADE_ the
     * club goes to Main. Otherwise it stores club, handedness and type, clears both pipelines,
     * updates the club history, configures SwingAnalyzer and, with an agent, starts play mode on
     * the sensor. isLefty "Y" gives LEFT, "" gives NONE, anything else RIGHT.
     */
    @NonNull
    @RequiresApi(api = 21)
    public String startPlay(String clubId, String isLefty, String pClubType) {

        try {
            // testIsActive makes the watch the connected device for the rest of the process;
            // nothing in this method sets it back.
            if(testIsActive==true){
                CONNECTED_DEVICE = WATCH_DEVICE;
            }

            if (CONNECTED_DEVICE.equals(WATCH_DEVICE)) {
                initAnalyzerWatch(clubId, isLefty, pClubType);

                cntr = 0;

                // arrPcktFlt must be non-null here; a null array throws, the catch below logs it
                // and the call goes on to the non-watch code.
                Log.e(TAG, "Raw data loading finish ...................." + arrPcktFlt.length);

                if (testIsActive==true) {
                    // Replays the loaded raw packets through the analyzer in test mode
                    new CountDownTimer(20000, 10) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                            // cntr was set to 0 before the timer started; reaching the array
                            // length ends the replay and clears testIsActive.
                            if (cntr >= arrPcktFlt.length) {
                                Log.e(TAG, "Raw data loading finish ...");
                                testIsActive = false;
                                this.cancel();

                                return;
                            }
                            int shotResult;
                            shotResult = swingAnalyzerObj.rawDataLoadWatch(club_id, hand_id,
                                    arrPcktFlt[cntr][0], arrPcktFlt[cntr][1], arrPcktFlt[cntr][2],
                                    arrPcktFlt[cntr][3], arrPcktFlt[cntr][4], arrPcktFlt[cntr][5]);


                            if (shotResult == 1002) { ////_READY__
                                send2app_READY();
                            }
                            if (shotResult == 10021) {  ////_READY_REL__
                                send2app_READY_REL();
                            }
                            if (shotResult == 1005) { ////_CANCEL__
                                send2app_CANCEL();
                                Log.e(TAG, "Swing CANCEL.");
                                testIsActive = false;
                                this.cancel();

                            }
                            if (shotResult == 1010) {   ////_SUCCESS__
                                send2app_IMPACT();
                                Log.e(TAG, "Swing SUCCESS.");
                                testIsActive = false;
                                this.cancel();
                            }

                            // While a swing is in progress, send2app_SWING_ARC sends the arc on
                            // every second tick.
                            if (MessageHandler.isInSwing) {
                                send2app_SWING_ARC();
                            }
                            cntr++;
                        }

                        @Override
                        public void onFinish() {
                            testIsActive = false;
                        }
                    }.start();
                }

                return "startPlay";
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed startPlay(...)");
        }

        if (Main._UPGRADE_) {
            Main.mInstance.cmdStartPlay(clubId);
            return "cmdStartPlay(...)";
        } else {
            MessageHandler.isBlinkLED = false;
            // The pedometer flag follows the club id alone; "PEDO" and "PEDOTEST" are passed on to
            // the analyzer like any club.
            if (clubId.equals("PEDO") || clubId.equals("PEDOTEST")) {
                IS_PEDOMETER = true;
            } else {
                IS_PEDOMETER = false;
            }

            // A connected keypad is told to stop its motion before a new play starts.
            if ((KeypadDevice.mInstance != null) && (KeypadDevice.mInstance.mDevice != null)) {
                Instance.extMotionStop("STOP");
            }


            // Resets the in-memory API log, so getAPILog covers only the latest startPlay.
            apiLog = "API LOG:";
            Log.i(TAG, msgStrt + String.format("%-32s", "API: startPlay") + msgFnsh);
            appendAPILog(msgStrt + String.format("%-32s", "API: startPlay") + msgFnsh, false);


            stateSensor = Constants.StateSensor.SNSR_PLAY;
            pcktCount = 0;
            listPcktRaw.clear();
            listByteRaw.clear();
            listByteRawAll.clear();

            listPcktRawEx.clear();
            listByteRawEx.clear();
            listByteRawAllEx.clear();

            // Returns the sensor LED mode to idle before the new session.
            if (state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE) {
                setSensorIdle();
            }

            club_type = pClubType;
            club_id = clubId;
            is_Lefty = isLefty;
            // The club enters the six-slot history first, so procClubSelection sees it as the
            // newest entry.
            add_ClubSelection(clubId);
            procClubSelection();

            if (is_Lefty.equals("Y")) {
                hand_id = "LEFT";
            } else if (is_Lefty.equals("N")) {
                hand_id = "RIGHT";
            } else if (is_Lefty.equals("")) {
                hand_id = "NONE";
            } else {
                hand_id = "RIGHT";
            }

            if (swingAnalyzerObj == null) {
                swingAnalyzerObj = new SwingAnalyzer();
            }

            // State 4 is the completed connection set by connectionCompleted; isLoadedParam is
            // only raised here and procClubSelection lowers it. BluetoothLeService.instance must
            // exist.
            if (BluetoothLeService.instance.mConnectionState == 4) {
                if (isLoadedParam == false) {
                    isLoadedParam = true;
                }
            }

            // In tutor mode the agent's play mode is started here, before the club is set on the
            // analyzer, so mGolfinAgent must exist in that mode.
            SwingAnalyzer.setPracticeMode(isTutorMode);
            if (isTutorMode == true) {
                mGolfinAgent.startPlayMode(club_id);
            }

            SwingAnalyzer.setClubId(club_id);
            SwingAnalyzer.setHandedness(hand_id);


            // Replaces the handedness just sent, so the analyzer ends up with "LANVAZO2" instead
            // of LEFT, RIGHT or NONE.
            if (IS_LANVAZO2) {
                SwingAnalyzer.setHandedness("LANVAZO2");
            }

            SwingAnalyzer.setClubType(club_type);
            // setParamCoef can block this thread for about 0.5 s (five rounds with 100 ms sleeps)
            // plus a parameter download; setTlvCoef then sets thresholds for the club.
            setParamCoef();
            setTlvCoef();

            // Records the play command as text, e.g. "<CMD_PLAY_MODE>/D1/</CMD_PLAY_MODE>";
            // startCalibration empties it.
            last_message = "<CMD_PLAY_MODE>/" + club_id + "/</CMD_PLAY_MODE>";


            // BUTTON_MODE sessions ask for rotation, all others for raw data; rawDataCheckTimer
            // restarts the shared 500 ms wait timer before play mode starts.
            if (mGolfinAgent != null) {

                if (!DEVICE_MODE.equals("BUTTON_MODE")) {
                    lastReceivedCommand = Constants.SensorCommand.GET_RAW_DATA;
                } else {
                    lastReceivedCommand = Constants.SensorCommand.GET_ROTATION;
                }

                Instance.rawDataCheckTimer();
                listDataLog.clear();
                mGolfinAgent.startPlayMode(club_id);
                // Without startPlugin_BETA (the activity entry point), there is no BLE control.
                if (Instance.mBLeControl != null)
                    Instance.mBLeControl.cmdBLeStopMotion(0);
            }

            Log.i(TAG, "@>> Unity Request [Start play] to start swing ... , clubId: '"
                    + clubId + "', isLefty: '" + isLefty + "', clubType: '"
                    + club_type + "', hand___id: '" + hand_id + "'");
            return "@>> startPlay command is sent.";
        }
    }



    /**
     * Prepares the analyzer for watch samples: clears both pipelines, stores club, hand and type,
     * names the watch as device, marks parameters loaded, sets practice mode, club and
     * coefficients, then enters MOTION_MODE with isPlay set and asks the agent to init its
     * analyzer. Unlike startPlay it sends no handedness or club type to SwingAnalyzer and leaves
     * the club history alone. Instance and mGolfinAgent must exist.
     */
    private static void initAnalyzerWatch(String clubId, String isLefty, String pClubType) {

        stateSensor = Constants.StateSensor.SNSR_PLAY;

        pcktCount = 0;
        listPcktRaw.clear();
        listByteRaw.clear();
        listByteRawAll.clear();

        listPcktRawEx.clear();
        listByteRawEx.clear();
        listByteRawAllEx.clear();


        club_type = pClubType;
        club_id = clubId;
        is_Lefty = isLefty;

        if (is_Lefty.equals("Y")) {
            hand_id = "LEFT";
        } else if (is_Lefty.equals("N")) {
            hand_id = "RIGHT";
        } else if (is_Lefty.equals("")) {
            hand_id = "NONE";
        } else {
            hand_id = "RIGHT";
        }

        if (swingAnalyzerObj == null) {
            swingAnalyzerObj = new SwingAnalyzer();
        }

        Instance.setDeviceName(CONNECTED_DEVICE);
        isLoadedParam = true;


        SwingAnalyzer.setPracticeMode(isTutorMode);
        if (isTutorMode == true) {
            mGolfinAgent.startPlayMode(club_id);
        }

        SwingAnalyzer.setClubId(club_id);
        // With the watch connected, setParamCoef sets CONTENT_TYPE to "Lanvazo" for the rest of
        // the process, so setTlvCoef then always applies thresholds.
        setParamCoef();
        setTlvCoef();
        // MOTION_MODE makes actionWatchDataAvailable act on swing result codes instead of
        // forwarding orientation.
        DEVICE_MODE = "MOTION_MODE";
        MessageHandler.isPlay = true;
        mGolfinAgent.initAnalyzer();
    }





    /**
     * Only Lanvazo and TruMini content set coefficients; other content types leave the analyzer
     * unchanged. club_id must not be null.
     */
    private static void setTlvCoef() {

        if (Constants.CONTENT_TYPE.equals("Lanvazo") || Constants.CONTENT_TYPE.equals("TruMini")) {

            // PT starts at 0.5 and 2.0 with limit 10; the last address-angle value is 0 for the
            // watch and 5 for the sensor.
            if (club_id.equals("PT")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 2.0f);
                SwingAnalyzer.setTlvLimit(club_id, 10.0f);
                if (CONNECTED_DEVICE == WATCH_DEVICE) {
                    SwingAnalyzer.setAddressAngle("PT", 50, 0);
                } else {
                    SwingAnalyzer.setAddressAngle("PT", 50, 5);
                }
            } else if (club_id.equals("D1")) {
                // D1 uses limit 40 and start 0.5 and 20.0 on both devices; only the last
                // address-angle value differs, 0 for the watch and 15 for the sensor.
                SwingAnalyzer.setTlvLimit(club_id, 40.0f);
                if (CONNECTED_DEVICE.equals(WATCH_DEVICE)) {
                    SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                    SwingAnalyzer.setAddressAngle("OTHER", 70, 0);
                } else {
                    SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                    SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
                }
            } else if (club_id.equals("W3")) {
                // Woods W3 and W5 share limit 40, and irons I3 to I9 below share limit 35; all of
                // them start at 0.5 and 20.0 with "OTHER", 70 and 15.
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 40.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("W5")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 40.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("I3")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 35.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("I4")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 35.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("I5")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 35.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("I6")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 35.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("I7")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 35.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("I8")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 35.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("I9")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 35.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("PW")) {
                // Wedges start lower: PW and AW at 5.0, SW at 3.0, all with limit 30.
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 5.0f);
                SwingAnalyzer.setTlvLimit(club_id, 30.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("AW")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 5.0f);
                SwingAnalyzer.setTlvLimit(club_id, 30.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("SW")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 3.0f);
                SwingAnalyzer.setTlvLimit(club_id, 30.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else {
                // Any other club id, "PEDO" included, gets start 0.5 and 10.0 with limit 20.
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 10.0f);
                SwingAnalyzer.setTlvLimit(club_id, 20.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
        }
    }


    /**
     * Ends a watch swing as cancelled: clears isInSwing, stops play, which also idles the sensor,
     * sends the shot-cancel message and replies 6 to the analyzer.
     */
    private void send2app_CANCEL() {

        try {
            if (MessageHandler.isInSwing) {
                MessageHandler.isInSwing = false;
            }

            stopPlay();

            String message = "<REPLY_SHOT_CANCEL>|</REPLY_SHOT_CANCEL>";
            SendMsgToApp(message);
            SwingAnalyzer.replyResult(6);

        } catch (Exception e) {
            Log.e(TAG, "Failed send2app_CANCEL(...)");
        }
    }


    /**
     * Reports a completed watch swing: stops play, sends "<REPLY_SHOT>|0|</REPLY_SHOT>", replies 4
     * to the analyzer and logs the results; isInSwing stays true. With a test app it also raises
     * swing_seq and broadcasts the swing, speed, ball and key-position values.
     */
    private void send2app_IMPACT() {

        try {
            if (!MessageHandler.isInSwing) {
                MessageHandler.isInSwing = true;
            }
            stopPlay();

            String message = "<REPLY_SHOT>|0|</REPLY_SHOT>";
            SendMsgToApp(message);
            SwingAnalyzer.replyResult(4);

            // The log shows head speed as entry 0 plus entry 1; fewer than ten entries throw, and
            // the catch below then skips the test broadcast.
            float[] motiondata = SwingAnalyzer.getShotResultData();
            String strDebug = "1 ----------------------------------------------------------------\r\n";
            strDebug += ", Shot result -> Head speed (m/s)             = " + String.format("%3.2f", (motiondata[0] + motiondata[1])) + "\r\n";
            strDebug += ", Shot result -> Face angle (degree)          = " + String.format("%3.2f", motiondata[2]) + "\r\n";
            strDebug += ", Shot result -> Attack angle (degree)        = " + String.format("%3.2f", motiondata[3]) + "\r\n";
            strDebug += ", Shot result -> Swing path (degree)          = " + String.format("%3.2f", motiondata[4]) + "\r\n";
            strDebug += ", Shot result -> Swing tempo (ratio)          = " + String.format("%3.2f", motiondata[5]) + "\r\n";
            strDebug += ", Shot result -> Swing back top (degree)      = " + String.format("%3.2f", motiondata[6]) + "\r\n";
            strDebug += ", Shot result -> Back swing time (second)     = " + String.format("%3.2f", motiondata[7]) + "\r\n";
            strDebug += ", Shot result -> Down swing time (second)     = " + String.format("%3.2f", motiondata[8]) + "\r\n";
            strDebug += ", Shot result -> Hand (1 = RIGHT, 2 = LEFT)   = " + String.format("%3.2f", motiondata[9]) + "\r\n";


            Log.i(TAG, strDebug);

            if(testActivityProxy!=null) {

                swing_seq++;

                Intent intentSendReport = new Intent("com.lanvazo.TESTAPP_____SHOT_REPORT");
                intentSendReport.putExtra("swing_seq", swing_seq);
                intentSendReport.putExtra("clubId", club_id);

                float[] motionspeed = SwingAnalyzer.getShotSpeedData();
                intentSendReport.putExtra("linearSpeed", motiondata[0]);
                intentSendReport.putExtra("angularSpeed", motiondata[1]);
                intentSendReport.putExtra("faceAngle", motiondata[2]);
                intentSendReport.putExtra("attackAngle", motiondata[3]);
                intentSendReport.putExtra("swingPath", motiondata[4]);
                intentSendReport.putExtra("swingTempo", motiondata[5]);
                intentSendReport.putExtra("speedMagn_", motionspeed[0]);
                intentSendReport.putExtra("speedStep_", motionspeed[1]);
                intentSendReport.putExtra("speedAvg__", motionspeed[2]);

                //getBallResultData(...) = { Ball_Speed, Spin_Back, Spin_Side, Launch_Angle_Vertical, Launch_Angle_Horizontal }
                float[] ballResultData = SwingAnalyzer.getBallResultData();
                intentSendReport.putExtra("ballSpeed", ballResultData[0]);
                intentSendReport.putExtra("backSpin", ballResultData[1]);
                intentSendReport.putExtra("sideSpin", ballResultData[2]);
                intentSendReport.putExtra("verLaunch", ballResultData[3]);
                intentSendReport.putExtra("horLaunch", ballResultData[4]);

                int[] keyPositions = SwingAnalyzer.getKeyPositions();
                intentSendReport.putExtra("indexSetup", keyPositions[0]);
                intentSendReport.putExtra("indexBack", keyPositions[1]);
                intentSendReport.putExtra("indexImpact", keyPositions[2]);
                intentSendReport.putExtra("indexFinish", keyPositions[3]);
                intentSendReport.putExtra("swingResult", 10);


                mUnityContext.sendBroadcast(intentSendReport);
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed send2app_IMPACT(...)");
        }
    }


    /**
     * Sends the first three angles cut to whole numbers by the short cast, toward zero: 12.9
     * becomes 12 and -3.7 becomes -3.
     */
    private static void send2app_ORIENTATION(float[] info) {

        try {

            short inserted_angle = (short) info[0];
            short shaft_angle = (short) info[1];
            short shaft_lean_angle = (short) info[2];

            String message = "<REPLY_ORIENTATION>|" + inserted_angle + "|" + shaft_angle + "|" + shaft_lean_angle + "|</REPLY_ORIENTATION>";
            SendMsgToApp(message);

            if(testActivityProxy!=null) {
                Intent intentSendReport = new Intent("com.lanvazo.TESTAPP_____ORIENTATION");
                intentSendReport.putExtra("inserted_angle", (int) inserted_angle);
                intentSendReport.putExtra("shaft_angle", (int) shaft_angle);
                intentSendReport.putExtra("shaft_lean_angle", (int) shaft_lean_angle);

                mUnityContext.sendBroadcast(intentSendReport);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed send2app_ORIENTATION(...)");
        }
    }


    /**
     * Only the test app gets these three rotation values, cut to whole numbers like the
     * orientation angles; the game gets no message.
     */
    private static void send2app_MAGNITUDE(float[] info) {

        try {

            short magnX = (short) info[0];
            short magnY = (short) info[1];
            short magnZ = (short) info[2];

            if(testActivityProxy!=null) {
                Intent intentSendReport = new Intent("com.lanvazo.TESTAPP__GYRO_MAGN_AXIS");
                intentSendReport.putExtra("gyro_magnX", (int) magnX);
                intentSendReport.putExtra("gyro_magnY", (int) magnY);
                intentSendReport.putExtra("gyro_magnZ", (int) magnZ);

                mUnityContext.sendBroadcast(intentSendReport);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed send2app_MAGNITUDE(...)");
        }
    }


    /**
     * Modes for setDevMode: 20 to 25 choose the default, beta or custom firmware channel, each
     * either for an update or for a version check, and 90 enables SwingAnalyzer logging, which is
     * what startPlugin sets.
     */
    public enum DEV_MODE {
        FW_UPDATE_DEFAULT(20),
        FW_UPDATE_DEFAULT_CHECK(21),
        FW_UPDATE_BETA(22),
        FW_UPDATE_BETA_CHECK(23),
        FW_UPDATE_CUSTOM(24),
        FW_UPDATE_CUSTOM_CHECK(25),

        LOG_SA_LIB(90);

        private final int value;

        DEV_MODE(final int newValue) {
            value = newValue;
        }
        public int getValue() { return value; }
    }


    /**
     * Checks the club and ball coefficients and reloads them when they are missing.
     *
     */
    private static void setParamCoef() {
        Log.e(TAG, "------------- setParamCoef(a) ---------------------------");
        int cntWhl = 0;
        // Up to five rounds, each ending in a 100 ms sleep, with an early return once every
        // coefficient group reads non-zero.
        int mx_CHECK = 5;

        // With the watch connected, the content type is forced to "Lanvazo", so the check below
        // always runs.
        if (CONNECTED_DEVICE == WATCH_DEVICE) {
            Constants.CONTENT_TYPE = "Lanvazo";
        }

        // Content types other than "Lanvazo" skip the coefficient check entirely.
        if (Constants.CONTENT_TYPE .equals("Lanvazo")) {
            Log.e(TAG, "------------- setParamCoef(b) ---------------------------");
            // Set back at the start of each call, so the download below runs at most once per
            // call.
            stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_IDLE;
            boolean flg_okay_c1 = false;
            boolean flg_okay_c2 = false;
            boolean flg_okay_c3 = false;
            boolean flg_okay_c4 = false;
            boolean flg_okay_b = false;

            while (cntWhl < mx_CHECK) {
                try {
                    float param_C1_1 = SwingAnalyzer.getParamClub(club_id, "coefATrClub__");
                    float param_C1_2 = SwingAnalyzer.getParamClub(club_id, "coefBTrClub__");
                    float param_C1_3 = SwingAnalyzer.getParamClub(club_id, "coefCTrClub__");
                    float param_C1_4 = SwingAnalyzer.getParamClub(club_id, "coefDTrClub__");

                    Log.i(TAG, String.format("param_C1... %2d, coef = %12.6f, %12.6f , %12.6f, %12.6f",
                            cntWhl,
                            param_C1_1, param_C1_2,
                            param_C1_3, param_C1_4));
                    // A group counts as loaded when any of its four values is non-zero, and its
                    // flag stays set through the later rounds.
                    if (param_C1_1 != 0 || param_C1_2 != 0 || param_C1_3 != 0 || param_C1_4 != 0) {
                        flg_okay_c1 = true;
                    }
                    float param_C2_1 = SwingAnalyzer.getParamClub(club_id, "coefATrClub1_");
                    float param_C2_2 = SwingAnalyzer.getParamClub(club_id, "coefBTrClub1_");
                    float param_C2_3 = SwingAnalyzer.getParamClub(club_id, "coefCTrClub1_");
                    float param_C2_4 = SwingAnalyzer.getParamClub(club_id, "coefDTrClub1_");
                    Log.i(TAG, String.format("param_C2... %2d, coef = %12.6f, %12.6f , %12.6f, %12.6f",
                            cntWhl,
                            param_C2_1, param_C2_2,
                            param_C2_3, param_C2_4));
                    if (param_C2_1 != 0 || param_C2_2 != 0 || param_C2_3 != 0 || param_C2_4 != 0) {
                        flg_okay_c2 = true;
                    }

                    float param_C3_1 = SwingAnalyzer.getParamClub(club_id, "coefARlClub__");
                    float param_C3_2 = SwingAnalyzer.getParamClub(club_id, "coefBRlClub__");
                    float param_C3_3 = SwingAnalyzer.getParamClub(club_id, "coefCRlClub__");
                    float param_C3_4 = SwingAnalyzer.getParamClub(club_id, "coefDRlClub__");
                    Log.i(TAG, String.format("param_C3... %2d, coef = %12.6f, %12.6f , %12.6f, %12.6f",
                            cntWhl,
                            param_C3_1, param_C3_2,
                            param_C3_3, param_C3_4));
                    if (param_C3_1 != 0 || param_C3_2 != 0 || param_C3_3 != 0 || param_C3_4 != 0) {
                        flg_okay_c3 = true;
                    }
                    float param_C4_1 = SwingAnalyzer.getParamClub(club_id, "coefARlClub1_");
                    float param_C4_2 = SwingAnalyzer.getParamClub(club_id, "coefBRlClub1_");
                    float param_C4_3 = SwingAnalyzer.getParamClub(club_id, "coefCRlClub1_");
                    float param_C4_4 = SwingAnalyzer.getParamClub(club_id, "coefDRlClub1_");

                    Log.i(TAG, String.format("param_C4... %2d, coef = %12.6f, %12.6f , %12.6f, %12.6f",
                            cntWhl,
                            param_C4_1, param_C4_2,
                            param_C4_3, param_C4_4));

                    if (param_C4_1 != 0 || param_C4_2 != 0 || param_C4_3 != 0 || param_C4_4 != 0) {
                        flg_okay_c4 = true;
                    }


                    float param_B_1 = SwingAnalyzer.getParamBall(club_id, "coefABSpeed__");
                    float param_B_2 = SwingAnalyzer.getParamBall(club_id, "coefBBSpeed__");
                    float param_B_3 = SwingAnalyzer.getParamBall(club_id, "coefCBSpeed__");
                    float param_B_4 = SwingAnalyzer.getParamBall(club_id, "coefDBSpeed__");

                    Log.i(TAG, String.format("param_B1... %2d, coef = %12.6f, %12.6f , %12.6f, %12.6f",
                            cntWhl,
                            param_B_1, param_B_2,
                            param_B_3, param_B_4));

                    if (param_B_1 != 0 || param_B_2 != 0 || param_B_3 != 0 || param_B_4 != 0) {
                        flg_okay_b = true;
                    }
                    // All five groups are needed; if only the ball group reads zero, the first
                    // round downloads or loads local parameters and the next round reads all
                    // groups again.
                    if (flg_okay_c1 && flg_okay_c2 &&
                            flg_okay_c3 && flg_okay_c4 &&
                            flg_okay_b) {

                        Log.i(TAG, "Param config 1, 2 Okay.");
                        return;
                    } else {
                        Log.i(TAG, "Param config 1, 2 Error! Re-downloading Params...");
                        if (stateParam_Club == Constants.StateParam.PARAM_DOWNLOAD_IDLE) {
                            // mPHI_Tuner_Club must exist, which startAgent ensures; the download
                            // runs on the calling thread.
                            stateParam_Club = mPHI_Tuner_Club.downloadParamStream("PHI");

                        }
                        if (stateParam_Club == Constants.StateParam.PARAM_DOWNLOAD_SUCCESS) {
                            Log.i(TAG, "PARAM DOWNLOAD SUCCESS. (SERVER)");
                        } else {
                            Log.i(TAG, "PARAM_DOWNLOAD_SUCCESS. (LOCAL)");
                            // Any outcome other than SUCCESS falls back to the local "LANVAZO"
                            // parameter set and marks the state LOCAL.
                            SwingAnalyzer.setParamLCL("LANVAZO");
                            stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_LOCAL;

                        }
                    }
                    // The sleep runs only after a failed check, so success returns at once; an
                    // interrupted sleep skips cntWhl++ and repeats the round.
                    Thread.sleep(100);
                    cntWhl++;
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * startPlayEx..........Extreme..... Test
     *
     * @param club_id, is_Lefty, club_type
     *                 club_id    :   "PEDO" or "PEDOTEST" selects the pedometer
     *                 is_Lefty   :   "Y", "N" or ""
     * @return the ret
     */
    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public String startPlayEx(String club_id, String is_Lefty, String club_type) {
        // Lighter setup than startPlay: sets the pedometer flag, clears only the Ex pipeline,
        // updates the club history and sends club, hand and type to the analyzer. It sets no
        // coefficients or thresholds, restarts no timer and starts no agent mode.
        MessageHandler.isBlinkLED = false;
        if (club_id.equals("PEDO") || club_id.equals("PEDOTEST")) {
            IS_PEDOMETER = true;
        } else {
            IS_PEDOMETER = false;
        }
        String ret = "";
        apiLog = "API LOG:";
        Log.i(TAG, msgStrt + String.format("%-32s", "API: startPlay Extreme") +
                msgFnsh);

        /** Init  the State. ****/
        stateSensor = Constants.StateSensor.SNSR_PLAY;
        /** Clear All Buffers. */
        pcktCount = 0;
        listPcktRawEx.clear();
        listByteRawEx.clear();
        listByteRawAllEx.clear();

        /** Set the sensor idle when its LED mode is not idle. */
        if (state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE) {
            setSensorIdle();

        }

        // The parameters hide the static fields of the same names, so the static ones are reached
        // through the class name.
        PluginMain.club_type = club_type;
        PluginMain.club_id = club_id;
        PluginMain.is_Lefty = is_Lefty;
        add_ClubSelection(club_id);

        procClubSelection();

        /** Handedness **/
        {
            if (is_Lefty.equals("Y")) {
                hand_id = "LEFT";
            } else if (is_Lefty.equals("N")) {
                hand_id = "RIGHT";
            } else if (is_Lefty.equals("")) {
                hand_id = "NONE";
            } else {
                hand_id = "RIGHT";
            }
        }

        if (swingAnalyzerObj == null) {
            swingAnalyzerObj = new SwingAnalyzer();
        }
        if (BluetoothLeService.instance.mConnectionState == 4){
            if(isLoadedParam == false) {
                isLoadedParam = true;
            }
        }
        SwingAnalyzer.setClubId(PluginMain.club_id);
        SwingAnalyzer.setHandedness(hand_id);
        // This runs after the real handedness is sent, so the "LANVAZO2" value replaces it on the
        // native side.
        if (IS_LANVAZO2){
            SwingAnalyzer.setHandedness("LANVAZO2");
        }
        SwingAnalyzer.setClubType(PluginMain.club_type);

        ret = "@>> startPlay EXtreme command is sent.";
        return ret;
    }



    /**
     * Passes the device name to the analyzer; initAnalyzerWatch uses it to name the watch.
     * Exceptions are only printed.
     */
    public void setDeviceName(String pDeviceName) {
        try {
            Log.e(TAG, "setDeviceName(String pDeviceName) : " + pDeviceName);
            SwingAnalyzer.setDeviceName(pDeviceName);
        }
   catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the mode in devMode. Mode 90 hands mode and text to SwingAnalyzer.setDevMode; other
     * modes set FirmwareUpdater's URL and fw_update_mode. Default and beta modes use built-in
     * URLs, custom modes parse the url argument, and an unknown mode falls back to the default URL
     * with fw_update_mode 0. Without a FirmwareUpdater only devMode changes.
     */
    public void setDevMode(int mode, String url) {
        try {
            PluginMain.devMode = mode;

            String msgLog = "";
            if (mode == DEV_MODE.LOG_SA_LIB.getValue()) {
                Log.d(TAG, String.format("%s: mode = %d", url, mode));
                SwingAnalyzer.setDevMode(mode,url);
            } else {
                if (mFirmwareUpdater != null) {
                    /** sets firmware url **/
                    String msgChannel = "CUSTOM";
                    if (mode == DEV_MODE.FW_UPDATE_DEFAULT.getValue()) {
                        mFirmwareUpdater.url = new URL("https://firmware-bucket.example/admin/firmware/device2/device2_fw_version_A.txt");
                        mFirmwareUpdater.fw_update_mode = DEV_MODE.FW_UPDATE_DEFAULT.getValue();

                        msgLog = "LANVAZO2 Firmware update";
                        msgChannel = "DEFAULT";
                        url = mFirmwareUpdater.url.toString();
                    } else if (mode == DEV_MODE.FW_UPDATE_DEFAULT_CHECK.getValue()) {
                        mFirmwareUpdater.url = new URL("https://firmware-bucket.example/admin/firmware/device2/device2_fw_version_A.txt");
                        mFirmwareUpdater.fw_update_mode = DEV_MODE.FW_UPDATE_DEFAULT_CHECK.getValue();

                        msgLog = "LANVAZO2 Firmware version check";
                        msgChannel = "DEFAULT";
                        url = mFirmwareUpdater.url.toString();
                    } else if (mode == DEV_MODE.FW_UPDATE_BETA.getValue()) {
                        mFirmwareUpdater.url = new URL("https://firmware-bucket.example/admin/firmware/device2/device2_version_BETA.txt");
                        mFirmwareUpdater.fw_update_mode = DEV_MODE.FW_UPDATE_BETA.getValue();

                        msgLog = "LANVAZO2 Firmware update";
                        msgChannel = "BETA";
                        url = mFirmwareUpdater.url.toString();
                    } else if (mode == DEV_MODE.FW_UPDATE_BETA_CHECK.getValue()) {
                        mFirmwareUpdater.url = new URL("https://firmware-bucket.example/admin/firmware/device2/device2_version_BETA.txt");
                        mFirmwareUpdater.fw_update_mode = DEV_MODE.FW_UPDATE_BETA_CHECK.getValue();

                        msgLog = "LANVAZO2 Firmware version check";
                        msgChannel = "BETA";
                        url = mFirmwareUpdater.url.toString();
                    } else if (mode == DEV_MODE.FW_UPDATE_CUSTOM.getValue()) {
                        try {
                            // A malformed custom URL is caught here, so the mode is still set and
                            // the earlier URL stays in use; the log shows "invalid url" only when
                            // there was none.
                            mFirmwareUpdater.url = new URL(url);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        mFirmwareUpdater.fw_update_mode = DEV_MODE.FW_UPDATE_CUSTOM.getValue();

                        msgLog = "LANVAZO2 Firmware update";
                        if (mFirmwareUpdater.url != null) {
                            url = mFirmwareUpdater.url.toString();
                        } else {
                            url = "invalid url";
                        }

                    } else if (mode == DEV_MODE.FW_UPDATE_CUSTOM_CHECK.getValue()) {
                        try {
                            mFirmwareUpdater.url = new URL(url);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        mFirmwareUpdater.fw_update_mode = DEV_MODE.FW_UPDATE_CUSTOM_CHECK.getValue();

                        msgLog = "LANVAZO2 Firmware version check";
                        if (mFirmwareUpdater.url != null) {
                            url = mFirmwareUpdater.url.toString();
                        } else {
                            url = "invalid url";
                        }
                    } else {
                        mFirmwareUpdater.url = new URL("https://firmware-bucket.example/admin/firmware/device2/device2_fw_version_A.txt");
                        mFirmwareUpdater.fw_update_mode = 0;
                        url = mFirmwareUpdater.url.toString();

                        msgLog = "LANVAZO2 Firmware update";
                        Log.e(TAG, String.format("ERROR! Firmware update MODE is not defined: mode = %d", mode));
                        msgChannel = "DEFAULT";
                    }

                    Log.d(TAG, String.format("%s (%s): mode = %d, url = %s", msgLog, msgChannel, mode, url));
                } else {
                    Log.e(TAG, String.format("ERROR! Firmware update is NULL. setDevMode(...): mode = %d, url = %s ", mode, url));
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /******************************************
     * CONNECT KEYPAD
     *********************************************/
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void connectKeypad(){
        // Hands the activity, application context and package manager to KeypadDevice, creates its
        // instance and starts the keypad connection; mActivity must be set by startPlugin first.
        Log.i(TAG, "connectKeypad().... RUNNING ");
        KeypadDevice.mActivity = PluginMain.mActivity;
        KeypadDevice.mContext = mActivity.getApplicationContext();
        KeypadDevice.mPackageManager = mActivity.getApplicationContext().getPackageManager();
        KeypadDevice.initateInstance();
        KeypadDevice.mInstance.connectKeypad();
    }


    /******************************************
     * DISCONNECT KEYPAD
     *********************************************/
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void disconnectKeypad(){
        // Acts only when a keypad device is known: stops its motion, disconnects the keypad
        // service and drops both the device and the KeypadDevice instance, so connectKeypad must
        // run again before the keypad is used.
        Log.i(TAG, "disconnectKeypad().... RUNNING ");
        if (KeypadDevice.mInstance!=null) {
            if (KeypadDevice.mInstance.mDevice!=null) {
                Instance.extMotionStop("STOP");

                KeypadBLeService.instanceKeypad.disconnect();
                KeypadDevice.mInstance.mDevice = null;
                KeypadDevice.mInstance = null;
            }
        }
    }


    /******************************************
     * API : Extreme Start
     *********************************************/
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public String extMotionStart(String pMsgInput) {
        // Needs only the KeypadDevice instance, while extMotionStop also needs a device; the
        // return text echoes the input.
        String ret = "";
        if (KeypadDevice.mInstance == null) {
            Log.i(TAG, "ERROR. KeypadDevice not instantiated!!!");
            String mMsg="ERROR. KeypadDevice not instantiated!!!";
            return mMsg;
        }
        KeypadDevice.mInstance.motionStart(pMsgInput);
        String mMessage = pMsgInput;
        ret = "@>> start activity command is sent: " + mMessage;
        return ret;

    }


    /******************************************
     * API : Extreme Stop
     *********************************************/
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public String extMotionStop(String pMsgInput) {
        // startPlay and disconnectKeypad call this with "STOP"; both null checks return an error
        // text instead of throwing.
        String ret = "";
        if (KeypadDevice.mInstance == null) {
            Log.i(TAG, "ERROR. Keypad not instantiated!!!");
            String mMsg = "ERROR. KeypadDevice not instantiated!!!";
            return mMsg;
        }
        if (KeypadDevice.mInstance.mDevice == null) {
            Log.i(TAG, "ERROR. KeypadDevice not instantiated!!!");
            String mMsg = "ERROR. KeypadDevice not instantiated!!!";
            return mMsg;
        }
        KeypadDevice.mInstance.motionStop(pMsgInput);
        String mMessage = pMsgInput;
        ret = "@>> start activity command is sent: " + mMessage;
        return ret;

    }


    /****************************************************************************************************
     * Permission check
     ******************************************************************************************************/
    private void askPermission() {

        // Asks for each permission of REQUIRED_PERMISSION_LIST_0 that is not granted, one request
        // per permission, all with code 1.
        for (String permission : REQUIRED_PERMISSION_LIST_0) {
            Log.e(TAG, "#######################" + " " + permission);
            int state = ContextCompat.checkSelfPermission(mUnityContext, permission);

            if (state != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{permission}, 1);
            }
        }
    }


    /**
     * On API 31 and above it returns false at the first missing scan or connect permission. Below
     * 31 it collects every denied permission of the TV or mobile list into missingPermissions,
     * logs them and returns true only when none were found. An exception while checking is
     * swallowed and the lists decide the result.
     */
    private boolean checkAppPermissions() {
        missingPermissions.clear();
        deniedPermissions.clear();

        try {
            //in case of android 12 / API 31 or higher
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                if ( ContextCompat.checkSelfPermission( mUnityContext, Manifest.permission.BLUETOOTH_SCAN ) != PackageManager.PERMISSION_GRANTED ) {
                    // The trailing "21" and "22" in these logs tell which of the two checks
                    // failed.
                    Log.e(TAG, "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ") " + "21" );
                    return false;
                }
                if ( ContextCompat.checkSelfPermission( mUnityContext, Manifest.permission.BLUETOOTH_CONNECT ) != PackageManager.PERMISSION_GRANTED ) {
                    Log.e(TAG, "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ") " + "22" );
                    return false;
                }
            } else {
                UiModeManager uiModeManager = (UiModeManager) mUnityContext.getSystemService(Context.UI_MODE_SERVICE);
                boolean isDeviceSmartTV = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
                if (isDeviceSmartTV) {
                    final int STV_REQUIRED_PERMISSION_LIST_SIZE = REQUIRED_PERMISSION_LIST_3.length;
                    String[] REQUIRED_PERMISSION_LIST_STV = REQUIRED_PERMISSION_LIST_3;
                    int j;
                    for (j = 0; j < STV_REQUIRED_PERMISSION_LIST_SIZE; j++) {
                        if (ContextCompat.checkSelfPermission(mUnityContext, REQUIRED_PERMISSION_LIST_STV[j]) == PackageManager.PERMISSION_DENIED) {
                            missingPermissions.add(REQUIRED_PERMISSION_LIST_STV[j]);
                        }
                    }

                } else {
                    final int MOBILE_REQUIRED_PERMISSION_LIST_SIZE = REQUIRED_PERMISSION_LIST_0.length;
                    int j;
                    for (j = 0; j < MOBILE_REQUIRED_PERMISSION_LIST_SIZE; j++) {
                        if (ContextCompat.checkSelfPermission(mUnityContext, REQUIRED_PERMISSION_LIST_0[j]) == PackageManager.PERMISSION_DENIED) {
                            missingPermissions.add(REQUIRED_PERMISSION_LIST_0[j]);
                        }
                    }
                }
            }
        }
        catch ( Exception e ) {
        }

        if ( !missingPermissions.isEmpty() ) {
            for (String permission : missingPermissions) {
                Log.i(TAG, permission + " : PERMISSION DENIED 3");
            }
            Log.i(TAG+"_0", "WARNING!!! Please make sure that the required permission for application is enabled.");
        }
        if ( !deniedPermissions.isEmpty() ) {
            for (String permission : deniedPermissions) {
                Log.i(TAG, permission + " : PERMISSION DENIED & NEVER ASK AGAIN 4");
            }
            Log.i(TAG+"_0", "WARNING!!! Please make sure that the required permission for application is enabled in Android OS Settings.");
        }
        if ( missingPermissions.isEmpty() && deniedPermissions.isEmpty() ) {
            return true;
        }
        return false;
    }

    /**
     * Stores the adapter and its LE scanner; startPlugin(Activity) calls it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void getBluetoothAdapterAndLeScanner() {
        // Get BluetoothAdapter and BluetoothLeScanner.
        BluetoothManager bluetoothManager =
                (BluetoothManager) mUnityContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        Log.i(TAG, "@>> getBluetoothAdapterAndLeScanner(): OKAY");
    }


    /**
     * true reports SCANNING, rebinds the service and sets mScanning; the service's connection
     * callback starts the actual scan. false only unbinds.
     */
    @RequiresApi(api = 21)
    private void scanLeDevice( final boolean enable ) {

        if ( enable ) {

            actionBLEDeviceScanning();

            // Unbinding first drops the service of an earlier scan; commonUnbindService clears
            // mScanning, so mScanning is set after it.
            commonUnbindService();
            mScanning = true;
            commonBindService();
        }
        else {
            commonUnbindService();
        }
    }


    /**
     * BIND_AUTO_CREATE creates the service when needed; mServiceConnection then receives its
     * binder.
     */
    private void commonBindService() {
        Intent gattServiceIntent = new Intent(mUnityContext, BluetoothLeService.class);
        mUnityContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        isBLeServiceBound = true;
    }

    /**
     * Stops and unbinds the service only when a service object was received, then clears the
     * bound, scanning, battery and firmware-update fields. The IllegalArgumentException that
     * unbindService throws for a connection that is not bound is swallowed.
     */
    private void commonUnbindService() {
        try {
            if ( mBluetoothLeService != null ) {

                Intent serviceIntent = new Intent(mUnityContext, BluetoothLeService.class);
                mUnityContext.stopService(serviceIntent);
                mUnityContext.unbindService(mServiceConnection);
                isBLeServiceBound = false;
                mScanning = false;
                stateBattCmdConn = 0;
                valueBattCmdConn = 0;
                startFwUpdate = 0;

            }
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Acts only while FirmwareUpdater.IS_INIT_FW is set; connectDevice clears that flag for each
     * new connection.
     */
    public void initializeFirmware() {
        if (FirmwareUpdater.IS_INIT_FW) {
            mFirmwareUpdater.initializeFirmware();
            mFirmwareUpdater.writeFirmwareImageNext(true);
        }
    }


    /**
     * Returns its argument unchanged.
     */
    public static boolean setDebugMode(boolean debugMode) {
        PluginMain.debug_mode = debugMode;
        return debugMode;
    }


    /**
     * Each call replaces the instance, parser and handler with new ones. Any content type other
     * than TruMini gets the Lanvazo device names.
     */
    public static void initateInstance() {

        // Each call drops the old instance, parser and handler; code still holding the old
        // Instance keeps using it.
        if (Instance != null) { Instance = null; }
        if (messageParser != null) { messageParser = null; }
        if (messageHandler != null) { messageHandler = null; }

        System.gc();



        // The new Instance is not attached to an activity here; startPlugin(String, String) adds
        // it to the activity's fragment manager.
        Instance = new PluginMain();
        messageParser = new MessageParser();
        messageHandler = new MessageHandler();

        if (Constants.CONTENT_TYPE.equals("Lanvazo")) {
            BLE__DEVICE = "LANVAZO"; //for Lanvazo
            AUTH_DEVICE = "LanvazoSensor";
            INTER_LIB__ = "";
        }
        else if (Constants.CONTENT_TYPE.equals("TruMini")) {
            BLE__DEVICE = "TRUMINI";
            AUTH_DEVICE = "TruMiniSensor";
            INTER_LIB__ = "TRUMINI";
        }
        else {
            BLE__DEVICE = "LANVAZO"; //for Lanvazo
            AUTH_DEVICE = "LanvazoSensor";
            INTER_LIB__ = "";
        }
    }


    /**
     * Single outlet for messages to the game. null is ignored; orientation and pre-address angle
     * messages are sent without logging. During a device-state check only battery and charging
     * replies are kept, in messageDeviceState, and nothing reaches the game; outside one, messages
     * go to UnitySendMessage only while is_running_on_unity is set.
     */
    public static void SendMsgToApp( final String msg  ){
        if ( msg == null ) { return; }

        try {

            if ( !msg.contains("<REPLY_ORIENTATION>") && !msg.contains("<REPLY_PREADDRESS_ANGLE>") ) {
                Date m = Calendar.getInstance().getTime();
                Log.i(TAG, "API sent (" + m.getTime() + "): " + msg );
            }

            if (isCheckingDeviceState) {
                if (msg.contains("<REPLY_BATTERY>") || msg.contains("<REPLY_CHARGING>")) {
                    // A held charging reply is never replaced: BATTERY then CHARGING ends with
                    // CHARGING, and CHARGING then BATTERY keeps CHARGING.
                    if (!messageDeviceState.contains("<REPLY_CHARGING>")) { messageDeviceState = msg; }
                }
            }
            else {
                Thread.sleep(0);
                if ( is_running_on_unity ) {
                    UnityPlayer.UnitySendMessage(unityGameObject, unityMessageObject, msg);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }



//===========================================================================================//
    public void startAgent(){

        // Creates the firmware updater, both tuners and both agents fresh, starts
        // BluetoothLeService on a background thread, registers the receiver for the API level,
        // and, if BLE is supported, replaces the swing analyzer and sets ORIENTATION_MODE. The
        // instance writes here go to static fields.
        this.mFirmwareUpdater = null;
        this.mFirmwareUpdater = new FirmwareUpdater(mUnityContext);
        this.mPHI_Tuner_Club = null;
        this.mPHI_Tuner_Ball = null;
        this.mPHI_Tuner_Club = new PHI_Tuner_Club(mUnityContext);
        this.mPHI_Tuner_Ball = new PHI_Tuner_Ball(mUnityContext);


        //init mGolfinAgent
        this.mGolfinAgent = null;
        this.mGolfinAgent = new GolfinAgent( mUnityContext );
        this.mM2MeSensorAgent = null;
        this.mM2MeSensorAgent = new M2MeSensorAgent();

        final Intent bleIntentObj = new Intent();
        bleIntentObj.setClass(mUnityContext, BluetoothLeService.class);
        // startService runs off the calling thread; 2 s later isEnabled only logs and may toast,
        // and its result is not used.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mUnityContext.startService(bleIntentObj);

                try {
                    Thread.sleep(2000);
                    isEnabled(mActivity);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();



        //check the OS version
        if ( Build.VERSION.SDK_INT >= 26 ) {
            createFoundBleReceivers();
        }
        else if ( Build.VERSION.SDK_INT <= 25 ) {
            createFoundBleReceiversLT();
        }


        //check Bluetooth LE feature
        //if BLE feature is not, then terminate
        if( !mUnityContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ) {
            return;
        }


        //create swing analyzer obj., null the other objects
        if ( swingAnalyzerObj != null ) {
            swingAnalyzerObj = null;
            System.gc();
        }

        stateSensor = Constants.StateSensor.SNSR_PLAY;
        if ( MessageHandler.isPlay ) { MessageHandler.isPlay = false; }

        DEVICE_MODE = "ORIENTATION_MODE";
        swingAnalyzerObj = new SwingAnalyzer();
    }



//===========================================================================================//
    @TargetApi(18)
    public boolean isEnabled(Activity activity){
        // Returns whether the adapter is on; toasts and returns false when the device has no
        // adapter.
        Log.i( TAG, "@>> Starting agent...3");
        BluetoothManager bluetoothManager = (BluetoothManager) mUnityContext.getSystemService(Context.BLUETOOTH_SERVICE);

        this.mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter==null){
            Toast.makeText( mUnityContext, "this device do not support Bluetooth 4.0", Toast.LENGTH_SHORT )
                    .show();
            return  false;
        }

        Log.i( TAG, "@>> Starting agent...4");

        if (this.mBluetoothAdapter.isEnabled()) {
            Intent enableBTIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE);
            Log.i( TAG, "@>> Starting agent...5");
            return true;
        }
        Log.i( TAG, "@>> Starting agent...6");
        return false;

    }





//===========================================================================================//
    private static void parseReceivedData( byte[] incomingData, String dataFrom) {

        // Header-based parser, used while isActive_BetaTest is false. Each byte goes into
        // stream_data_buf. After the third byte the header type is looked up, and a known type
        // takes byte 2 as the body length; once that many body bytes are in, the body goes to
        // messageHandler. Any exception tells the game that receiving ended and the swing failed,
        // then resets the parser.
        try {
            int offset = 0;

            while (offset < incomingData.length) {
                stream_data_buf[stream_buf_cntr++] = incomingData[offset++];

                // The counter was raised already, so 1 means the stored byte is the first of a
                // message; a byte other than 0xF7 stops the agent and resets the counter so the
                // next byte is tried as a start.
                if (stream_buf_cntr == 1) {
                    final byte first_id_c = (byte) 0xF7;                // first ID byte

                    if ( stream_data_buf[0] != first_id_c ) {
                        mGolfinAgent.stopApp();
                        reset_inputBuffer();
                        reset_stateIndice();
                    }
                }
                else if (stream_buf_cntr == 3) {
                    int msg_type_seek = messageParser.parseMessageHeader(stream_data_buf);
                    msg_type = msg_type_seek;

                    // Example: F7 xx 04 gives buf_read_lenght 4, and the body is dispatched when
                    // the counter reaches 7.
                    if (msg_type_seek != -1) {
                        buf_read_lenght = (int) stream_data_buf[2];
                    }
                    else {
                        mGolfinAgent.stopApp();
                        try {
                            // wait before resetting the input buffer
                            Thread.sleep( 200L );
                            reset_inputBuffer();
                            reset_stateIndice();
                            if ( MessageHandler.isReady || MessageHandler.isPlay ) {
                                MessageHandler.isReady = false;
                                MessageHandler.isPlay = false;

                                MessageHandler.processReadyRelease();
                                MessageHandler.processShotCancel();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if ( buf_read_lenght == (stream_buf_cntr - 3)) {

                    // The body is copied without its three header bytes and dispatched with the
                    // msg_type found at byte 3.
                    System.arraycopy( stream_data_buf, 3, transaction_buf, 0, stream_buf_cntr - 3);

                    messageHandler.processMessageBody( msg_type, transaction_buf, stream_buf_cntr - 3 );
                }
            }

        } catch(ArrayIndexOutOfBoundsException aiob) {

            // dataFrom is appended after each closing tag so the game can tell which device
            // failed.
            SendMsgToApp( "<END_RECEIVING_DATA>" + "|" + "</END_RECEIVING_DATA>" + dataFrom );
            SendMsgToApp( "<SWING_FAILED>" + "|" + "CAN NOT BE ANALYZED" + "|" + dataFrom );

            reset_inputBuffer();
            reset_stateIndice();

        } catch ( Exception e ) {
            SendMsgToApp( "<END_RECEIVING_DATA>" + "|" + "</END_RECEIVING_DATA>" + dataFrom );
            SendMsgToApp( "<SWING_FAILED>" + "|" + "CAN NOT BE ANALYZED" + "|" + dataFrom );

            reset_inputBuffer();
            reset_stateIndice();
        }

    }




//===========================================================================================//
    public static void reset_inputBuffer() {
        // Zeroes both buffers and the counters and sets msg_type to -1, so the next byte is read
        // as the start of a message. reset_connection, getDeviceState and startFwUpdate use it.
        try {
            java.util.Arrays.fill(transaction_buf, (byte) 0x00);
            java.util.Arrays.fill(stream_data_buf, (byte) 0x00);
            frame_seq = 0;
            stream_buf_cntr = 0;
            buf_read_lenght = 0;
            msg_type = -1;
        } catch ( Exception e ) { e.printStackTrace(); }
    }

    /**
     * Only frame_seq is reset; the buffers keep their content.
     */
    private static void reset_stateIndice() {
        frame_seq = 0;
    }


    /*
     * Appends the received BLE bytes to the raw byte buffer, splits the buffer
     * into packets (logging each known sensor packet header) and hands the
     * completed packets to the message handler.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void parseReceivedData(byte[] receivedData) {

        // Appends the bytes to the queue, then drops everything before the first 0xF7 so the queue
        // starts on a header.
        byte[] copyOf = Arrays.copyOf(receivedData, receivedData.length);
        for(int i = 0; i < copyOf.length; i++)
            listByteRaw.add(copyOf[i]);

        // Counts 0xF7 headers met in this call; each queued frame stores the count so far as
        // pcktLInd.
        int pcktCntRaw = 0;
        deltByteRawData();

        // One pass per frame: read the three header bytes, log known types, classify, then queue
        // the whole frame or stop. An unknown header drops one byte and stops; the rest is
        // resynchronised and tried on the next call.
        while(listByteRaw.size() >=3) {
            Constants.BLEDataType pcktType = Constants.BLEDataType.REPLY_RAW_UNDEFINED__;

            try {
                if(listByteRaw.size() < 3)
                    break;

                header__ = listByteRaw.get(0).byteValue();
                command_ = listByteRaw.get(1).byteValue();
                lenPckt_ = listByteRaw.get(2).byteValue();
                // lenTotal includes the three header bytes, so a length byte of 0x0D means a
                // 16-byte frame.
                lenTotal = lenPckt_ + 3;

                if(header__ == (byte)0xF7)
                    pcktCntRaw++;

                if(header__ == Constants.PCKT_RAW_DATA[0] && command_ == Constants.PCKT_RAW_DATA[1] && lenPckt_ == Constants.PCKT_RAW_DATA[2]) {
                    // raw data packets are not logged
                } else if(header__ == Constants.PCKT___FW_VER[0] && command_ == Constants.PCKT___FW_VER[1] && lenPckt_ == Constants.PCKT___FW_VER[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT___FW_VER): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if(header__ == Constants.PCKT_MAC_ADDR[0] && command_ == Constants.PCKT_MAC_ADDR[1] && lenPckt_ == Constants.PCKT_MAC_ADDR[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_MAC_ADDR): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if(header__ == Constants.PCKT_CALIBRAT[0] && command_ == Constants.PCKT_CALIBRAT[1] && lenPckt_ == Constants.PCKT_CALIBRAT[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_CALIBRAT): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if(header__ == Constants.PCKT_IMAGE_ID[0] && command_ == Constants.PCKT_IMAGE_ID[1] && lenPckt_ == Constants.PCKT_IMAGE_ID[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_IMAGE_ID): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if(header__ == Constants.PCKT_IMAGE_ID_LANVAZO2[0] && command_ == Constants.PCKT_IMAGE_ID_LANVAZO2[1] && lenPckt_ == Constants.PCKT_IMAGE_ID_LANVAZO2[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_IMAGE_ID_LANVAZO2): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if(header__ == Constants.PCKT_WRITEIMG[0] && command_ == Constants.PCKT_WRITEIMG[1] && lenPckt_ == Constants.PCKT_WRITEIMG[2]) {
                    // write image packets are not logged
                } else if(header__ == Constants.PCKT_WRITEIMG_LANVAZO2[0] && command_ == Constants.PCKT_WRITEIMG_LANVAZO2[1] && lenPckt_ == Constants.PCKT_WRITEIMG_LANVAZO2[2]) {
                    // write image packets are not logged
                } else if(header__ == Constants.PCKT__BATTERY[0] && command_ == Constants.PCKT__BATTERY[1] && lenPckt_ == Constants.PCKT__BATTERY[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__BATTERY): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if(header__ == Constants.PCKT_CHARGING[0] && command_ == Constants.PCKT_CHARGING[1] && lenPckt_ == Constants.PCKT_CHARGING[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_CHARGING): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if(header__ == Constants.PCKT____SLEEP[0] && command_ == Constants.PCKT____SLEEP[1] && lenPckt_ == Constants.PCKT____SLEEP[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT____SLEEP): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if(header__ == Constants.PCKT__WAKE_UP[0] && command_ == Constants.PCKT__WAKE_UP[1] && lenPckt_ == Constants.PCKT__WAKE_UP[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__WAKE_UP): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if(header__ == Constants.PCKT_POWEROFF[0] && command_ == Constants.PCKT_POWEROFF[1] && lenPckt_ == Constants.PCKT_POWEROFF[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_POWEROFF): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if(header__ == Constants.PCKT_INACTIVE[0] && command_ == Constants.PCKT_INACTIVE[1] && lenPckt_ == Constants.PCKT_INACTIVE[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_INACTIVE): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if(header__ == Constants.PCKT__BTN_CLK[0] && command_ == Constants.PCKT__BTN_CLK[1] && lenPckt_ == Constants.PCKT__BTN_CLK[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__BTN_CLK): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                } else if(header__ == Constants.PCKT_GYROMAGN[0] && command_ == Constants.PCKT_GYROMAGN[1] && lenPckt_ == Constants.PCKT_GYROMAGN[2]) {
                    // gyro/magnetometer packets are not logged
                } else {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_UNDEFINED): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                }

                // INCOMPLETE when the queue holds fewer than lenTotal bytes, so a frame split over
                // two notifications waits in listByteRaw for the next call.
                pcktType = dtctPcktRawData(header__, command_, lenPckt_, lenTotal);


                // In device info mode, only battery replies are handed on: any other whole packet is
                // dropped, and the scan goes on with the bytes after it.
                if (isDeviceInfoMode && pcktType != Constants.BLEDataType.REPLY_BATTERY________
                        && pcktType != Constants.BLEDataType.REPLY_RAW_UNDEFINED__ && listByteRaw.size() >= lenTotal){
                    // The dropped frame is removed whole, then deltByteRawData finds the next
                    // header.
                    listByteRaw.subList(0, lenTotal).clear();
                    deltByteRawData();
                    continue;
                }

                // A no-motion indication during play stops play, idles the sensor, releases ready,
                // cancels the shot and sends <IND_SLEEP>; the return leaves the indication frame
                // and any queued packets in their lists until the next call.
                if (pcktType == Constants.BLEDataType.INDICATION_NO_MOTION_){

                    if (MessageHandler.isPlay){
                        MessageHandler.isPlay = false;
                        MessageHandler.isReady = false;
                        mGolfinAgent.stopApp();
                        setSensorIdle();
                        MessageHandler.processReadyRelease();
                        MessageHandler.processShotCancel();
                        SendMsgToApp("<IND_SLEEP>|</IND_SLEEP>");
                        return;
                    }
                    if (MessageHandler.isPlay){
                        if (counter_INACTIVE < 5){
                            counter_INACTIVE +=1;
                            if (counter_INACTIVE == 5){
                                SendMsgToApp("<IND_INACTIVE>|</IND_INACTIVE>");
                            }
                            if (!isTutorMode){
                                if (Constants.CONTENT_TYPE.equals("Lanvazo") || testActivityProxy != null)
                                    mGolfinAgent.startPlayMode(club_id);
                            }
                            else{
                                counter_INACTIVE = 0;
                                if (Constants.CONTENT_TYPE.equals("Lanvazo") || testActivityProxy != null){
                                    SENSOR_STATE = "IN_MOTION";

                                    Instance.setPracticeMode(isTutorMode);
                                    Instance.startPlay("D1", "N", "T" );

                                    listByteRawAll.clear();
                                    listByteRaw.clear();
                                    listPcktRaw.clear();
                                    return;
                                }
                            }

                        }

                        listByteRawAll.clear();
                        listByteRaw.clear();
                        listPcktRaw.clear();
                        SENSOR_STATE = "NO_MOTION";
                        return;
                    }
                }

                // Every known type moves its whole frame from listByteRaw to listPcktRaw;
                // add_ListPcktRaw moves nothing when fewer than lenTotal bytes are queued.
                switch (pcktType)
                {
                    case REPLY_MAC_ADDRESS____:
                    case REPLY_FIRMWARE_VER___:
                    case REPLY_CALIBRATION____:
                    case REPLY_IMAGE_ID_______:
                    case REPLY_WRITE_IMAGE____:
                    case REPLY_BATTERY________:
                    case REPLY_CHARGING_______:
                    case INDICATION_SLEEP_____:
                    case INDICATION_WAKE_UP___:
                    case INDICATION_POWER_OFF_:
                    case INDICATION_NO_MOTION_:
                    case REPLY_BUTTON_CLICK___:
                    case REPLY_GYRO_MAGN______:
                    case REPLY_RAW_DATA_______:
                        add_ListPcktRaw(command_, lenTotal, pcktCntRaw);
                        break;

                    case REPLY_RAW_UNDEFINED__:
                        Log.i(TAG, "REPLY_RAW_UNDEFINED__(a) : " + String.format("%02X", header__) + " : " + String.format("%02X", command_) + " : " + String.format("%02X", lenPckt_) + " size: " + String.format("%03d", listByteRaw.size()));
                        listByteRaw.remove(0);

                        break;

                    default:

                        break;
                }

            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

            // These three types leave the rest of the queue for the next call; after a queued
            // frame, deltByteRawData moves on to the next 0xF7.
            if(pcktType == Constants.BLEDataType.REPLY_RAW_INCOMPLETE_) {
                break;
            }
            if(pcktType == Constants.BLEDataType.REPLY_RAW_CONTINUE___) {
                break;
            }
            if(pcktType == Constants.BLEDataType.REPLY_RAW_UNDEFINED__) {
                break;
            }

            deltByteRawData();
        }

        // Second stage: dispatch queued frames in order. Each body, the frame without its 3 header
        // bytes, goes to processMessageBody with the type's ordinal; any failure empties the rest
        // of the list.
        while(listPcktRaw.size() > 0) {

            if(listPcktRaw.get(0) == null) {
                listPcktRaw.clear();
                break;
            }
            // A frame holding fewer bytes than its recorded length is dropped without dispatch.
            if(listPcktRaw.get(0).pcktData.length < listPcktRaw.get(0).pcktLent) {
                listPcktRaw.remove(0);
                continue;
            }

            try {
                if(listPcktRaw.size() < 1)
                    break;
                Constants.BLEDataType pcktType = getPcktType(listPcktRaw.get(0).pcktData[0], listPcktRaw.get(0).pcktData[1], listPcktRaw.get(0).pcktData[2]);

                if(listPcktRaw.size() < 1)
                    break;
                // Sized by the frame's length byte, which equals pcktLent - 3 for frames built by
                // add_ListPcktRaw.
                byte[] pcktData = new byte[(int) listPcktRaw.get(0).pcktData[2]];
                if(listPcktRaw.size() < 1)
                    break;

                int pcktLent = listPcktRaw.get(0).pcktLent - 3;
                System.arraycopy(listPcktRaw.get(0).pcktData, 3, pcktData, 0, pcktLent);
                listPcktRaw.remove(0);
                // In the NO_MOTION sensor state every frame is dispatched as a no-motion
                // indication, whatever its own type.
                if (!SENSOR_STATE.equals("NO_MOTION")){
                    messageHandler.processMessageBody(pcktType.ordinal(), pcktData, pcktLent);
                }
                else{
                    pcktType = Constants.BLEDataType.INDICATION_NO_MOTION_;
                    messageHandler.processMessageBody(pcktType.ordinal(), pcktData, pcktLent);
                }
            } catch (Exception e) {
                listPcktRaw.clear();
                Log.e(TAG, e.toString());
            }
        }
    }


    /*
     * Raw sensor packet handling: incoming BLE bytes are queued, each packet is
     * identified by its header, command and length and logged, and complete
     * raw-data packets are handed on to the message handler.
     */
    @RequiresApi(api = 21)
    public static void parseReceivedDataEx(byte[] value) {

        // Same role as pcktCntRaw: counts 0xF7 headers in this call and is stored with each queued
        // frame.
        int saveTag_minus7 = 0;

        byte[] newByteRawData = Arrays.copyOf(value, value.length);
        for (int i = 0; i < newByteRawData.length; i++) {
            listByteRawEx.add(newByteRawData[i]);
        }

        deltByteRawDataEx();
        // Same framing as parseReceivedData, on the Ex queues, but without device-info filtering
        // or no-motion handling.
        while (listByteRawEx.size() > 2) {

            BLEDataType pcktType = BLEDataType.REPLY_RAW_UNDEFINED__;
            try {
                if (listByteRawEx.size() < 3) {
                    break;
                }

                header__ = listByteRawEx.get(0).byteValue();
                command_ = listByteRawEx.get(1).byteValue();
                lenPckt_ = listByteRawEx.get(2).byteValue();
                lenTotal = lenPckt_;
                lenTotal += 3;

                if (header__ == (byte) 0xF7) {
                    saveTag_minus7++;
                }

//---------------------------------------------------------------------------------------------------------------------
                if (header__ == PCKT_RAW_DATA[0] && command_ == PCKT_RAW_DATA[1] && lenPckt_ == PCKT_RAW_DATA[2]) {

                } else if (header__ == PCKT___FW_VER[0] && command_ == PCKT___FW_VER[1] && lenPckt_ == PCKT___FW_VER[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT___FW_VER): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));

                } else if (header__ == PCKT_MAC_ADDR[0] && command_ == PCKT_MAC_ADDR[1] && lenPckt_ == PCKT_MAC_ADDR[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_MAC_ADDR): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));

                } else if (header__ == PCKT_CALIBRAT[0] && command_ == PCKT_CALIBRAT[1] && lenPckt_ == PCKT_CALIBRAT[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_CALIBRAT): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));

                } else if (header__ == PCKT_IMAGE_ID[0] && command_ == PCKT_IMAGE_ID[1] && lenPckt_ == PCKT_IMAGE_ID[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_IMAGE_ID): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));

                } else if (header__ == PCKT_IMAGE_ID_LANVAZO2[0] && command_ == PCKT_IMAGE_ID_LANVAZO2[1] && lenPckt_ == PCKT_IMAGE_ID_LANVAZO2[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_IMAGE_ID_LANVAZO2): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));

                } else if (header__ == PCKT_WRITEIMG[0] && command_ == PCKT_WRITEIMG[1] && lenPckt_ == PCKT_WRITEIMG[2]) {

                } else if (header__ == PCKT_WRITEIMG_LANVAZO2[0] && command_ == PCKT_WRITEIMG_LANVAZO2[1] && lenPckt_ == PCKT_WRITEIMG_LANVAZO2[2]) {

                } else if (header__ == PCKT__BATTERY[0] && command_ == PCKT__BATTERY[1] && lenPckt_ == PCKT__BATTERY[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__BATTERY): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));

                } else if (header__ == PCKT_CHARGING[0] && command_ == PCKT_CHARGING[1] && lenPckt_ == PCKT_CHARGING[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_CHARGING): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));

                } else if (header__ == PCKT____SLEEP[0] && command_ == PCKT____SLEEP[1] && lenPckt_ == PCKT____SLEEP[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT____SLEEP): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));

                } else if (header__ == PCKT__WAKE_UP[0] && command_ == PCKT__WAKE_UP[1] && lenPckt_ == PCKT__WAKE_UP[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__WAKE_UP): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));

                } else if (header__ == PCKT_POWEROFF[0] && command_ == PCKT_POWEROFF[1] && lenPckt_ == PCKT_POWEROFF[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_POWEROFF): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));

                } else if (header__ == PCKT_INACTIVE[0] && command_ == PCKT_INACTIVE[1] && lenPckt_ == PCKT_INACTIVE[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT_INACTIVE): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));

                } else if (header__ == PCKT__BTN_CLK[0] && command_ == PCKT__BTN_CLK[1] && lenPckt_ == PCKT__BTN_CLK[2]) {
                    Log.d(TAG, "DATA FROM SENSOR (PCKT__BTN_CLK): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));

                } else if (header__ == PCKT_GYROMAGN[0] && command_ == PCKT_GYROMAGN[1] && lenPckt_ == PCKT_GYROMAGN[2]) {

                } else {
                    Log.d(TAG, "DATA FROM SENSOR EX (PCKT_UNDEFINED): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                }
//---------------------------------------------------------------------------------------------------------------------
                pcktType = dtctPcktRawDataEx(header__, command_, lenPckt_, lenTotal);
                switch (pcktType) {
                    case REPLY_RAW_UNDEFINED__:

                        Log.i(TAG, "REPLY_RAW_UNDEFINED__(b) : " + String.format("%02X", header__) + " : " + String.format("%02X", command_) +
                                " : " + String.format("%02X", lenPckt_) + " size: " + String.format("%03d", listByteRawEx.size()));
                        listByteRawEx.remove(0);
                        break;
                    case REPLY_FIRMWARE_VER___:
                    case REPLY_MAC_ADDRESS____:
                    case REPLY_CALIBRATION____:
                    case REPLY_IMAGE_ID_______:
                    case REPLY_WRITE_IMAGE____:
                    case REPLY_BATTERY________:
                    case REPLY_CHARGING_______:
                    case INDICATION_SLEEP_____:
                    case INDICATION_WAKE_UP___:
                    case INDICATION_POWER_OFF_:
                    case INDICATION_NO_MOTION_:
                    case REPLY_BUTTON_CLICK___:
                    case REPLY_GYRO_MAGN______:
                    case REPLY_RAW_DATA_______:
                        add_ListPcktRawEx(command_, lenTotal, saveTag_minus7);
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
            // Incomplete, too short or unknown input leaves the rest of the queue for the next
            // call.
            if (pcktType == BLEDataType.REPLY_RAW_INCOMPLETE_ || pcktType == BLEDataType.REPLY_RAW_CONTINUE___
                    || pcktType == BLEDataType.REPLY_RAW_UNDEFINED__) {
                break;
            }
            deltByteRawDataEx();
        }

        while (listPcktRawEx.size() > 0) {

            if (listPcktRawEx.get(0) == null) {
                listPcktRawEx.clear();
                break;
            }

            if (listPcktRawEx.get(0).pcktData.length < listPcktRawEx.get(0).pcktLent) {
                listPcktRawEx.remove(0);
            } else {
                try {
                    if (listPcktRawEx.size() < 1) {
                        break;
                    }
                    BLEDataType pcktType = getPcktType(listPcktRawEx.get(0).pcktData[0], listPcktRawEx.get(0).pcktData[1], listPcktRawEx.get(0).pcktData[2]);
                    int lLen = 0;
                    if (listPcktRawEx.size() < 1) {
                        break;
                    }
                    byte[] pcktData = new byte[listPcktRawEx.get(0).pcktData[2]];

                    if (listPcktRawEx.size() < 1) {
                        break;
                    }
                    lLen = listPcktRawEx.get(0).pcktLent;
                    lLen -= 3;
                    System.arraycopy(listPcktRawEx.get(0).pcktData, 3, pcktData, 0, lLen);
                    listPcktRawEx.remove(0);

                    // Only raw-data frames are dispatched; other whole frames are removed and
                    // dropped.
                    if (pcktType == BLEDataType.REPLY_RAW_DATA_______) {
                        messageHandler.processMessageBody(pcktType.ordinal(), pcktData, lLen);
                    }
                } catch (Exception e) {
                    listPcktRawEx.clear();
                    Log.e(TAG, e.toString());
                }
            }
        }
    }


    /**
     * Removes bytes from the queue front until it starts with 0xF7 or is empty, and returns 0 in
     * every case; e.g. 00 11 F7 0C ... leaves F7 0C .... An exception empties the queue.
     */
    static public int deltByteRawData() {

        try {
            if (listByteRaw.size() > 0) {
                while (true) {

                    if (listByteRaw.get(0) == (byte) 0xF7) {
                        break;
                    } else {
                        listByteRaw.remove(0);
                    }

                    if (listByteRaw.isEmpty()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            listByteRaw.clear();
            Log.e(TAG, e.toString());
        }
        return 0;
    }


    /**
     * Same as deltByteRawData, for listByteRawEx.
     */
    static public int deltByteRawDataEx() {

        try {
            if (listByteRawEx.size() > 0) {
                while (true) {

                    if (listByteRawEx.get(0) == (byte) 0xF7) {
                        break;
                    } else {
                        listByteRawEx.remove(0);
                    }

                    if (listByteRawEx.isEmpty()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            listByteRawEx.clear();
            Log.e(TAG, e.toString());
        }
        return 0;
    }


    /**
     * CONTINUE for fewer than 3 queued bytes, INCOMPLETE for fewer than lenTotal, otherwise the
     * type from getPcktType; e.g. 10 bytes queued for a 16-byte frame give INCOMPLETE.
     */
    static public BLEDataType dtctPcktRawData(byte header, byte command, byte lenPckt, int lenTotal) {

        if (listByteRaw.size() < 3) {
            return BLEDataType.REPLY_RAW_CONTINUE___;
        }
        if (listByteRaw.size() < lenTotal) {
            return BLEDataType.REPLY_RAW_INCOMPLETE_;
        } else {
            return getPcktType(header, command, lenPckt);
        }
    }


    /**
     * Same as dtctPcktRawData, measured on listByteRawEx.
     */
    static public BLEDataType dtctPcktRawDataEx(byte header, byte command, byte lenPckt, int lenTotal) {

        if (listByteRawEx.size() < 3) {
            return BLEDataType.REPLY_RAW_CONTINUE___;
        }
        if (listByteRawEx.size() < lenTotal) {
            return BLEDataType.REPLY_RAW_INCOMPLETE_;
        } else {
            return getPcktType(header, command, lenPckt);
        }
    }


    /**
     * Compares all three header bytes with each Constants.PCKT_* triple; both image-id and both
     * write-image variants map to one type each. No match gives REPLY_RAW_UNDEFINED__, so a known
     * command with an unexpected length byte counts as unknown.
     */
    static public BLEDataType getPcktType(byte header, byte command, byte lenPckt) {

        if (header == PCKT_RAW_DATA[0] && command == PCKT_RAW_DATA[1] && lenPckt == PCKT_RAW_DATA[2]) {
            return BLEDataType.REPLY_RAW_DATA_______;
        } else if (header == PCKT___FW_VER[0] && command == PCKT___FW_VER[1] && lenPckt == PCKT___FW_VER[2]) {
            return BLEDataType.REPLY_FIRMWARE_VER___;
        } else if (header == PCKT_MAC_ADDR[0] && command == PCKT_MAC_ADDR[1] && lenPckt == PCKT_MAC_ADDR[2]) {
            return BLEDataType.REPLY_MAC_ADDRESS____;
        } else if (header == PCKT_CALIBRAT[0] && command == PCKT_CALIBRAT[1] && lenPckt == PCKT_CALIBRAT[2]) {
            return BLEDataType.REPLY_CALIBRATION____;
        } else if (header == PCKT_IMAGE_ID[0] && command == PCKT_IMAGE_ID[1] && lenPckt == PCKT_IMAGE_ID[2]) {
            return BLEDataType.REPLY_IMAGE_ID_______;
        } else if (header == PCKT_IMAGE_ID_LANVAZO2[0] && command == PCKT_IMAGE_ID_LANVAZO2[1] && lenPckt == PCKT_IMAGE_ID_LANVAZO2[2]) {
            return BLEDataType.REPLY_IMAGE_ID_______;
        } else if (header == PCKT_WRITEIMG[0] && command == PCKT_WRITEIMG[1] && lenPckt == PCKT_WRITEIMG[2]) {
            return BLEDataType.REPLY_WRITE_IMAGE____;
        } else if (header == PCKT_WRITEIMG_LANVAZO2[0] && command == PCKT_WRITEIMG_LANVAZO2[1] && lenPckt == PCKT_WRITEIMG_LANVAZO2[2]) {
            return BLEDataType.REPLY_WRITE_IMAGE____;
        } else if (header == PCKT__BATTERY[0] && command == PCKT__BATTERY[1] && lenPckt == PCKT__BATTERY[2]) {
            return BLEDataType.REPLY_BATTERY________;
        } else if (header == PCKT_CHARGING[0] && command == PCKT_CHARGING[1] && lenPckt == PCKT_CHARGING[2]) {
            return BLEDataType.REPLY_CHARGING_______;
        } else if (header == PCKT____SLEEP[0] && command == PCKT____SLEEP[1] && lenPckt == PCKT____SLEEP[2]) {
            return BLEDataType.INDICATION_SLEEP_____;
        } else if (header == PCKT__WAKE_UP[0] && command == PCKT__WAKE_UP[1] && lenPckt == PCKT__WAKE_UP[2]) {
            return BLEDataType.INDICATION_WAKE_UP___;
        } else if (header == PCKT_POWEROFF[0] && command == PCKT_POWEROFF[1] && lenPckt == PCKT_POWEROFF[2]) {
            return BLEDataType.INDICATION_POWER_OFF_;
        } else if (header == PCKT_INACTIVE[0] && command == PCKT_INACTIVE[1] && lenPckt == PCKT_INACTIVE[2]) {
            return BLEDataType.INDICATION_NO_MOTION_;
        } else if (header == PCKT__BTN_CLK[0] && command == PCKT__BTN_CLK[1] && lenPckt == PCKT__BTN_CLK[2]) {
            return BLEDataType.REPLY_BUTTON_CLICK___;
        } else if (header == PCKT_GYROMAGN[0] && command == PCKT_GYROMAGN[1] && lenPckt == PCKT_GYROMAGN[2]) {
            return BLEDataType.REPLY_GYRO_MAGN______;
        }
        return BLEDataType.REPLY_RAW_UNDEFINED__;
    }


    /**
     * Moves pcktLent bytes from the queue front into a new PcktRawData, stamps it with the time
     * and the current pcktCount, appends it and raises pcktCount. Returns 0 in every case; with
     * too few bytes queued nothing moves.
     */
    static public int add_ListPcktRaw(byte pcktType, int pcktLent, int pcktLInd) {

        if (listByteRaw.size() < pcktLent) {
            return 0;
        }

        PcktRawData rawPckt = new PcktRawData();
        int lLen = 0;

        rawPckt.pcktTime = System.currentTimeMillis();
        rawPckt.pcktType = pcktType;
        rawPckt.pcktLent = pcktLent;
        rawPckt.pcktLInd = pcktLInd;
        rawPckt.pcktIndx = pcktCount;
        rawPckt.pcktData = new byte[rawPckt.pcktLent];
        boolean tagEnd = true;
        for (lLen = 0; lLen < pcktLent; lLen++) {
            try {
                if (listByteRaw.size() > 0) {
                    rawPckt.pcktData[lLen] = listByteRaw.get(0);
                    if (listByteRaw.size() < 1) {
                        break;
                    }
                    listByteRaw.remove(0);
                } else {
                    tagEnd = false;
                }
            } catch (Exception e) {
                listByteRaw.clear();
                Log.e(TAG, e.toString());
            }
        }
        if (tagEnd) {
            listPcktRaw.add(rawPckt);
            pcktCount++;
        }
        return 0;
    }


    /**
     * Same as add_ListPcktRaw for the Ex queues; both share pcktCount, so their sequence numbers
     * interleave.
     */
    static public int add_ListPcktRawEx(byte pcktType, int pcktLent, int pcktLInd) {

        if (listByteRawEx.size() < pcktLent) {
            return 0;
        }

        PcktRawData rawPckt = new PcktRawData();
        int lLen = 0;

        rawPckt.pcktTime = System.currentTimeMillis();
        rawPckt.pcktType = pcktType;
        rawPckt.pcktLent = pcktLent;
        rawPckt.pcktLInd = pcktLInd;
        rawPckt.pcktIndx = pcktCount;
        rawPckt.pcktData = new byte[rawPckt.pcktLent];
        boolean tagEnd = true;
        for (lLen = 0; lLen < pcktLent; lLen++) {
            try {
                if (listByteRawEx.size() > 0) {
                    rawPckt.pcktData[lLen] = listByteRawEx.get(0);
                    if (listByteRawEx.size() < 1) {
                        break;
                    }
                    listByteRawEx.remove(0);
                } else {
                    tagEnd = false;
                }
            } catch (Exception e) {
                listByteRawEx.clear();
                Log.e(TAG, e.toString());
            }
        }
        if (tagEnd) {
            listPcktRawEx.add(rawPckt);
            pcktCount++;
        }
        return 0;
    }


	/**
	 * Reports a failed update to the game, then runs the full disconnectDevice on Instance and
	 * informs the test app.
	 */
	public static void updateFirmwareFailed()
	{
		Log.i(TAG, "@>> updateFirmwareFailed.");

		String message = "<" + "BTST" + ">" + "|" + BLE__DEVICE + "_FW_UPDATE_FAILED" + "|" + "</" + "BTST" + ">";
		SendMsgToApp(message);

		// disconnectDevice also unbinds the service, so a new connectDevice is needed afterwards.
		Instance.disconnectDevice();

		if (testActivityProxy!=null){
			Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
			intent.putExtra("str_status", "Services Found and checking FW Done. \r\nupdateFirmwareFailed! Disconnect...");
			mUnityContext.sendBroadcast(intent);
		}
	}

	/**
	 * Marks the connection complete with state 4, stores the device name and reports auth to the
	 * game with a code per name: 00000001 for LANVAZO and GOLFIN, 00000002 for LANVAZO2. Any other
	 * name leaves the message empty. The test app also gets the state and the device's name and
	 * address.
	 */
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


	/**
	 * Sends the idle command through the agent, when one exists, and returns a fixed status text.
	 */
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

	/**
	 * Stops the agent's current app mode before calibration and empties last_message.
	 */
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

	/**
	 * In watch mode it returns without disconnecting or clearing the parser buffers.
	 */
	public static void reset_connection()
	{
		if (isWatchMode == true) return;

		if (BluetoothLeService.instance != null)
			BluetoothLeService.instance.disconnect();

		reset_inputBuffer();
	}

	/**
	 * Calls the service's disconnect_new when the service exists and leaves the parser buffers as
	 * they are.
	 */
	public static void reset_connection_new()
	{
		if (BluetoothLeService.instance != null)
			BluetoothLeService.instance.disconnect_new();
	}


	/**
	 * mM2MeSensorAgent is created by startAgent, so these three need it to have run.
	 */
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


	/**
	 * Request codes 1 and 2 behave alike: RESULT_OK (-1) restarts the service's scan, any other
	 * result reports NOT_FOUND. BluetoothLeService.instance must exist.
	 */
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
					BluetoothLeService.instance.startScanBluetoothDevice(true);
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
					BluetoothLeService.instance.startScanBluetoothDevice(true);
				}
				break;
		}
	}



	/**
	 * Registration for API 26 and above: one receiver registered twice, with the service and
	 * keypad actions not exported and the watch actions exported. onReceive dispatches by action:
	 * watch events to actionWatch*, sensor events to actionBLE* plus an event to Main under
	 * _UPGRADE_, data to bleDataAvailable, and keypad events to <BTST> messages.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private void createFoundBleReceivers()
	{
		// unregisterReceiver removes every registration of the old receiver, both filters
		// included, so one live receiver remains.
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
				// With _UPGRADE_ every event needs Main.mInstance, and without it the event is
				// dropped.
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
					// The analyzer is set up for the watch, then after 100 ms on the receiver's
					// thread the plugin switches to orientation mode.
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
					// NOT_FOUND, CONNECTED and DISCONNECTED all end the scan state and clear
					// firmware-check readiness.
					mScanning = false;
					FirmwareUpdater.isReadyFwCheck = false;
					actionBLEDeviceNotFound();
					if(Main._UPGRADE_) {
						Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___NOT_FOUND, "", "");
					}
				}
				else if (intent.getAction().equals("com.lanvazo.BLE_SERVICE__DISCOVERED")) {
					// Service discovery starts the charging check of BluetoothLeService.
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

						// Reading the device name needs BLUETOOTH_CONNECT on API 31 and above, so
						// without it the event to Main is skipped.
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
					// Only flags are cleared here, and Main is informed under _UPGRADE_.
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
					// Both extra-sensor actions need API 18; below that the event is dropped.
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
		// The second registration is exported so that watch actions from outside the app can
		// arrive.
		mUnityContext.registerReceiver(foundBleReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		mUnityContext.registerReceiver(foundBleReceiver, watchFilter, Context.RECEIVER_EXPORTED);
		Log.e(TAG, "createFoundBleReceivers(...) D.");
	}


	/**
	 * Registration below API 26: one filter with every service, watch and keypad action,
	 * registered not exported through ContextCompat; onReceive handles each action the same way as
	 * the API 26 version.
	 */
	private void createFoundBleReceiversLT() {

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

			ContextCompat.registerReceiver(mUnityContext, foundBleReceiver, foundBleIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		Log.e(TAG, "createFoundBleReceivers(...) D.");
	}


	/**
	 * actionWatchScanning, actionWatchFound and actionWatchConnecting each send a <BTST> status
	 * with the WATCH_DEVICE prefix and mirror it as a state report to the test app; exceptions are
	 * logged.
	 */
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


	/**
	 * Reports the watch node name and id, makes the watch the connected device, clears ready and
	 * play, and resets the club to D1, right-handed, type T before setting up the analyzer.
	 */
	private void actionWatchConnected(Intent intent) {
		try {
			String mNodeName = intent.getStringExtra("node_name");
			String mNodeId = intent.getStringExtra("node_id");
			SendMsgToApp("<BTST>|" + WATCH_DEVICE + "_CONNECTED|" + mNodeName + "|" + mNodeId + "|</BTST>");

			CONNECTED_DEVICE = WATCH_DEVICE;

			if (MessageHandler.isReady) {
				MessageHandler.isReady = false;
			}
			if (MessageHandler.isPlay) {
				MessageHandler.isPlay = false;
			}

			club_id = "D1";

			is_Lefty = "N";
			club_type = "T";
			initAnalyzerWatch(club_id, is_Lefty, club_type);

		} catch(Exception e) {
			Log.e(TAG, "ERROR! actionWatchConnected(...) : " + e.toString());
		}
	}


	/**
	 * Decodes one watch packet into six values and feeds them to the analyzer. In ORIENTATION_MODE
	 * the result only drives orientation output; otherwise result codes trigger ready, release,
	 * cancel or impact messages, and the arc is sent during a swing.
	 */
	private void actionWatchDataAvailable(Intent intent) {
		try {

			byte[] mBuffer = intent.getByteArrayExtra("packet");

			// Six little-endian signed 16-bit values from offset 3, each divided by 1000: bytes E8
			// 03 give 1000 and so 1.0, bytes 18 FC give -1000 and so -1.0. The last three go first
			// to rawDataLoadWatch.
			float fX = ((float) PluginMain.read2BytesFromBuffer(mBuffer, 3)) / 1000.0F;
			float fY = ((float) PluginMain.read2BytesFromBuffer(mBuffer, 5)) / 1000.0F;
			float fZ = ((float) PluginMain.read2BytesFromBuffer(mBuffer, 7)) / 1000.0F;
			float mX = ((float) PluginMain.read2BytesFromBuffer(mBuffer, 9)) / 1000.0F;
			float mY = ((float) PluginMain.read2BytesFromBuffer(mBuffer, 11)) / 1000.0F;
			float mZ = ((float) PluginMain.read2BytesFromBuffer(mBuffer, 13)) / 1000.0F;

			int result = SwingAnalyzer.rawDataLoadWatch(club_id, hand_id,
													mX, mY, mZ,
													fX, fY, fZ);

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

				if (MessageHandler.isInSwing) { //In Swing....
					send2app_SWING_ARC();
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "ERROR! actionWatchDataAvailable(...) : " + e.toString());
		}
	}


	/**
	 * Little-endian 32-bit read at i, e.g. 01 00 00 00 gives 1; returns 0 when the buffer is too
	 * short.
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
	 * Little-endian signed 16-bit read at i: 18 FC gives 0xFC00 | 0x18 = -1000. Returns 0 when the
	 * buffer is too short.
	 */
	private static short read2BytesFromBuffer(byte[] mBuffer, int i) {
		short val = 0;
		try {
			val = (short) ((mBuffer[i + 0 + 1] & 0xFF) << 8);
			val |= (short) (mBuffer[i + 0 + 0] & 0xFF);
		} catch(Exception e) {
			Log.e(TAG, "ERROR! read2BytesFromBuffer(...) : " + e.toString());
			return 0;
		}

		return val;
	}


	/**
	 * Two hex digits and a space per byte, e.g. {0x0F, (byte) 0xF7} gives "0F F7 "; Formatter
	 * prints a negative byte as its unsigned value.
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
	 * Formats the first len bytes; len must not exceed the array length.
	 */
	public static String toHexString(byte[] bytes, int len) {
		StringBuilder sb = new StringBuilder();

		for(int i=0; i<len; i++) {
			sb.append(String.format("%02X ", bytes[i]));
		}
		return sb.toString();
	}


	/**
	 * Handles a reply of the extra motion sensor. The data is cut after its last 0x03 byte, the
	 * byte before that picks the case and the one before it holds the status. A reading (0x26)
	 * decodes three big-endian 16-bit values from bytes 1 to 6, e.g. 01 F4 gives 500, and sends
	 * them unless any equals 65535.
	 */
	private void rcvProtocol(final byte[] bytes) {
		byte [] mBuffer = getDataFromBytes(bytes);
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
				String x = String.valueOf((mBuffer[1 + 0] & 0xFF) << 8 | (mBuffer[1 + 1] & 0xFF));
				String y = String.valueOf((mBuffer[3 + 0] & 0xFF) << 8 | (mBuffer[3 + 1] & 0xFF));
				String z = String.valueOf((mBuffer[5 + 0] & 0xFF) << 8 | (mBuffer[5 + 1] & 0xFF));
				mToast.setText("x : " + x + " / y : " + y + " / z : " + z);
				mToast.show();

				if(!x.equals("65535") && !y.equals("65535") && !z.equals("65535")) {
					SendMsgToApp("<REPLY_EXTREME>|" + x + "|" + y + "|" + z + "|</REPLY_EXTREME>");
				}

				break;
		}
	}


	// Returns the bytes up to and including the last 0x03 byte, or null if there is none.
	private byte[] getDataFromBytes(byte[] bs) {
		// Scans from the end: for 05 03 26 03 09, i = 1 finds the 03 at index 3 and returns the
		// first four bytes.
		for (int i = 0; i < bs.length; i++) {
			if (bs[bs.length - i - 1] == 3) {
				byte[] trimmed = new byte[bs.length - i];
				System.arraycopy(bs, 0, trimmed, 0, bs.length - i);
				return trimmed;
			}
		}
		return null;
	}


	/**
	 * Called when the extra sensor's services are discovered: enables notifications on a fixed
	 * characteristic of the fifth supported service, waits 1 s on the calling thread, then
	 * initializes the sensor through the agent only if notification setup succeeded.
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void readyMeasurement(){

		if(mToast == null)
			mToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
		mToast.setText("Init Request!");
		mToast.show();

		// service->char->action
		List<BluetoothGattService> mServices_Get = BluetoothLeService
				.instance.getSupportedGattServicesFromM2MeSensor();
		BluetoothGattService gattService = mServices_Get.get(4);
		BluetoothGattCharacteristic cc_ = gattService
				.getCharacteristic(UUID
						.fromString("f000bf81-0451-4000-b000-000000000000"));

		boolean isDone = BluetoothLeService.instance
				.setCharacteristicNotification_M2MeSensor(cc_);

		Log.e("mtome", "result : " + isDone);

		try {
			Thread.sleep(1000);
			if (isDone) {
				initM2MeSensor();
			}

		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

	}


	/**
	 * Each actionBLEDevice* status method sends a <BTST> message with the BLE__DEVICE prefix and
	 * mirrors it as a state report to the test app when one is set.
	 */
	private void actionBLEDeviceScanning() {
		SendMsgToApp("<BTST>|" + BLE__DEVICE + "_SCANNING|</BTST>");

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

	
	/**
	 * A new connection ends any ready or play state left over, as disconnectDevice does, but sends
	 * no connected message itself.
	 */
	private void actionBLEDeviceConnected() {

		if (MessageHandler.isReady) {
			SendMsgToApp("<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>");

			MessageHandler.isReady = false;
		}

		if (MessageHandler.isPlay) {
			SendMsgToApp("<REPLY_SHOT_CANCEL>|</REPLY_SHOT_CANCEL>");

			if (testActivityProxy != null) {
				Intent intent = new Intent(
						"com.lanvazo.TESTAPP_____SHOT_REPORT");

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


	/**
	 * Starts the firmware check; then TruMini loads local analyzer parameters, while other devices
	 * wait 100 ms, ask for battery and check both tuners. The device name is stored for the header
	 * parser's messages.
	 */
	private void actionBLEDeviceFwChecking() {
		mFirmwareUpdater.checkFirmware();

		if (PluginMain.BLE__DEVICE == "TRUMINI") {

			SwingAnalyzer.setParamLCL(INTER_LIB__);

		} else {
			try {
				Thread.sleep(100);

				PluginMain.Instance.getBatteryLevel();

			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			mPHI_Tuner_Club.checkTuner("PHI", 0);
			mPHI_Tuner_Ball.checkTuner("PHI", 0);

		}

		remote_device = BluetoothLeService.instance
				.getDeviceName();
	}


	private void actionBLEDeviceDisconnected() {
		disconnectDevice();
	}


	/**
	 * actionFirmwareFailed and actionFirmwareUpdated send the result with the BLE__DEVICE prefix
	 * and report it to the test app.
	 */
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


	/**
	 * Routes one notification to a parser. With the watch connected the bytes come from the
	 * "packet" extra, otherwise from the EXTRA_DATA extra; missing or empty data is ignored.
	 * isActive_BetaTest, true by default, picks the queue-based parser; otherwise the header
	 * parser tags errors with remote_device.
	 */
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private void bleDataAvailable(Intent intent) {
		final byte[] packetData = intent
				.getByteArrayExtra("com.lanvazo.bluetooth.le.EXTRA_DATA");

		if(PluginMain.CONNECTED_DEVICE == PluginMain.WATCH_DEVICE){

			final byte[] packet_Watch = intent
					.getByteArrayExtra("packet");

			if(packet_Watch != null && packet_Watch.length > 0) {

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


	/**
	 * Joins two bytes, low first, through MyMath.getInt2, casts to short and divides by 1000; any
	 * exception gives 0.
	 */
	float bytes2float(byte lsb_, byte msb_) {
		short f_ = 0;
		try {
			f_ = (short) MyMath.getInt2(new byte[] { lsb_, msb_ });
		} catch (Exception e) {
			return 0;
		}
		return (float) f_ / (float) 1000.0;
	}


	/**
	 * Handles keypad notifications; other lengths or headers are ignored, and null data is logged.
	 */
	private void bleKeypadAvailable(Intent intent) {

		final byte[] packetData = intent
				.getByteArrayExtra("com.lanvazo.KEYPAD_______EXTRA_DATA");

		if (packetData != null) {

			// A 4-byte frame F7 89 01 k sends the key name for k from 0x00 to 0x0B; other k values
			// send nothing.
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

			// A 16-byte frame F7 88 0D carries 12 data bytes; the first six give acceleration on
			// three axes, whose magnitude feeds the five-sample windows for peak and valley
			// detection.
			if ((packetData.length == 16)
					&& (packetData[0] == (byte) 0xF7)
					&& (packetData[1] == (byte) 0x88)
					&& (packetData[2] == (byte) 0x0D)) {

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

				// Only the first six of the twelve bytes are converted here.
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

				// indxAcclMin counts samples since the last peak.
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

					// The middle sample is the peak; magnitudes 1.0, 1.5, 2.4, 1.8 and 1.1 give
					// 2.4.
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

				// Once both a peak and a valley are found, the pair is reset. A swing is reported
				// only when they differ by at least 1.5: peak 2.4 and valley 0.6 differ by 1.8 and
				// send "<REPLY_EXTREME>|1|0|ms|</REPLY_EXTREME>", where ms is the millisecond
				// field of the current time (0 to 999).
				if (foundMagnAcclMax && foundMagnAcclMin) {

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

		// Keeps this fragment object when the activity is recreated, so its instance fields
		// survive a configuration change.
		setRetainInstance(true);
	}


	@Override
	public void onStart() {
		super.onStart();
	}


	/**
	 * True when either GPS or network location is enabled.
	 */
	public boolean checkLocationServicesStatus(Context mContext) {
		LocationManager locationManager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}


	/**
	 * Builds the dialog once; "Settings" opens the location settings with request code 2001 and
	 * "Cancel" closes it. The dialog is shown whenever it is not already showing.
	 */
	private void showDialogForLocationServiceSetting(Activity mActivity) {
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

		// From API 31 both values stay 1, not PERMISSION_GRANTED (0), so the request below always
		// runs there.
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

			// Only permissionArr[0] decides whether the rationale toast is shown; both branches
			// make the same request with code 100.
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


	// <|-- PERMISSION -->
	public static int hasPermissions(Context context, String... permissions) {
		// Returns 0 below API 23 or when every permission given is granted. At the first one not
		// granted it toasts, requests the fixed newer or legacy set with code 100 and returns -2
		// when no rationale is to be shown, or -1 when one is; exceptions are printed and give 0.
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				return 0;
			}
			if (context != null && permissions != null) {
				for (String permission : permissions) {
					if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {

						// No rationale to show: the 'Don't ask again' option is active
						if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
							Toast.makeText(mUnityContext, "'Dont’ ask again' option is activated for Location/Storage " +
									"Services. Please enable services in Settings to continue.", Toast.LENGTH_LONG).show();
							//Requests permission again.
							if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
								ActivityCompat.requestPermissions(mActivity, PERMISSIONS, 100);
							}else {
								ActivityCompat.requestPermissions(mActivity, PERMISSIONS_LEGACY, 100);
							}
							return -2;
						} else {
							Toast.makeText(mUnityContext, "This app requires that Location/Storage Services be enabled for Bluetooth Low Energy devices. Please enable services in Settings to continue.",Toast.LENGTH_LONG).show();
							//Requests permission again.
							if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
								ActivityCompat.requestPermissions(mActivity, PERMISSIONS, 100);
							}else {
								ActivityCompat.requestPermissions(mActivity, PERMISSIONS_LEGACY, 100);
							}
							return -1;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}


	/**
	 * Called when the user presses the allow button or the dont allow button.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults){
		// Only request code 100 is handled below; every other code returns at once.
		if (requestCode != 100) {
			if (requestCode == 100) {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					accessStorage();
				} else {
					Toast.makeText(mActivity, "Storage permission denied", Toast.LENGTH_SHORT).show();
				}
			}
			return;
		}
		// Only the first grant result is checked. On denial the app gets
		// "<BTST>|LANVAZO_PERMISSION_REQUIRED|</BTST>" when BLE__DEVICE keeps its default.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Log.i(TAG, "@>> shouldShowRequestPermissionRationale : TRUE");
		} else {
			Log.i(TAG, "@>> shouldShowRequestPermissionRationale : FALSE");
			SendMsgToApp("<BTST>|" + BLE__DEVICE + "_PERMISSION_REQUIRED|</BTST>");
			Toast.makeText(mUnityContext, "LANVAZO_PERMISSION_REQUIRED", Toast.LENGTH_LONG).show();
		}
	}


	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static void startPlugin(Activity activity) {
		// Entry for a host activity without the game engine: turns Unity messaging off, creates
		// the instance, stores the activity and its context, records which companion packages are
		// installed, gets the LE scanner, reports the API version (logged only, as messaging is
		// off) and starts the agents. The fragment is not attached, so its lifecycle callbacks do
		// not run.
		if( activity == null ) return;

		is_running_on_unity = false;

		Log.i(TAG, " ");
		Log.i(TAG, " ");
		Log.i(TAG, " ");
		Log.i(TAG, msgStrt + String.format("%s", "API: startPlugin -> Loading... ")
				+ "Release ID: 1.0.13.2" + msgFnsh);

		initateInstance();

		mActivity = activity;
		mUnityContext = (Context)activity.getApplicationContext();
		Instance.isWGTinstalled();
		Instance.isAngryBirdieInstalled();
		Instance.getBluetoothAdapterAndLeScanner();
		SendMsgToApp("<API_INFO>|1.0.13.2|</API_INFO>");
		Instance.startAgent();
	}


	/**
	 * Uses the default game object and method names.
	 */
	public static void startPlugin() {
		startPlugin("SwingManager", "onReceivedBluetoothMessage");
	}


	/**
	 * Game entry: starts Main first when _UPGRADE_ needs it on API 23 and above, creates the
	 * instance, records the message target, attaches the fragment, reports the API version, starts
	 * the agents, logs memory, sets up BLeControl and enables analyzer logging.
	 */
	public static void startPlugin(String unity_gameobject_name, String unity_method_name) {
		Log.i(TAG, msgStrt + String.format("%s", "API: Plugin -> Loading... A (simulation) ")
				+ "Release ID: 1.0.13.2" + msgFnsh);

		if( Main._UPGRADE_ && Main.mInstance == null
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			Main.startPlugin();

		initateInstance();

		unityGameObject = unity_gameobject_name;
		unityMessageObject = unity_method_name;

		mUnityContext = UnityPlayer.currentActivity.getApplicationContext();
		// startAgent below builds another FirmwareUpdater that replaces this one.
		mFirmwareUpdater = new FirmwareUpdater(mUnityContext);
		is_running_on_unity = true;

		mActivity = UnityPlayer.currentActivity;

		// commit() is asynchronous, so the fragment's onCreate runs after this method has moved
		// on.
		mActivity.getFragmentManager().beginTransaction().add(Instance, TAG).commit();
		SendMsgToApp("<API_INFO>|1.0.13.2|</API_INFO>");
		Instance.startAgent();
		Instance.getMemoryUsage();
		startPlugin_BETA();
		// Mode 90 is what logDataDevMode and logPcktDevMode require before they return data.
		Instance.setDevMode(PluginMain.DEV_MODE.LOG_SA_LIB.getValue(),"SWING ANALYZER LOGGING ENABLED");
	}


	public static void startPlugin(String unity_gameobject_name, String unity_method_name, String param) {
		// The parameter must be stored before startPlugin so connectDevice sees it.
		extraParamPlugin = param;
		startPlugin(unity_gameobject_name, unity_method_name);
	}


	// <|-- LANVAZO -->
	public String getDeviceState() {
		// show verbose log
		Log.i(TAG, msgStrt + String.format("%-32s", "API: getDeviceState") + msgFnsh);

		// While scanning it only sends SCANNING again. Otherwise it opens a 3 s window in which
		// SendMsgToApp keeps battery and charging replies, asks for battery, and deviceCheckTimer
		// then reports CONNECTED, CHARGING or DISCONNECTED; other messages to the game are dropped
		// during the window.
		if ( mScanning ) {
			actionBLEDeviceScanning();

			return "@>> Device scanning...";
		} else {
			isCheckingDeviceState = true;
			messageDeviceState = "";
			reset_inputBuffer();
			if (mGolfinAgent != null) {
				mGolfinAgent.getBattery();
			}
			deviceCheckTimer();

			return "@>> getDeviceState command is sent.";
		}
	}


	// <|-- LANVAZO -->
	public void add_ClubSelection(String param) {
		// Shifts the history one slot left and puts param last, so slot 5 is always the newest;
		// after D1 then I7, the last two slots hold D1 and I7. The array is static though reached
		// through this.
		this.clubSelection[0] = this.clubSelection[1];
		this.clubSelection[1] = this.clubSelection[2];
		this.clubSelection[2] = this.clubSelection[3];
		this.clubSelection[3] = this.clubSelection[4];
		this.clubSelection[4] = this.clubSelection[5];
		this.clubSelection[5] = param;

		Log.d(TAG, "Insert list of selected clubs: " + this.clubSelection[0] + ", " + this.clubSelection[1] + ", " + this.clubSelection[2] + ", " + this.clubSelection[3] + ", " + this.clubSelection[4] + ", " + this.clubSelection[5] + ", ");
		appendAPILog("Insert list of selected clubs: " + this.clubSelection[0] + ", " + this.clubSelection[1] + ", " + this.clubSelection[2] + ", " + this.clubSelection[3] + ", " + this.clubSelection[4] + ", " + this.clubSelection[5] + ", ", false);
	}


	// <|-- LANVAZO -->
	public void del_ClubSelection() {
		// Empties all six slots, so the tuner sequence must be chosen again from the start.
		this.clubSelection[0] = "";
		this.clubSelection[1] = "";
		this.clubSelection[2] = "";
		this.clubSelection[3] = "";
		this.clubSelection[4] = "";
		this.clubSelection[5] = "";

		Log.d(TAG, "Clear list of selected clubs: " + this.clubSelection[0] + ", " + this.clubSelection[1] + ", " + this.clubSelection[2] + ", " + this.clubSelection[3] + ", " + this.clubSelection[4] + ", " + this.clubSelection[5] + ", ");
	}


	// <|-- LANVAZO -->
	public void procClubSelection() {
		// club sequence that activates the tuner test mode
		if (this.clubSelection[0].equals("I9") && this.clubSelection[1].equals("I8") && this.clubSelection[2].equals("D1") && this.clubSelection[3].equals("I7") && this.clubSelection[4].equals("I4") && this.clubSelection[5].equals("PW")) {
			// The six clubs must be chosen in this exact order with nothing between; since the
			// check runs after each startPlay, a seventh club shifts I9 out. Activation clears
			// isLoadedParam and checks both tuners again.
			Log.e(TAG, "TUNER TEST MODE ACTIVATED!");
			isTestingTuner = true;

			isLoadedParam = false;
			mPHI_Tuner_Club.checkTuner("PHI", 0);
			mPHI_Tuner_Ball.checkTuner("PHI", 0);
		}
	}


	// <|-- LANVAZO -->
	@NonNull
	public static String appendAPILog(String param, boolean opt) {
		// opt false adds a new line with a timestamp and TAG, opt true appends the text as it is,
		// as getAPILog does for native log text; the whole log is returned.
		String logToSave;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		logToSave = formatter.format(date);

		if( !opt )
			apiLog += "\n" + logToSave + " " + TAG + ": " + param;
		else
			apiLog += param;

		return apiLog;
	}


	// <|-- LANVAZO -->
	@NonNull
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public String startPlay(String club_id, String is_Lefty, String club_type, float inp_distance) {
		// Runs the three-argument startPlay, then sets the target distance, which happens on the
		// watch and Main paths too.
		if ( swingAnalyzerObj == null )
			swingAnalyzerObj = new SwingAnalyzer();

		this.startPlay(club_id, is_Lefty, club_type);
		SwingAnalyzer.setTargetDistance(inp_distance);
		return "@>> startPlay command is sent.";
	}


	// <|-- LANVAZO -->
	@NonNull
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public String startPlay(String club_id, String club_type, float inp_distance) {
		// Maps club ids without their own tuning to a supported one, always right-handed ("N"):
		// W2, H2, H3 and I1 become W3; W4, H4, H5 and I2 become W5; W6 to W9 become I3 to I6; GW
		// becomes AW and LW becomes SW. Any other id is used as given.
		if ( null == swingAnalyzerObj )
			swingAnalyzerObj = new SwingAnalyzer();

		String valid_club_id;

		if (club_id.equals("W2")) {
			// WOOD
			valid_club_id = "W3";
			this.startPlay(valid_club_id, "N", club_type);
		} else if (club_id.equals("W4")) {
			// WOOD
			valid_club_id = "W5";
			this.startPlay(valid_club_id, "N", club_type);
		} else if (club_id.equals("W6")) {
			// 3 IRON
			valid_club_id = "I3";
			this.startPlay(valid_club_id, "N", club_type);
		} else if (club_id.equals("W7")) {
			// 4 IRON
			valid_club_id = "I4";
			this.startPlay(valid_club_id, "N", club_type);
		} else if (club_id.equals("W8")) {
			// 5 IRON
			valid_club_id = "I5";
			this.startPlay(valid_club_id, "N", club_type);
		} else if (club_id.equals("W9")) {
			// 6 IRON
			valid_club_id = "I6";
			this.startPlay(valid_club_id, "N", club_type);
		}
		else if (club_id.equals("H2")) {
			// HYBRID
			valid_club_id = "W3";
			this.startPlay(valid_club_id, "N", club_type);
		} else if (club_id.equals("H3")) {
			// HYBRID
			valid_club_id = "W3";
			this.startPlay(valid_club_id, "N", club_type);
		} else if (club_id.equals("H4")) {
			// HYBRID
			valid_club_id = "W5";
			this.startPlay(valid_club_id, "N", club_type);
		} else if (club_id.equals("H5")) {
			// HYBRID
			valid_club_id = "W5";
			this.startPlay(valid_club_id, "N", club_type);
		}
		else if (club_id.equals("I1")) {
			// LONG IRON
			valid_club_id = "W3";
			this.startPlay(valid_club_id, "N", club_type);
		} else if (club_id.equals("I2")) {
			// MID IRON
			valid_club_id = "W5";
			this.startPlay(valid_club_id, "N", club_type);
		}
		else if (club_id.equals("GW")) {
			// GAP WEDGE
			valid_club_id = "AW";
			this.startPlay(valid_club_id, "N", club_type);
		} else if (club_id.equals("LW")) {
			// LOB WEDGE
			valid_club_id = "SW";
			this.startPlay(valid_club_id, "N", club_type);
		} else {
			this.startPlay(club_id, "N", club_type);
		}

		SwingAnalyzer.setTargetDistance(inp_distance);
		return "@>> startPlay command is sent.";
	}


	/*
		Method untuk TEST PENDETEKSI LANGKAH

	 */
	// <|-- LANVAZO -->
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void startStep() {

		// Club "PEDO" sets IS_PEDOMETER in startPlay.
		Instance.startPlay("PEDO","N", "T");
		Log.e(TAG, "startStep() -> OKay");
	}
  /* end of startStep() */


	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void startTestEx() {

		// Club "PEDOTEST" also sets IS_PEDOMETER.
		Instance.startPlay("PEDOTEST","N", "T");
		Log.e(TAG, "Test device data -> OKay");
	}


	// <|-- LANVAZO -->
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void stopStep() {

		// Stops motion through BLeControl when it exists and logs completion.
		if(Instance.mBLeControl != null)
			Instance.mBLeControl.cmdBLeStopMotion(0x00);

		if(listDataLog.size()>1)
		{

			for(int i=0; i<listDataLog.size(); i++)
			{
			}
			FileOutputStream logStream = LogService.logStream;

		}
		else
			Log.e(TAG, "PluginMain.Instance.listDataLog.size() is empty");

		Log.e(TAG, "stopStep() -> OKay");
	}
  /* end of stopStep() */
	// <|-- LANVAZO b -->



	@NonNull
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public String startPlay(String club_id, String is_Lefty) {
		// make sure in default state
		if ( state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE )
			setSensorIdle();

		// redirected
		this.startPlay(club_id, is_Lefty, "T");
		return "@>> startPlay command redirected with club_type = T";
	}


	/**
	 * Ends play and returns the latest shot results as doubles. Club type "R" or "T" uses the
	 * per-type results, any other the default ones. NaN in the first five entries becomes 0, later
	 * entries pass unchanged. The log reads entry 9, so fewer than ten entries make the method
	 * return null.
	 */
	@Nullable
	public double[] getShotResultData() {
		// restore to original state
		if (MessageHandler.isPlay)
			MessageHandler.isPlay = false;

		String cur_time = DateFormat.format("MM-dd hh:mm:ss", System.currentTimeMillis()).toString() + "\t LANVAZO SWING_SEQ [" + swing_seq + "]";
		cur_time += "@>> Shot Result :\t";
		try {
			Log.i(TAG, cur_time);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		try {
			// show verbose log
			Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotResultData") + msgFnsh);

			float[] _shot;

			if( "R".equals(club_type) ) {
				_shot = SwingAnalyzer.getShotResultDataByType(club_type);
			} else if( "T".equals(club_type) ) {
				_shot = SwingAnalyzer.getShotResultDataByType(club_type);
			} else {
				_shot = SwingAnalyzer.getShotResultData();
			}

			double[] _ret = new double[_shot.length];

			for (int i = 0; i < _shot.length; i++)
				_ret[i] = _shot[i];

			for(int i=0; i<5; i++)
				if( Double.isNaN(_ret[i]) )
					_ret[i] = 0.f;

			if ( IS_LANVAZO2 ) {
				Log.e(Constants.APP_TYPE, "<<<<<<<<<< LANVAZO V2 -> RESULT REVERTED");
			}

			String shot_result_ = "2 ----------------------------------------------------------------\r\n";
			shot_result_ += ", Shot result -> Head speed (m/s)             = " + String.format("%3.2f", (_ret[0]+_ret[1])) + "\r\n";
			shot_result_ += ", Shot result -> Face angle (degree)          = " + String.format("%3.2f", (_ret[2])) + "\r\n";
			shot_result_ += ", Shot result -> Attack angle (degree)        = " + String.format("%3.2f", (_ret[3])) + "\r\n";
			shot_result_ += ", Shot result -> Swing path (degree)          = " + String.format("%3.2f", (_ret[4])) + "\r\n";
			shot_result_ += ", Shot result -> Swing tempo (ratio)          = " + String.format("%3.2f", (_ret[5])) + "\r\n";
			shot_result_ += ", Shot result -> Swing backtop (degree)       = " + String.format("%3.2f", (_ret[6])) + "\r\n";
			shot_result_ += ", Shot result -> Back swing time (second)     = " + String.format("%3.2f", (_ret[7])) + "\r\n";
			shot_result_ += ", Shot result -> Down swing time (second)     = " + String.format("%3.2f", (_ret[8])) + "\r\n";
			shot_result_ += ", Shot result -> Hand (1 = RIGHT, 2 = LEFT)   = " + String.format("%3.2f", (_ret[9])) + "\r\n";
			Log.i(TAG, shot_result_);

			// DEBUG
			Log.i(TAG, "@>> getShotResultData() Done!");
			return _ret;
		}
		catch(Exception e) {
			Log.i(TAG, "@>> Exception on getShotResultData() : " + e.getMessage());
			return null;
		}
	}
 /* end of getShotResultData() overloading */

	@Nullable
	public double[] getShotResultData(String param) {
		// restore to original state
		if (MessageHandler.isPlay)
			MessageHandler.isPlay = false;

		// Same as getShotResultData() except that it always reads the default results, whatever
		// the club type.
		String cur_time = DateFormat.format("MM-dd hh:mm:ss", System.currentTimeMillis()).toString() + "\t LANVAZO SWING_SEQ [" + swing_seq + "]";
		cur_time += "@>> Shot Result :\t";
		try {
			Log.i(TAG, cur_time);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		try {
			// show verbose log
			Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotResultData") + msgFnsh);

			float[] _shot = SwingAnalyzer.getShotResultData();
			double[] _ret = new double[_shot.length];

			for (int i = 0; i < _shot.length; i++)
				_ret[i] = _shot[i];

			for(int i=0; i<5; i++)
				if( Double.isNaN(_ret[i]) )
					_ret[i] = 0.f;

			if ( IS_LANVAZO2 ) {
				Log.e(Constants.APP_TYPE, "<<<<<<<<<< LANVAZO V2 -> RESULT REVERTED");

			}

			String shot_result_ = "3 ----------------------------------------------------------------\r\n";
			shot_result_ += ", Shot result -> Head speed (m/s)             = " + String.format("%3.2f", (_ret[0]+_ret[1])) + "\r\n";
			shot_result_ += ", Shot result -> Face angle (degree)          = " + String.format("%3.2f", (_ret[2])) + "\r\n";
			shot_result_ += ", Shot result -> Attack angle (degree)        = " + String.format("%3.2f", (_ret[3])) + "\r\n";
			shot_result_ += ", Shot result -> Swing path (degree)          = " + String.format("%3.2f", (_ret[4])) + "\r\n";
			shot_result_ += ", Shot result -> Swing tempo (ratio)          = " + String.format("%3.2f", (_ret[5])) + "\r\n";
			shot_result_ += ", Shot result -> Swing backtop (degree)       = " + String.format("%3.2f", (_ret[6])) + "\r\n";
			shot_result_ += ", Shot result -> Back swing time (second)     = " + String.format("%3.2f", (_ret[7])) + "\r\n";
			shot_result_ += ", Shot result -> Down swing time (second)     = " + String.format("%3.2f", (_ret[8])) + "\r\n";
			shot_result_ += ", Shot result -> Hand (1 = RIGHT, 2 = LEFT)   = " + String.format("%3.2f", (_ret[9])) + "\r\n";
			Log.i(TAG, shot_result_);

			// DEBUG
			Log.i(TAG, "@>> getShotResultData() Done!");
			return _ret;
		}
		catch(Exception e) {
			Log.i(TAG, "@>> Exception on getShotResultData() : " + e.getMessage());
			return null;
		}
	}
 /* end of getShotResultData() overloading */

	// <|-- LANVAZO -->
	public void logDevMode() {
		// Exceptions are logged with the getShotResultData label.
		try {
			SwingAnalyzer.logDevMode();
		} catch (Exception e) {
			Log.i(TAG, "@>> Exception on getShotResultData() : " + e.getMessage());
		}
	}


    /**
     * Ends play and returns ball speed, back spin, side spin and vertical and horizontal launch
     * angle as doubles; fewer than five values or any other failure give null.
     */
    @Nullable
    public double[] getBallResultData() {
        if(MessageHandler.isPlay) {
            MessageHandler.isPlay = false;
        }
        try {
            Log.i(TAG, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String info;

            Log.i(TAG, msgStrt + String.format("%-32s", "API: getBallResultData") + msgFnsh);
            float[] result = SwingAnalyzer.getBallResultData();
            double tmp[] = new double[result.length];
            for (int i = 0; i < result.length; ++i) {
                tmp[i] = result[i];
            }

            info = "\r\n, Ball result -> Hand                         = " + String.format("%s",  hand_id) + "\r\n";
            info += ", Ball result -> Club Type                    = " + String.format("%s",  club_type) + "\r\n";
            info += ", Ball result -> Club                         = " + String.format("%s",  club_id) + "\r\n";
            info += ", Ball result -> Ball speed (mph)             = " + String.format("%3.2f", tmp[0]) + "\r\n";
            info += ", Ball Result -> Ball back spin (rpm)         = " + String.format("%3.2f", tmp[1]) + "\r\n";
            info += ", Ball Result -> Ball side spin (rpm)         = " + String.format("%3.2f", tmp[2]) + "\r\n";
            info += ", Ball Result -> Ball vertical launch angle   = " + String.format("%3.2f", tmp[3]) + "\r\n";
            info += ", Ball Result -> Ball horizontal launch angle = " + String.format("%3.2f", tmp[4]) + "\r\n";

            Log.i(TAG, info);
            Log.i(TAG, "@>> getBallResultData() Done!");

            return tmp;

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception on getBallResultData() : " + e.getMessage());
        }

        return null;
    }


    /**
     * Ends play and returns the setup, top, impact and end indexes; if the analyzer call itself
     * fails, the default five zeros are returned instead of null.
     */
    @Nullable
    public int[] getKeyPositions() {
        if(MessageHandler.isPlay) {
            MessageHandler.isPlay = false;
        }
        String info = "\r\n@>> ShotKeyPositions :\t" + DateFormat.format("MM-dd hh:mm:ss", System.currentTimeMillis()).toString() + "\t LANVAZO SWING_SEQ [" + swing_seq + "]";
        int[] tmp = {0, 0, 0, 0, 0};
        try {
            Log.i(TAG, "@>> getKeyPositions() Done!");
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getKeyPositions") + msgFnsh);
            tmp = SwingAnalyzer.getKeyPositions();
            info +=  "@>> ShotResult.setup : Top : Impact : End Points = \t " + tmp[0] + " :\t " + tmp[1] + " :\t " + tmp[2] + " :\t " + tmp[3]  + "\r\n";
            Log.i(TAG, info + "@>> getKeyPositions() done!\r\n");
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception on getKeyPositions() : " + e.getMessage());
        }

        return tmp;
    }


    /**
     * Ends play and converts the analyzer's quaternion positions to doubles; null on failure.
     */
    @Nullable
    public double[] getShotQuaternionPositions() {
        if(MessageHandler.isPlay) {
            MessageHandler.isPlay = false;
        }
        Log.i(TAG, "@>> getShotQuaternionPositions()...");
        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotQuaternionPositions") + msgFnsh);
            float[] temp = SwingAnalyzer.getShotQuaternionPositions();
            double dTmps[] = new double[temp.length];
            for (int i = 0; i < temp.length; ++i) {
                dTmps[i] = temp[i];
            }
            return dTmps;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Ends play and converts the analyzer's combined positions to doubles; null on failure.
     */
    @Nullable
    public double[] getShotBothPositions() {
        if(MessageHandler.isPlay) {
            MessageHandler.isPlay = false;
        }
        Log.i(TAG, "getShotBothPositions()...");
        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotBothPositions") + msgFnsh);
            float[] temp = SwingAnalyzer.getShotBothPositions();
            double[] dTmps = new double[temp.length];
            for (int i = 0; i < temp.length; ++i) {
                dTmps[i] = temp[i];
            }
            return dTmps;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    @NonNull
    public String getAPILog() {
        // Appends pending native log text without a timestamp; the native call must not return
        // null.
        String apiLogNative = SwingAnalyzer.getAPILogNative();
        if(apiLogNative.length() > 0) {
            appendAPILog(apiLogNative, true);
        }
        Log.i(TAG, apiLog);
        return apiLog;
    }


    /**
     * Ends play and returns the analyzer's raw data as doubles. With a test app it also logs rows
     * of seven values, an integer index followed by three acceleration and three gyro values.
     */
    @Nullable
    public double[] getRawData() {
        if(MessageHandler.isPlay) {
            MessageHandler.isPlay = false;
        }
        Log.i(TAG, "getRawData()...");
        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getRawData") + msgFnsh);

            float[] tmp = SwingAnalyzer.getRawData();

            double[] tmp_d = new double[tmp.length];
            int ii = 0;
            String str = "";
            for(int i=0; i< tmp.length; i++ ) {
                tmp_d[i] = tmp[i];

                if(i == 0 && testActivityProxy != null)
                    Log.i(TAG, String.format(", %8s, %8s, %8s, %8s, %8s, %8s, %8s, ", "Index", "AcclX", "AcclY", "AcclZ", "GyroX", "GyroY", "GyroZ"));

                if(ii == 0) {
                    if(testActivityProxy != null)
                        str += String.format(", %8d", (int) tmp_d[i]);
                } else {
                    if(testActivityProxy != null)
                        str += String.format(", %8.4f", tmp_d[i]);
                }

                ii++;

                if(ii >= 7) {
                    ii = 0;
                    if(testActivityProxy != null)
                        Log.i(TAG, str);
                    str = "";
                }
            }

            return tmp_d;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Only in dev mode 90: fetches the dev-mode table, logs a header and one line per row, and
     * returns the table; other modes and failures give null. Each row is printed with the width of
     * row 0.
     */
    public float[][] logDataDevMode() {
        try {
            if(devMode !=  DEV_MODE.LOG_SA_LIB.getValue())
                return null;

            float[][] tmp = SwingAnalyzer.getDataDevMode();
            Log.i(TAG, String.format("DevMode, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, "
                    , "SENSOR", "ID_LOG", "ID_SWING", "STATE", "ACCEL_XH", "ACCEL_XL", "ACCEL_YH", "ACCEL_YL", "ACCEL_ZH", "ACCEL_ZL", "GYRO_XH", "GYRO_XL", "GYRO_YH", "GYRO_YL", "GYRO_ZH", "GYRO_ZL"
                    , "rawAX", "rawAY", "rawAZ", "fltAX", "fltAY", "fltAZ",  "rawGX", "rawGY", "rawGZ", "fltGX", "fltGY", "fltGZ",  "shaftX", "shaftY", "shaftZ"
            ));
            for (int i = 0; i < tmp.length; i++) {
                String str = "DevMode, ";
                for (int j = 0; j < tmp[0].length; j++) {
                    str += String.format("%8.3f, ", tmp[i][j]);
                }
                Log.i(TAG, str);
            }
            return tmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Only in dev mode 90 returns SwingAnalyzer.getPcktDevMode(); other modes and failures give
     * null.
     */
    public float[] logPcktDevMode() {
        try {
            if(devMode !=  DEV_MODE.LOG_SA_LIB.getValue())
                return null;

            float[] tmp = SwingAnalyzer.getPcktDevMode();
            String str = "DevLog, ";
            for(int i = 0; i < tmp.length; i++) {
                str += String.format("%8.3f, ", tmp[i]);
                if((i + 1) % 31 == 0 && i > 0) {
                    str = "DevLog, ";
                }
            }

            return tmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Ends play and returns the shot frame log as doubles; with a test app it also logs rows of 32
     * values, each led by its row number i / 32.
     */
    @Nullable
    public double[] getShotFrameLog() {
        if(MessageHandler.isPlay) {
            MessageHandler.isPlay = false;
        }
        Log.i(TAG, "@>> getShotFrameLog()...");
        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getFrameData") + msgFnsh);

            float[] tmp = SwingAnalyzer.getShotFrameLog();
            double[] tmp_d = new double[tmp.length];
            int ii = 0;
            String str = "";
            for(int i=0; i< tmp.length; i++ ) {
                tmp_d[i] = tmp[i];

                if(i == 0 && testActivityProxy != null)
                    Log.i(TAG, String.format(", %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, "
                            , "Index"
                            , "F_rAcclX", "F_rAcclY", "F_rAcclZ"
                            , "F_fAcclX", "F_fAcclY", "F_fAcclZ"
                            , "F_rGyroX", "F_rGyroY", "F_rGyroZ"
                            , "F_fGyroX", "F_fGyroY", "F_fGyroZ"
                    ));

                if(ii == 0 && testActivityProxy != null)
                    str += String.format(", %8d", (int) i/32);

                if(testActivityProxy != null)
                    str += String.format(", %8.4f", tmp_d[i]);
                ii++;

                if(ii >= 32) {
                    ii = 0;
                    if(testActivityProxy != null)
                        Log.i(TAG, str);
                    str = "";
                }
            }

            return tmp_d;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    @NonNull
    public void disconnectDevice_new() {
        PluginMain.reset_connection_new();
    }


    /**
     * Ends play, asks the agent to exit its app, disconnects the BLE link and reports DEVICE
     * DISCONNECTED to the test app. Unlike disconnectDevice the service stays bound and the game
     * gets no cancel messages.
     */
    @NonNull
    public String turnoffDevice() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        Log.i(TAG, msgStrt + String.format("%-32s", "API: turnoffDevice") + msgFnsh);
        if(mGolfinAgent != null)
            mGolfinAgent.exitApp();
        PluginMain.reset_connection();
        isConnected_3Layer = false;
        if(testActivityProxy != null) {
            Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            intent.putExtra("str_status", "DEVICE DISCONNECTED");
            mUnityContext.sendBroadcast(intent);
        }
        Log.i(TAG, "Game request [Power off] connected device...");
        return "@>> turnoffDevice command is sent.";
    }


    /**
     * Starts a D1 session, then sets isBlinkLED and switches the sensor to swing mode; startPlay
     * clears isBlinkLED, so the flag has to be set after it, as here.
     */
    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public String blinkDeviceLed() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        startPlay("D1", "N", "T");
        MessageHandler.isBlinkLED = true;
        PluginMain.setSensorSwing();
        return "@>> blinkDeviceLed command is sent.";
    }


    /**
     * Ends play and asks the agent to wake the sensor.
     */
    @NonNull
    public String wakeupDevice() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        Log.i(TAG, msgStrt + String.format("%-32s", "API: wakeupDevice") + msgFnsh);
        if(mGolfinAgent != null)
            mGolfinAgent.wakeupSensor();
        Log.i(TAG, "Game request [Wake up sensor] from sleep ...");
        return "@>> wakeupDevice command is sent.";
    }


    /**
     * actionBLEDeviceFwChecking also calls this after a firmware check; getDeviceState calls the
     * agent directly.
     */
    @NonNull
    public String getBatteryLevel() {
        Log.i(TAG, msgStrt + String.format("%-32s", "API: getBatteryLevel") + msgFnsh);
        if(mGolfinAgent != null)
            mGolfinAgent.getBattery();
        Log.i(TAG, "Game request [Battery level] in percentage ...");
        return "@>> getBatteryLevel command is sent.";
    }


    /**
     * Ends play and asks the agent for gyro data.
     */
    @NonNull
    public String getGyro() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        Log.i(TAG, msgStrt + String.format("%-32s", "API: getGyro") + msgFnsh);
        if(mGolfinAgent != null)
            mGolfinAgent.getGyro();
        Log.i(TAG, "Game request [Battery level] in percentage ...");
        return "@>> getGyro command is sent.";
    }


    /**
     * Leaves orientation mode: ends play, sets MOTION_MODE and stops the agent's app mode.
     */
    @NonNull
    public String stopOrientation() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        DEVICE_MODE = "MOTION_MODE";

        Log.i(TAG, msgStrt + String.format("%-32s", "API: stopOrientation") + msgFnsh);

        if(mGolfinAgent != null)
            mGolfinAgent.stopApp();

        return "@>> stopOrientation command is sent.";
    }


    /**
     * getShotMotionMagnitude, getShotArcAngle and getShotRotation each end play, convert the
     * analyzer's array to doubles and return null on failure.
     */
    @Nullable
    public double[] getShotMotionMagnitude() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        Log.i(TAG, "getShotMotionMagnitude()...");
        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotMotionMagnitude") + msgFnsh);
            float[] temp = SwingAnalyzer.getShotMotionMagnitude();
            double tmp[] = new double[temp.length];
            for(int i = 0; i < temp.length; ++ i)
                tmp[i] = temp[i];
            return tmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Nullable
    public double[] getShotArcAngle() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        Log.i(TAG, "getShotArcAngle()...");
        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotArcAngle") + msgFnsh);
            float[] temp = SwingAnalyzer.getShotArcAngle();
            double tmp[] = new double[temp.length];
            for(int i = 0; i < temp.length; ++ i)
                tmp[i] = temp[i];
            return tmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Nullable
    public double[] getShotRotation() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        Log.i(TAG, "getShotRotation()...");
        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotRotation") + msgFnsh);
            float[] temp = SwingAnalyzer.getShotRotation();
            double tmp[] = new double[temp.length];
            for(int i = 0; i < temp.length; ++ i)
                tmp[i] = temp[i];
            return tmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Idles and stops the sensor before storing the flag; startPlay and initAnalyzerWatch read
     * isTutorMode later.
     */
    @NonNull
    public void setPracticeMode(boolean isTutor) {
        if(mGolfinAgent != null)
            mGolfinAgent.snsrSensorIdle();
        if(mGolfinAgent != null)
            mGolfinAgent.stopApp();

        isTutorMode = isTutor;
    }


    /**
     * BluetoothLeService.instance must exist.
     */
    @NonNull
    public String getMacAddress() {
        return BluetoothLeService.instance.getDeviceAddress();
    }


    /**
     * These four go through Instance and the extra-sensor agent; the agent exists once startAgent
     * has run.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void connectDeviceExtreme() { Instance.connectDeviceEx(); }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void disconnectDeviceExtreme() { Instance.disconnectDeviceEx(); }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startExtreme() { mM2MeSensorAgent.start(); }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopExtreme() { mM2MeSensorAgent.stop(); }


    /**
     * After 3 s ends the device-state window and reports STATE_CONNECTED for a held battery reply,
     * STATE_CHARGING for a charging reply, or STATE_DISCONNECTED when nothing arrived; ticks do
     * nothing. CountDownTimer needs a thread with a Looper.
     */
    public void deviceCheckTimer() {
        new CountDownTimer(3000L, 500L) {
            public void onTick(long millisUntilFinished) { }
            public void onFinish() {
                isCheckingDeviceState = false;
                if(messageDeviceState.contains("<REPLY_BATTERY>")) {
                    PluginMain.SendMsgToApp("<REPLY_STATE>|STATE_CONNECTED|</REPLY_STATE>");
                } else if(messageDeviceState.contains("<REPLY_CHARGING>")) {
                    PluginMain.SendMsgToApp("<REPLY_STATE>|STATE_CHARGING|</REPLY_STATE>");
                } else if(messageDeviceState.equals("")) {
                    PluginMain.SendMsgToApp("<REPLY_STATE>|STATE_DISCONNECTED|</REPLY_STATE>");
                }
                messageDeviceState = "";
            }
        }.start();
    }


    /**
     * Same decision as deviceCheckTimer, with the same 3 s window.
     */
    public void deviceConnectingTimer() {
        new CountDownTimer(3000L, 500L) {
            public void onTick(long millisUntilFinished) { }
            public void onFinish() {
                isCheckingDeviceState = false;
                if(messageDeviceState.contains("<REPLY_BATTERY>")) {
                    PluginMain.SendMsgToApp("<REPLY_STATE>|STATE_CONNECTED|</REPLY_STATE>");
                } else if(messageDeviceState.contains("<REPLY_CHARGING>")) {
                    PluginMain.SendMsgToApp("<REPLY_STATE>|STATE_CHARGING|</REPLY_STATE>");
                } else if(messageDeviceState.equals("")) {
                    PluginMain.SendMsgToApp("<REPLY_STATE>|STATE_DISCONNECTED|</REPLY_STATE>");
                }
                messageDeviceState = "";
            }
        }.start();
    }


    @RequiresApi(api = 26)
    public void connectWatch(){}


    private void bleDataWrite(){
    }


    /** Stops play, clears pending input and raw data, then starts the firmware update. */
    public void startFwUpdate() {
        // Stops play, clears pending input and cancels any ready or play state, then sets
        // isFwUpdating and starts the update; a 100 ms sleep precedes each step, about 0.3 s in
        // all on the calling thread. An interrupted sleep skips only the rest of its step.
        if (mFirmwareUpdater != null) {
            try {
                Thread.sleep(100);
                Instance.stopPlay();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(100);
                reset_inputBuffer();
                if (MessageHandler.isReady || MessageHandler.isPlay) {
                    MessageHandler.isReady = false;
                    MessageHandler.isPlay = false;
                    MessageHandler.processReadyRelease();
                    MessageHandler.processShotCancel();

                    listByteRawAll.clear();
                    listByteRaw.clear();
                    listPcktRaw.clear();

                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(100);
                MessageHandler.isFwUpdating = true;
                mFirmwareUpdater.processUpdateFirmware();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Adds each installed package among the five app_* ids to wgtIDs and returns 1 when any was
     * found. A repeated call appends again; sendUserData clears the list.
     */
    public int isWGTinstalled() {
        if (checkWGTPackage(app_Lanvazo_Dev) == 1) wgtIDs.add(app_Lanvazo_Dev);
        if (checkWGTPackage(app_Lanvazo_QA) == 1) wgtIDs.add(app_Lanvazo_QA);
        if (checkWGTPackage(app_Dev) == 1) wgtIDs.add(app_Dev);
        if (checkWGTPackage(app_Qa) == 1) wgtIDs.add(app_Qa);
        if (checkWGTPackage(app_Production) == 1) wgtIDs.add(app_Production);

        if (wgtIDs.size() > 0) {
            Log.d(TAG, "@>> OKAY. WGT app found");
            return (1);
        } else {
            Log.d(TAG, "@>> ERROR! WGT app not found");
            return (0);
        }
    }


    /**
     * Same as isWGTinstalled for the single app_Production_AngryBirdie id.
     */
    public int isAngryBirdieInstalled() {
        if (checkAngryBirdiePackage(app_Production_AngryBirdie) == 1) angryBirdieIDs.add(app_Production_AngryBirdie);


        if (angryBirdieIDs.size() > 0) {
            Log.d(TAG, "@>> OKAY. AngryBirdie app found");
            return (1);
        } else {
            Log.d(TAG, "@>> ERROR! AngryBirdie app not found");
            return (0);
        }
    }


    public int checkPermissions(){
        return(0);
    }


    /** Returns 1 if the given package is installed, otherwise 0. */
    public int checkWGTPackage(String packageId) {
        PackageInfo info = null;
        try {
            Log.d(TAG, "@>> checkWGTPackage Step_01");
            if (UnityPlayer.currentActivity == null)
                Log.e(TAG, "@>> ERROR! UnityPlayer.currentActivity is NULL");
            if (mActivity == null) Log.e(TAG, "@>> ERROR! mActivity is NULL");
            Log.d(TAG, "@>> checkWGTPackage Step_02");
            Context context = mActivity.getApplicationContext();
            if (context == null) Log.d(TAG, "@>> ERROR! context is NULL");

            Log.d(TAG, "@>> checkWGTPackage Step_03");
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) Log.d(TAG, "@>> ERROR! packageManager is NULL");

            Log.d(TAG, "@>> checkWGTPackage Step_04");
            info = packageManager.getPackageInfo(packageId, 0);

            Log.d(TAG, "@>> WGT app found: " + packageId);
            Log.d(TAG, "@>> checkWGTPackage Step_05");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "@>> isWGTinstalled Exception error id: " + packageId);
            return (0);
        }
        if (info != null) {
            return (1);
        }
        return (0);
    }


    /** Returns 1 if the given package is installed, otherwise 0. */
    public int checkAngryBirdiePackage(String packageId) {
        PackageInfo info = null;
        try {
            Log.d(TAG, "@>> checkAngryBirdiePackage Step_01");
            if (UnityPlayer.currentActivity == null)
                Log.e(TAG, "@>> ERROR! UnityPlayer.currentActivity is NULL");
            if (mActivity == null) Log.e(TAG, "@>> ERROR! mActivity is NULL");
            Log.d(TAG, "@>> checkAngryBirdiePackage Step_02");
            Context context = mActivity.getApplicationContext();
            if (context == null) Log.d(TAG, "@>> ERROR! context is NULL");

            Log.d(TAG, "@>> checkAngryBirdiePackage Step_03");
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) Log.d(TAG, "@>> ERROR! packageManager is NULL");

            Log.d(TAG, "@>> checkAngryBirdiePackage Step_04");
            info = packageManager.getPackageInfo(packageId, 0);

            Log.d(TAG, "@>> AngryBirdie app found: " + packageId);
            Log.d(TAG, "@>> checkAngryBirdiePackage Step_05");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "@>> isAngryBirdieinstalled Exception error id: " + packageId);
            return (0);
        }
        if (info != null) {
            return (1);
        }
        return (0);
    }


    public void sendUserData(String _uid) {
        try {
            // Every package collected by isWGTinstalled is launched, with the uid as the
            // "Lanvazo_UID" string extra. A null uid is sent as the text "null".
            for (String packageId : wgtIDs) {
                Log.d(TAG, "WGT app found, package id:" + packageId);
                Context context = mActivity.getApplicationContext();
                Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(packageId);
                mIntent.putExtra("Lanvazo_UID", "" + _uid);
                Log.d(TAG, "@>> UserManager >> started WGT app uid=" + _uid);
                context.startActivity(mIntent);
            }
            // Cleared only after every launch succeeded; an exception leaves the list for the next
            // call.
            wgtIDs.clear();
        } catch (Exception e) {
            Log.e(TAG, "@>> sendUserData Exception error");
        }
    }


    public void sendUserData_AngryBirdie(String id) {
        try {
            for (String packageId : angryBirdieIDs) {
                Log.d(TAG, "AngryBirdie app found, package id:" + packageId);
                Context context = mActivity.getApplicationContext();
                Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(packageId);
                mIntent.putExtra("Lanvazo_UID", "" + id);
                Log.d(TAG, "@>> UserManager >> started angryBirdieID app uid=" + id);
                context.startActivity(mIntent);
            }
            // Same rule as in sendUserData: an exception leaves the list filled.
            angryBirdieIDs.clear();
        } catch (Exception e) {
            Log.e(TAG, "@>> sendUserData Exception error");
        }
    }


    /**
     * Zeroes the raw-data counters, enables the check and restarts the shared 500 ms
     * rawDataWaitTimer from its start.
     */
    public void rawDataCheckTimer() {
        prevCollectedRawData = 0;
        currCollectedRawData = 0;
        currCollectedRawData = 0;
        PluginMain.isEnabledRawDataTimer = true;
        PluginMain.rawDataWaitTimer.cancel();
        PluginMain.rawDataWaitTimer.start();

    }


    /**
     * Blocks the calling thread; the receiver uses it on the main thread after a watch connects.
     */
    public void appDelay(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    private void actionWatchAppRunning(){
    }


    /**
     * While watch mode is on, connectDevice hands off to connectWatch and reset_connection does
     * nothing.
     */
    public void setWatchMode(boolean isTrue) {
        try {
            PluginMain.isWatchMode = isTrue;
            if (isWatchMode) Log.d(TAG, "Watch Mode: ACTIVE");
            else Log.d(TAG, "Watch Mode: DISABLED");

        } catch (Exception e) {
            Log.e(TAG, "Failed setWatchMode(...): " + e);
        }
    }


    /**
     * Stores the mode; values other than 1 and 2 are logged as OFF.
     */
    public void setGameMode(int mode) {
        try {
            PluginMain.watchGameMode = mode;
            if (watchGameMode == 1) Log.d(TAG, "Game Mode: ON");
            else if (watchGameMode == 2) Log.d(TAG, "Game Mode: OREINT");
            else if (watchGameMode == 0) Log.d(TAG, "Game Mode: OFF");
            else Log.d(TAG, "Game Mode: OFF");


        } catch (Exception e) {
            Log.e(TAG, "Failed setWatchMode(...): " + e);
        }
    }


    /**
     * One frame taken off the byte queue: arrival time, command byte, total length, 0xF7 count in
     * its call, sequence number and the frame bytes including the three header bytes.
     */
    static class PcktRawData {
        long pcktTime;
        byte pcktType;
        int pcktLent;
        int pcktLInd;
        int pcktIndx;
        byte[] pcktData;
    }

    /**
     * Devices found by the fragment's own scan callback.
     */
    static class LeDeviceListAdapter extends BaseAdapter {
        /**
         * contains uses BluetoothDevice.equals, which compares addresses, so a device seen twice
         * is listed once.
         */
        private final ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();

        public void addDevice(BluetoothDevice device) {
            if (!mLeDevices.contains(device))
                mLeDevices.add(device);
        }

        public void addDevice(BluetoothDevice device, int rssi) {
            addDevice(device);
        }

        public void clear() {
            mLeDevices.clear();
        }

        @Override
        public int getCount() { return mLeDevices.size(); }

        @Override
        public Object getItem(int i) { return mLeDevices.get(i); }

        @Override
        public long getItemId(int i) { return i; }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) { return view; }
    }
}
