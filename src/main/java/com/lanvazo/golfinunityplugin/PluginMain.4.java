package com.lanvazo.golfinunityplugin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.ble.KeypadBLeService;
import com.lanvazo.golfinunityplugin.ble.KeypadDevice;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Club;
import java.net.URL;
import java.util.List;

@SuppressWarnings("all")
public class PluginMain  extends Fragment {

    static boolean IS_PEDOMETER = false;

    public static Context mUnityContext;
    public static final String TAG = Constants.APP_TYPE + "_Plugin";

    /********************************************************
     * Static Default Initialization
     *********************************************************/
    public static String WATCH_DEVICE = "SMART_WATCH";
    public static String CONNECTED_DEVICE = "LANVAZO";


    public static Constants.StateSensor stateSensor = Constants.StateSensor.SNSR_IDLE;


    /**
     * disconnectKeypad calls through this reference, so it must be assigned before a keypad is
     * disconnected.
     */
    public static PluginMain Instance = null;

    public static int devMode;

    public static FirmwareUpdater mFirmwareUpdater = null;

    /**
     * The integer codes come in update / version-check pairs per channel (20/21 default, 22/23
     * beta, 24/25 custom). 90 turns on native library logging. setDevMode compares them with
     * getValue() against a raw int.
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

    public static SwingAnalyzer swingAnalyzerObj = null;

    public static Activity mActivity = null;

    public static PHI_Tuner_Club mPHI_Tuner_Club = null;

    public static Constants.StateParam stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_IDLE;

    public static boolean IS_LANVAZO2 = false;

    public static boolean isLoadedParam = false;
    public static String club_id;
    public static String hand_id;
    public static String club_type;
    public static String is_Lefty;

    public static Constants.LEDModeType state_SnsrLED__;

    /**
     * Checks the club and ball coefficients and reloads them when they are missing.
     *
     */
    private static void setParamCoef() {
        Log.e(TAG, "------------- setParamCoef(a) ---------------------------");
        int cntWhl = 0;
        int mx_CHECK = 5;

        // With the watch connected, the content type is forced to "Lanvazo", so the check below
        // always runs.
        if (CONNECTED_DEVICE == WATCH_DEVICE) {
            Constants.CONTENT_TYPE = "Lanvazo";
        }

        // Content types other than "Lanvazo" skip the coefficient check entirely.
        if (Constants.CONTENT_TYPE .equals("Lanvazo")) {
            Log.e(TAG, "------------- setParamCoef(b) ---------------------------");
            // Resetting to idle on every call allows one download attempt per call.
            stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_IDLE;
            boolean flg_okay_c1 = false;
            boolean flg_okay_c2 = false;
            boolean flg_okay_c3 = false;
            boolean flg_okay_c4 = false;
            boolean flg_okay_b = false;

            // At most five passes run. If the coefficients are still zero after the last pass, the
            // method returns without reporting anything.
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
                    // A group counts as loaded when any of its four coefficients is nonzero, so
                    // only an all-zero group triggers a reload. The flags are never reset inside
                    // the loop, so a group accepted on one pass stays accepted on later passes.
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


                    // The ball coefficients are looked up by club_id as well, not by a separate
                    // ball key.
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
                    if (flg_okay_c1 && flg_okay_c2 &&
                            flg_okay_c3 && flg_okay_c4 &&
                            flg_okay_b) {

                        Log.i(TAG, "Param config 1, 2 Okay.");
                        return;
                    } else {
                        Log.i(TAG, "Param config 1, 2 Error! Re-downloading Params...");
                        // The download runs only from the idle state. After the first failing pass
                        // the state is SUCCESS or LOCAL, so later passes only re-read the
                        // coefficients and never download again.
                        if (stateParam_Club == Constants.StateParam.PARAM_DOWNLOAD_IDLE) {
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
                    // Each pass waits 100 ms before re-checking, so five failing passes spend
                    // about 500 ms sleeping plus the native calls.
                    Thread.sleep(100);
                    cntWhl++;
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    static String msgStrt;
    static String msgFnsh;
    /**
     * buffer details
     **/
    static List<byte[]> listByteRawAllEx;
    static List<Byte> listByteRawEx;
    static List<PcktRawData> listPcktRawEx;
    static int pcktCount;
    static String apiLog;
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
        MessageHandler.isBlinkLED = false;
        // club_id must be non-null. Both "PEDO" and "PEDOTEST" turn on pedometer mode.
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
        // These buffers must already exist. They are cleared so packets from an earlier play are
        // not mixed into this one.
        listPcktRawEx.clear();
        listByteRawEx.clear();
        listByteRawAllEx.clear();

        /** Set the sensor idle when its LED mode is not idle. */
        if (state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE) {
            setSensorIdle();

        }

        PluginMain.club_type = club_type;
        PluginMain.club_id = club_id;
        PluginMain.is_Lefty = is_Lefty;
        add_ClubSelection(club_id);

        procClubSelection();

        /** Handedness **/
        {
            // A null is_Lefty throws here. Any value other than "Y", "N" or "" is treated as
            // right-handed, the same as "N".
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

        // The analyzer object is created once and reused across plays.
        if (swingAnalyzerObj == null) {
            swingAnalyzerObj = new SwingAnalyzer();
        }
        // isLoadedParam only changes here when the connection state equals 4, and it is never set
        // back to false in this class.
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


    public void setDeviceName(String pDeviceName) {
        try {
            Log.e(TAG, "setDeviceName(String pDeviceName) : " + pDeviceName);
            // Failures from the native setter are printed and swallowed.
            SwingAnalyzer.setDeviceName(pDeviceName);
        }
   catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void setDevMode(int mode, String url) {
        try {
            // The mode is stored before it is validated, so it is kept even for an unknown mode or
            // when no firmware updater exists.
            PluginMain.devMode = mode;

            String msgLog = "";
            // Mode 90 goes to the native library with the caller's url and never touches the
            // firmware updater.
            if (mode == DEV_MODE.LOG_SA_LIB.getValue()) {
                Log.d(TAG, String.format("%s: mode = %d", url, mode));
                SwingAnalyzer.setDevMode(mode,url);
            } else {
                // Firmware modes 20 to 25 need an updater. Without one, only an error is logged.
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
                            // When parsing fails, the updater keeps its previous url and that url
                            // is logged. "invalid url" appears only when no url was ever set.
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
                        // An unrecognised mode falls back to the default channel url with
                        // fw_update_mode 0.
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
        Log.i(TAG, "connectKeypad().... RUNNING ");
        // mActivity must be set before this call, because it is dereferenced for the context and
        // package manager.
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
        Log.i(TAG, "disconnectKeypad().... RUNNING ");
        // Nothing happens unless both the keypad instance and its device exist.
        if (KeypadDevice.mInstance!=null) {
            if (KeypadDevice.mInstance.mDevice!=null) {
                // Motion is stopped before the BLE link is dropped. Instance must be set, because
                // it is dereferenced here.
                Instance.extMotionStop("STOP");

                KeypadBLeService.instanceKeypad.disconnect();
                // Both references are cleared, so later extMotion calls return the
                // not-instantiated message until connectKeypad runs again.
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
        String ret = "";
        // Only the instance is checked here, while extMotionStop also requires mDevice. Both
        // checks return the same error text.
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

        // Each missing permission is requested on its own, all with request code 1. Permissions
        // already granted are skipped. mUnityContext and mActivity must both be set.
        for (String permission : REQUIRED_PERMISSION_LIST_0) {
            Log.e(TAG, "#######################" + " " + permission);
            int state = ContextCompat.checkSelfPermission(mUnityContext, permission);

            if (state != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(mActivity, new String[]{permission}, 1);
            }
        }
    }
}
