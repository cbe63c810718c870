package com.lanvazo.golfinunityplugin;
import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.golfinunityplugin.shared.LogService;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Ball;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Club;
import com.plugin.Main;
import com.unity3d.player.UnityPlayer;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * This is a fragment hosted by the calling activity. Nearly all state is static, so every entry
 * point shares it through Instance.
 */
public class PluginMain extends Fragment {

	// <|-- LANVAZO -->
	public static final String TAG = Constants.APP_TYPE + "_Plugin";

	/* Unity receiver of plugin messages */
	public static String unityGameObject;
	public static String unityMessageObject;

	/**
	 * This is used as the prefix of device status tags sent to the app.
	 */
	public static String BLE__DEVICE = "LANVAZO";

	// <|-- PERMISSION -->
	private static final String[] PERMISSIONS_LEGACY = {
			Manifest.permission.BLUETOOTH,
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION,
	};
	private static final String[] PERMISSIONS = new String[] {};

	// <|-- PERMISSION -->
	public static int hasPermissions(Context context, String... permissions) {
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

	/* define an Instance object */
	public static PluginMain Instance = null;

	/* define a Firmware updater object */
	public static FirmwareUpdater mFirmwareUpdater = null;

	/* define agent object */
	public static GolfinAgent mGolfinAgent = null;

	/* define swing analyzer object */
	public static SwingAnalyzer swingAnalyzerObj = null;

	/* define Calling context object */
	public static Activity mActivity = null;
	public static Context mUnityContext = null;

	/* define scanning of BLE devices */
	public static boolean mScanning;

	public static PHI_Tuner_Club mPHI_Tuner_Club = null;
	public static PHI_Tuner_Ball mPHI_Tuner_Ball = null;
	public static String extraParamPlugin = "";
	public static boolean is_running_on_unity = true;
	public static boolean IS_LANVAZO2 = false;

	// <|-- LANVAZO -->
	public static boolean isCheckingDeviceState = false;
	public static String messageDeviceState = "";

	/* player pre-configuration */
	public static boolean isLoadedParam;
	public static String club_type;
	public static int swing_seq;

	/* test default properties */
	public static Constants.LEDModeType state_SnsrLED__;
	static String msgStrt;
	static String msgFnsh;
	static List<String> listDataLog;

	/* player club selection */
	static String[] clubSelection;
	public static boolean isTestingTuner;
	static String apiLog;
	/**
	 * Each mode carries the integer code passed to setDevMode. The firmware modes pair each action
	 * with a CHECK code one higher.
	 */
	public enum DEV_MODE{
		FW_UPDATE_DEFAULT(20),
		FW_UPDATE_DEFAULT_CHECK(21),
		FW_UPDATE_BETA(22),
		FW_UPDATE_BETA_CHECK(23),
		FW_UPDATE_CUSTOM(24),
		FW_UPDATE_CUSTOM_CHECK(25),
		LOG_SA_LIB(90);

		private final int value;
		DEV_MODE(int value){
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static void startPlugin(Activity activity) {
		if( activity == null ) return;

		// This entry point runs without Unity, so is_running_on_unity is false.
		is_running_on_unity = false;

		Log.i(TAG, " ");
		Log.i(TAG, " ");
		Log.i(TAG, " ");
		Log.i(TAG, msgStrt + String.format("%s", "API: startPlugin -> Loading... ")
				+ "Release ID: 1.0.13.2" + msgFnsh);

		// Instance is created before any Instance method below runs. mActivity and mUnityContext
		// are assigned before those calls use them.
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
	 * This defaults to the receiver object "SwingManager" and the method
	 * "onReceivedBluetoothMessage".
	 */
	public static void startPlugin() {
		startPlugin("SwingManager", "onReceivedBluetoothMessage");
	}

	public static void startPlugin(String unity_gameobject_name, String unity_method_name) {
		Log.i(TAG, msgStrt + String.format("%s", "API: Plugin -> Loading... A (simulation) ")
				+ "Release ID: 1.0.13.2" + msgFnsh);

		// Main.startPlugin runs only when _UPGRADE_ is set, Main has no instance yet, and the API
		// level is at least 23.
		if( Main._UPGRADE_ && Main.mInstance == null
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			Main.startPlugin();

		initateInstance();

		unityGameObject = unity_gameobject_name;
		unityMessageObject = unity_method_name;

		// UnityPlayer.currentActivity must be non-null here. The context, the firmware updater and
		// mActivity all come from it.
		mUnityContext = UnityPlayer.currentActivity.getApplicationContext();
		mFirmwareUpdater = new FirmwareUpdater(mUnityContext);
		is_running_on_unity = true;

		mActivity = UnityPlayer.currentActivity;

		// The plugin attaches itself to the Unity activity as a fragment under TAG.
		mActivity.getFragmentManager().beginTransaction().add(Instance, TAG).commit();
		SendMsgToApp("<API_INFO>|1.0.13.2|</API_INFO>");
		Instance.startAgent();
		Instance.getMemoryUsage();
		startPlugin_BETA();
		// Swing analyzer logging is switched on at every Unity start by passing LOG_SA_LIB's
		// value, 90.
		Instance.setDevMode(PluginMain.DEV_MODE.LOG_SA_LIB.getValue(),"SWING ANALYZER LOGGING ENABLED");
	}

	public static void startPlugin(String unity_gameobject_name, String unity_method_name, String param) {
		// The extra parameter is stored before delegating, so it is already set during startup.
		extraParamPlugin = param;
		startPlugin(unity_gameobject_name, unity_method_name);
	}

	// <|-- LANVAZO -->
	public String getDeviceState() {
		// show verbose log
		Log.i(TAG, msgStrt + String.format("%-32s", "API: getDeviceState") + msgFnsh);

		// While a scan is running, no battery query is sent.
		if ( mScanning ) {
			actionBLEDeviceScanning();

			return "@>> Device scanning...";
		} else {
			// The flag and the cleared message are set, and the input buffer is reset, before the
			// battery request goes out. The timer starts only after that request.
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
		// This keeps a sliding window of the last six selections. Slot 0 is dropped and the new
		// value goes into slot 5.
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
			Log.e(TAG, "TUNER TEST MODE ACTIVATED!");
			isTestingTuner = true;

			// isLoadedParam is cleared before both tuners are checked.
			isLoadedParam = false;
			mPHI_Tuner_Club.checkTuner("PHI", 0);
			mPHI_Tuner_Ball.checkTuner("PHI", 0);
		}
	}

	// <|-- LANVAZO -->
	@NonNull
	public static String appendAPILog(String param, boolean opt) {
		String logToSave;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		logToSave = formatter.format(date);

		// With opt false the entry gets a newline, a timestamp and TAG. With opt true, param is
		// appended raw, so the caller supplies any separator.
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
		// The analyzer object is created lazily on the first play.
		if ( swingAnalyzerObj == null )
			swingAnalyzerObj = new SwingAnalyzer();

		// This passes is_Lefty through, unlike the three-argument overload, which forces "N".
		this.startPlay(club_id, is_Lefty, club_type);
		SwingAnalyzer.setTargetDistance(inp_distance);
		return "@>> startPlay command is sent.";
	}

	// <|-- LANVAZO -->
	@NonNull
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public String startPlay(String club_id, String club_type, float inp_distance) {
		if ( null == swingAnalyzerObj )
			swingAnalyzerObj = new SwingAnalyzer();

		String valid_club_id;

		// Club ids the analyzer is not given directly are mapped to a neighbour before starting.
		// For example, "H4" plays as "W5" and "GW" as "AW". Unlisted ids pass through unchanged.
		// is_Lefty is always "N", and a null club_id throws.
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

		// The target distance is applied only after the play command has been issued.
		SwingAnalyzer.setTargetDistance(inp_distance);
		return "@>> startPlay command is sent.";
	}

	/*
		Method untuk TEST PENDETEKSI LANGKAH

	 */
	// <|-- LANVAZO -->
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void startStep() {

		Instance.startPlay("PEDO","N", "T");
		Log.e(TAG, "startStep() -> OKay");
	}  /* end of startStep() */


	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void startTestEx() {

		Instance.startPlay("PEDOTEST","N", "T");
		Log.e(TAG, "Test device data -> OKay");
	}

	// <|-- LANVAZO -->
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void stopStep() {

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
	}  /* end of stopStep() */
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

			// Only club types "R" and "T" use the per-type result. Any other value, null included,
			// reads the default result.
			if( "R".equals(club_type) ) {
				_shot = SwingAnalyzer.getShotResultDataByType(club_type);
			} else if( "T".equals(club_type) ) {
				_shot = SwingAnalyzer.getShotResultDataByType(club_type);
			} else {
				_shot = SwingAnalyzer.getShotResultData();
			}

			// Every float is widened to double, so the returned array has the same length as the
			// analyzer result.
			double[] _ret = new double[_shot.length];

			for (int i = 0; i < _shot.length; i++)
				_ret[i] = _shot[i];

			// Only indices 0 to 4 are replaced with 0 when NaN. Later values are returned as they
			// came.
			for(int i=0; i<5; i++)
				if( Double.isNaN(_ret[i]) )
					_ret[i] = 0.f;

			if ( IS_LANVAZO2 ) {
				Log.e(Constants.APP_TYPE, "<<<<<<<<<< LANVAZO V2 -> RESULT REVERTED");
			}

			String shot_result_ = "2 ----------------------------------------------------------------\r\n";
			// Indices up to 9 are read, so a result shorter than 10 values throws and the method
			// returns null. Head speed is the sum of the first two values, for example 30.5 + 1.2
			// logs "31.70".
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
	} /* end of getShotResultData() overloading */

	@Nullable
	public double[] getShotResultData(String param) {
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

			// This overload always reads the default result, whatever club_type holds.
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
	} /* end of getShotResultData() overloading */

	// <|-- LANVAZO -->
	public void logDevMode() {
		try {
			// Analyzer errors are logged, not propagated.
			SwingAnalyzer.logDevMode();
		} catch (Exception e) {
			Log.i(TAG, "@>> Exception on getShotResultData() : " + e.getMessage());
		}
	} /* end of logDevMode() */


} /* end of PluginMain. */
