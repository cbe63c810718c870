package com.lanvazo.golfinunityplugin;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.plugin.Main;
import com.plugin.SharedBLe;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plugin fragment that the host app drives: it connects to and disconnects from the golf sensor,
 * starts and stops play, and sends replies back as tagged strings such as
 * "<REPLY_STATE>|...|</REPLY_STATE>". State is kept in static fields, so every instance shares it.
 */
public class PluginMain extends Fragment {

    /**
     * Permissions requested on a television UI before API 31; unlike the other lists it names no
     * location permission.
     */
    private static final String[] REQUIRED_PERMISSION_LIST_3 = {
            Manifest.permission.INTERNET,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    public static final String TAG = Constants.APP_TYPE+"_Plugin";

    public static String BLE__DEVICE         = "LANVAZO";
    public static String AUTH_DEVICE         = "Lanvazo";
    public static String INTER_LIB__         = "";
    public static String WATCH_DEVICE        = "SMART_WATCH";
    public static String CONNECTED_DEVICE    = "LANVAZO";    // initial device

    public static Constants.StateSensor stateSensor = Constants.StateSensor.SNSR_IDLE;

    public static PluginMain Instance = null;
    private LeDeviceListAdapter mLeDeviceListAdapter = new LeDeviceListAdapter();
    public static Context mUnityContext = null;
    public static Context testActivityProxy = null;

    private ArrayList<Long> mLeScanTime = new ArrayList<>();
    public static boolean mScanning = false;

    public static GolfinAgent mGolfinAgent = null;
    public static Activity mActivity = null;
    public static String extraParamPlugin = "";
    public static String DEVICE_MODE = "Undefined";

    public static boolean isConnected_3Layer = false;
    static boolean IS_PEDOMETER = false;
    public static boolean isTimerFinished = false;

    public static String club_id;

    /***** Msg formatting *****/
    static String msgStrt;
    static String msgFnsh;
    public static Constants.SensorCommand lastReceivedCommand;

    /**
     * Raw packet buffers; connectDevice empties all of them before each new scan, so data from a
     * previous session never mixes in.
     */
    static List<byte[]> listByteRawAll = new ArrayList<>();
    static List<Byte> listByteRaw = new ArrayList<>();
    static List<PcktRawData> listPcktRaw = new ArrayList<>();
    static int pcktCount = 0;
    public static int cntrOrntMagn = 0;
    public static boolean isWatchMode;

    /**
     * Needs Instance, mUnityContext and mActivity set beforehand, since they are dereferenced
     * without null checks further down.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void connectDevice() {
        try {
            // The upgrade path and watch mode hand off and return before any state below is reset.
            // An exception in either hand-off is logged and ends the call.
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

        // Chooses which device name families BluetoothLeService may match. An empty string
        // switches a family off for that content type.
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

        // Clears the play, ready and firmware flags and puts the sensor in play state before
        // scanning, so replies from an earlier session are not acted on.
        FirmwareUpdater.IS_INIT_FW = false;
        MessageHandler.isPlay = false;
        MessageHandler.isReady = false;
        isTimerFinished = false;
        MessageHandler.isFwUpdating = false;
        DEVICE_MODE = "Undefined";
        stateSensor = Constants.StateSensor.SNSR_PLAY;

        pcktCount = 0;
        listPcktRaw.clear();

        listByteRaw.clear();
        listByteRawAll.clear();

        Log.i(TAG, "====================================================================================================");
        Log.i(TAG, msgStrt + String.format("%-32s", "API: connectDevice") + msgFnsh);
        Log.i(TAG, "@>> Starting device scan....");

        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter means the device has no Bluetooth. Disabled and not-yet-on adapters get
        // the same reply.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            PluginMain.SendMsgToApp("<REPLY_STATE>|BLUETOOTH_DISABLED|</REPLY_STATE>");
            Log.i(TAG, "Device bluetooth service not enabled");
            return;
        }

        LocationManager locationManager = (LocationManager)mUnityContext.getSystemService(Context.LOCATION_SERVICE);

        boolean isGPSEnabled = false, isNetworkEnabled = false;
        // A provider that throws counts as disabled, because both flags start as false.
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

        // Only "CheckLocation_false" skips the location check. "CheckLocation_true" and every
        // other value, including an empty one, require GPS or network location.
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

        // Each branch uses request code 1. requestPermissions returns before the user answers, so
        // the check below sees only grants already held. A first call can therefore reply
        // PERMISSION_REQUIRED, and the app has to call again once the user has answered.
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

        if (!Instance.checkAppPermissions()) {
            PluginMain.SendMsgToApp("<BTST>|"+BLE__DEVICE+"_PERMISSION_REQUIRED|</BTST>");
            Log.i(TAG, "ERROR!!! checkAppPermissions() = FALSE");
            return;
        } else {
            Log.i(TAG, "checkAppPermissions() = OKAY");
        }

        // Scan rate limit: at most 5 scans within 30 seconds, counted from the oldest recorded
        // scan.
        final long SCAN_PERIOD = 30;
        final long MAX_SCAN_CNT = 5;

        // A scan already in progress returns here, before its time is recorded, so repeated calls
        // do not use up the limit.
        if (mScanning) {
            return;

        }

        // scanPeriod is the whole number of seconds since the oldest kept scan. Integer division
        // truncates, so 30.9 s counts as 30 and is still refused.
        long presentTime = System.currentTimeMillis();
        long scanPeriod = 0;
        if (mLeScanTime.size() > 1) {
            scanPeriod = (presentTime - mLeScanTime.get(0))/1000;
        }
        // Example: scans at 0, 5, 10, 15 and 20 s, then a call at 25 s gives scanPeriod 25, which
        // is at most 30, so it is refused with "Wait for 6 sec" (30 - 25 + 1). A call at 31 s
        // passes.
        if (mLeScanTime.size() >= MAX_SCAN_CNT && scanPeriod <= SCAN_PERIOD) {
            Log.i(TAG, "WARNING!!! Exceeded the maximum number of scan in " + SCAN_PERIOD + "sec.\n"
                    + "1. Please make sure that the sensor is turned on.\n"
                    + "2. Please make sure that the location service permission for application is enabled.\n"
                    + "3. Wait for " + (SCAN_PERIOD - scanPeriod + 1) + " sec. Please try scan again.\n");
            return;
        }

        // Trims the list to 4 before adding, so it never holds more than MAX_SCAN_CNT entries and
        // index 0 stays the oldest.
        while (mLeScanTime.size() >= MAX_SCAN_CNT) {
            mLeScanTime.remove(0);
        }
        mLeScanTime.add(presentTime);

        Log.i(TAG, "----------------------------------------------------------------");
        // Logged newest first.
        for (int i = mLeScanTime.size() - 1; i >= 0; i--) {
            Log.i(TAG, "Scan time: " + mLeScanTime.get(i));
        }
        Log.i(TAG, "Scan period: " + scanPeriod + " (number of scan: " + mLeScanTime.size() + ")");
        Log.i(TAG, "================================================================");

        // Empties the device list so the new scan starts without stale entries.
        mLeDeviceListAdapter.clear();
        mLeDeviceListAdapter.notifyDataSetChanged();
        scanLeDevice(true);
    }

    /**
     * In upgrade mode, only slot 0 is checked and disconnected. The returned string is the same
     * whether or not a device was connected.
     */
    @NonNull
    public String disconnectDevice() {
        if (Main._UPGRADE_) {
            if (SharedBLe.bLeDeviceArray[0].isBLeConnected)
                Main.mInstance.cmdDisconnectBLe();

            return "cmdDisconnectBLe(...)";
        }

        // Tells the app that a pending ready state is released before the link goes down.
        if(MessageHandler.isReady) {
            PluginMain.SendMsgToApp("<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>");
            MessageHandler.isReady = false;
        }

        // A swing in progress is reported as cancelled. The test proxy gets an all-zero shot
        // report with every swing index at -1, followed by a cancel broadcast.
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
        // Both flags end false whatever the branches above did.
        MessageHandler.isReady = false;
        MessageHandler.isPlay = false;

        Log.i(TAG, msgStrt + String.format("%-32s", "API: disconnectDevice") + msgFnsh);

        // The connection is reset before the service is unbound, and the 3-layer flag is cleared
        // in between.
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
     * In non-upgrade mode, the agent app is stopped for sensors but not for the watch. The sensor
     * is then set idle.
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
        if (mGolfinAgent != null && !CONNECTED_DEVICE.equals(WATCH_DEVICE)) {
            mGolfinAgent.stopApp();
        }

        setSensorIdle();

        Log.i(TAG, "Game request [Stop play] to stop play ...");

        return "@>> stopPlay command is sent.";
    }

    @NonNull
    public String getOrientation() {
        // The watch check comes before the upgrade check, so a connected watch takes this path
        // even in upgrade mode.
        if (CONNECTED_DEVICE.equals(WATCH_DEVICE)) {
            getOrientationWatch();
            return "@>> getOrientation command is sent.";
        }

        if (Main._UPGRADE_) {
            Main.mInstance.cmdOrientation();
            return "cmdOrientation(...)";
        }

        // Orientation runs in play state but with isPlay off, so it is not treated as a swing.
        stateSensor = Constants.StateSensor.SNSR_PLAY;

        if (MessageHandler.isPlay)
        {
            MessageHandler.isPlay = false;
        }

        DEVICE_MODE = "ORIENTATION_MODE";

        Log.i(TAG, msgStrt + String.format("%-32s", "API: getOrientation") + msgFnsh);

        lastReceivedCommand = Constants.SensorCommand.GET_ORIENTATION;

        // Starts the raw data timer before button mode is started on the agent.
        Instance.rawDataCheckTimer();

        if (mGolfinAgent != null) {
            mGolfinAgent.startButtonMode();
        }

        Log.i(TAG, "Game request [Orientation] by angles ...");

        return "@>> getOrientation command is sent.";
    }

    /**
     * Changes only local state and sends nothing to a device.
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
     * Switches the native analyzer to the "ORIENTATION" club id only when that id is not already
     * set. This avoids calling setClubId on every sample.
     */
    private void send2app_ORIENT_MAGN() {
        try {
            if (MessageHandler.isInSwing) {
                MessageHandler.isInSwing = false;
            }
            if (!club_id.equals("ORIENTATION")) {
                club_id = "ORIENTATION";
                SwingAnalyzer.setClubId(club_id);
            }

            // Angles are read from the analyzer on every call, including calls whose result is
            // dropped below.
            float[] orientation4reply = SwingAnalyzer.getOrientationAngle();

            float[] receiver4reply = SwingAnalyzer.getRotationMagn();

            // only every fourth call is forwarded to the app
            if (cntrOrntMagn < 3) {
                cntrOrntMagn++; // increase received count
                return;
            }

            send2app_ORIENTATION(orientation4reply);
            send2app_MAGNITUDE(receiver4reply);
            cntrOrntMagn = 0;
        } catch (Exception ex) {
            Log.e(TAG, "Failed send2app_CANCEL(...)");
        }
    }

    /**
     * Marks a swing as started and sends a ready reply with fixed values (index 10, error 0, speed
     * 0). Only after that does it report result 0x00 to the analyzer.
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
     * Same as the ready reply, but reports result 0x01 to the analyzer.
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

    public static int cntrSwingArc = 0;
    private static void send2app_SWING_ARC() {
        try {
            if (!MessageHandler.isInSwing) {
                MessageHandler.isInSwing = true;
            }

            // The first call after a reset is skipped, so at most every second call reads the arc.
            if (cntrSwingArc < 1) {
                cntrSwingArc++;
                return;
            }

            float swingArcVal = SwingAnalyzer.getSwingArc();
            // Near-zero arcs are dropped without resetting the counter, so the next call reads the
            // arc again.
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
}
