/*
 * Holds static shared state and string helpers for two Bluetooth LE devices: a device table looked
 * up by exact name, fixed byte sequences for packets and commands, debug switches, and mappers
 * from a device name plus an enum to broadcast action strings, status text and message tags.
 * Strings that depend on the device use the matching entry's pref, or the first entry's pref when
 * the name is not in the table, and getIntentENUM turns such strings back into enums. The error
 * and warning helpers write to android.util.Log and broadcast through the Context they are given.
 * All fields are public static and can be changed, so every caller shares them with no locking.
 */
package com.plugin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Calendar;

/**
 * Only static members, so the class is used without creating instances; the nested types and enums
 * give the vocabulary the helpers map to strings.
 */
public class SharedData {

    /**
     * A plain record that can be changed after creation. The constructor fills four fields and
     * leaves the five UUID strings null until something assigns them.
     */
    public static class BLeDeviceInfo {
        public int indx;
        public String name;
        public String tag;
        public String pref;

        public String UUID__AdvService;
        public String UUID__GenService;
        public String ChrUUID_ServerRX;
        public String ChrUUID_ServerTX;
        public String ChrUUID_FlowCtrl;

        /**
         * The parameter order is (indx, name, pref, tag), while the fields are declared with tag
         * before pref; new BLeDeviceInfo(0, "DEVICE1", "BLe1", "DEV1") sets pref to "BLe1" and tag
         * to "DEV1".
         */
        public BLeDeviceInfo(int indx, String name, String pref, String tag) {
            this.indx = indx;
            this.name = name;
            this.pref = pref;
            this.tag = tag;
        }
    }

    /**
     * Each entry's indx must equal its position in the array, because getBLeUUID, getIntentStr and
     * getIntentENUM index this array with the value getBLeDeviceInfo_indx returns. getDebugMode
     * also reads entries 0 and 1 directly.
     */
    public static final BLeDeviceInfo[] bLeDeviceInfo = {
            new BLeDeviceInfo(0, "DEVICE1", "BLe1", "DEV1"),
            new BLeDeviceInfo(1, "DEVICE2", "BLe2", "DEV2")
    };

    /**
     * Linear search with a case-sensitive equals against each name, returning the stored indx of
     * the first match. "DEVICE2" gives 1, while "device2" or null gives -1, because equals(null)
     * is false.
     */
    public static int getBLeDeviceInfo_indx(String device_name) {
        for (BLeDeviceInfo deviceInfo : bLeDeviceInfo) {
            if (deviceInfo.name.equals(device_name)) {
                return deviceInfo.indx;
            }
        }
        // -1 means the name is not in the table; callers check for it before indexing.
        return -1;
    }

    public static final String[] REQUIRED_PERMISSION_LIST = {
            Manifest.permission.INTERNET,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public enum BLeState {
        ENUM_STATE_Idle, ENUM_STATE_Scanning, ENUM_STATE_Found, ENUM_STATE_NotFound, ENUM_STATE_Connecting, ENUM_STATE_Connected, ENUM_STATE_Disconnected
    }

    public enum BLeSensorMode {
        ENUM_SENSOR_Idle, ENUM_SENSOR_Start, ENUM_SENSOR_Motion
    }

    public enum ENUM_UUID {
        ENUM_UUID_ServiceAdv, ENUM_UUID_ServiceGen, ENUM_UUID_Charac_RXData, ENUM_UUID_Charac_TXData, ENUM_UUID_Charac_FlowCt
    }

    public static long SCAN_PERIOD = 10000;
    public static long STATE_CHECK_PERIOD = 3000;
    public static int watchDogLIMIT = 0;
    public static int watchDogCntr = 0;


    /**
     * Three-byte sequences all sharing the same first byte. Being final fixes only the array
     * reference, so any code can still overwrite single bytes and change the value for every user.
     */
    public static final byte[] PCKT_D__AuthDevice = {(byte) 0xF7, (byte) 0x00, (byte) 0x10};
    public static final byte[] PCKT_D__SensorData = {(byte) 0xF7, (byte) 0x88, (byte) 0x0D};
    public static final byte[] PCKT_D_BatteryData = {(byte) 0xF7, (byte) 0x06, (byte) 0x01};
    public static final byte[] PCKT_D_ButtonClick = {(byte) 0xF7, (byte) 0x9A, (byte) 0x01};
    public static final byte[] PCKT_D___SleepMode = {(byte) 0xF7, (byte) 0x91, (byte) 0x01};
    public static final byte[] PCKT_D__WakeUpMode = {(byte) 0xF7, (byte) 0x93, (byte) 0x01};
    public static final byte[] PCKT_D____PowerOff = {(byte) 0xF7, (byte) 0x97, (byte) 0x01};
    public static final byte[] PCKT_D___FwVersion = {(byte) 0xF7, (byte) 0x72, (byte) 0x0B};
    public static final byte[] PCKT_D_Mac_Address = {(byte) 0xF7, (byte) 0xA1, (byte) 0x06};

    public static final byte[] PCKT_D_KeypadClick = {(byte) 0xF7, (byte) 0x89, (byte) 0x01};

    /**
     * These are the same three bytes that begin cmd___Start_Snsr below; the cmd arrays are four
     * bytes long and each ends in 0x00.
     */
    public static final byte[] PCKT_C_StartMotion = {(byte) 0xF7, (byte) 0x20, (byte) 0x01};
    public static final byte[] cmd___Start_Snsr = {(byte) 0xF7, (byte) 0x20, (byte) 0x01, (byte) 0x00};
    public static final byte[] cmd____Stop_Snsr = {(byte) 0xF7, (byte) 0x42, (byte) 0x01, (byte) 0x00};
    public static final byte[] cmd______Wake_Up = {(byte) 0xF7, (byte) 0x94, (byte) 0x01, (byte) 0x00};
    public static final byte[] cmd____Power_Off = {(byte) 0xF7, (byte) 0x50, (byte) 0x01, (byte) 0x00};
    public static final byte[] cmd__Battery_Lvl = {(byte) 0xF7, (byte) 0x05, (byte) 0x01, (byte) 0x00};
    public static final byte[] cmd___Fw_Version = {(byte) 0xF7, (byte) 0x71, (byte) 0x01, (byte) 0x00};
    public static final byte[] cmd__Mac_Address = {(byte) 0xF7, (byte) 0xA0, (byte) 0x01, (byte) 0x00};

    /**
     * Three-element arrays shared through static fields, so every reader and writer works on the
     * same array objects.
     */
    public static float[] rAccl = {0,0,0};
    public static float[] rGyro  = {0,0,0};

    /**
     * All debug switches start off. Only debugPlugin and debugAgent have setters here,
     * getDebugMode reads most of them, and debugShared gates the trace logs in getIntentStr and
     * getIntentStrMsg.
     */
    public static boolean debugPlugin = false;
    public static boolean debugAgent = false;
    public static boolean debugBLeLocation = false;
    public static boolean debugStart = false;
    public static boolean debugPluginActivity = false;
    public static boolean debugBLe1Device = false;
    public static boolean debugBLe1Service = false;
    public static boolean debugBLe2Device= false;
    public static boolean debugBLe2Service = false;
    public static boolean debugShared = false;
    public static boolean debugFloatRaw = false;


    public static String logSeparator = "----------------------------------------------------------------";

    public static String wgt_app_DevTesting = "com.tellevo.android.golf.dev";
    public static String wgt_app__QATesting = "com.tellevo.android.golf.qa";
    public static String wgt_app_Production = "com.tellevo.android.golf";
    public static String wgt_app_LanvazoDev = "com.tellevo.android.golf.devphigolf";
    public static String wgt_app__LanvazoQA = "com.tellevo.android.golf.qaphigolf";

    /**
     * Blocks the calling thread for the given number of milliseconds. If an interrupt ends the
     * wait early, it is only printed, so the caller gets no sign that the delay was cut short.
     */
    public static void delayProcess(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the method name from frame 3 of the current thread's stack trace and appends "(...),
     * ". Which method that frame holds depends on the runtime's frame layout, so calling this
     * through another helper shifts the name it returns.
     */
    @NonNull
    public static String __func__ ( ) {
        return Thread.currentThread ( ).getStackTrace ( ) [3].getMethodName() + "(...), ";
    }


    /**
     * Always logs at error level with the name and the current time in epoch milliseconds, and
     * broadcasts the text without the time only when bShow is set. errorMsg must not be null,
     * because equals is called on it after logging.
     */
    public static void errorMessage(Context context, String receivedStr, String errorMsg, boolean bShow) {
        Log.e("(API)_JAVA", errorMsg + " (" + receivedStr + " :" + Calendar.getInstance().getTime().getTime() + ")");
        if (bShow) broadcastLogMsg(context, errorMsg + " (" + receivedStr + ")");
        // "-" is also the action getIntentStr returns for ENUM_ERR_DEV_NOT_FOUND. An error message
        // of exactly "-" therefore also sends a broadcast with that action and the device string
        // in "error_dev".
        if(errorMsg.equals("-")) {
            Intent intent = new Intent("-");
            intent.putExtra("error_dev", receivedStr);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Same steps as the String overload, but the device string comes from
     * SharedBLe.getArrayDeviceName for the given index.
     */
    public static void errorMessage(Context context, int device_indx, String errorMsg, boolean bShow) {
        String receivedStr = SharedBLe.getArrayDeviceName(device_indx);
        Log.e("(API)_JAVA", errorMsg + " (" + receivedStr + " :" + Calendar.getInstance().getTime().getTime() + ")");
        if (bShow) broadcastLogMsg(context, errorMsg + " (" + receivedStr + ")");
        if(errorMsg.equals("-")) {
            Intent intent = new Intent("-");
            intent.putExtra("error_dev", receivedStr);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Unlike errorMessage, always broadcasts and never sends the "-" action. It still logs at
     * error level.
     */
    public static void warningMessage(Context context, String receivedStr, String errorMsg) {
        Log.e("(API)_JAVA", errorMsg + " (" + receivedStr + " :" + Calendar.getInstance().getTime().getTime() + ")");
        broadcastLogMsg(context, errorMsg + " (" + receivedStr + ")");
    }

    /**
     * Gets the name from the index through SharedBLe.getArrayDeviceName, then logs and broadcasts
     * like the String overload.
     */
    public static void warningMessage(Context context, int device_indx, String errorMsg) {
        String receivedStr = SharedBLe.getArrayDeviceName(device_indx);
        Log.e("(API)_JAVA", errorMsg + " (" + receivedStr + " :" + Calendar.getInstance().getTime().getTime() + ")");
        broadcastLogMsg(context, errorMsg + " (" + receivedStr + ")");
    }

    /**
     * The first argument becomes the log tag, and the int is printed in the parentheses before the
     * epoch-millisecond time.
     */
    public static void debugMessage(String receivedStr, int receivedInt, String errorMsg) {
        Log.d(receivedStr, errorMsg + " (" + receivedInt + " :" + Calendar.getInstance().getTime().getTime() + ")");
    }

    public static void setDebugPlugin(boolean bDebug) {
        debugPlugin = bDebug;
    }

    public static void setDebugAgent(boolean bDebug) {
        debugAgent = bDebug;
    }

    /**
     * The action equals getIntentStr's result for ENUM_DEBUG_____MESSAGE, so receivers registered
     * for that action get the text in the "debug_log" extra.
     */
    public static void broadcastLogMsg(Context context, String logMsg) {
        Intent intent = new Intent("DEBUG_Log_____MESSAGE");
        intent.putExtra("debug_log", logMsg);
        context.sendBroadcast(intent);
    }

    /**
     * ENUM_DEBUG_BLeDevice and ENUM_DEBUG_BLeService are chosen per device in getDebugMode, and
     * the other values each map to one global flag.
     */
    public enum ENUM_DebugMode {
        ENUM_DBG_Plugin, ENUM_DEBUG_Agent, ENUM_DEBUG_BLeLocation, ENUM_DEBUG_Start, ENUM_DEBUG_PluginActivity, ENUM_DEBUG_BLeDevice, ENUM_DEBUG_BLeService, ENUM_DEBUG_FloatRaw
    }

    /**
     * device_name is read only for the two per-device modes, where it must not be null because
     * equals is called on it. Any other mode ignores it.
     */
    public static boolean getDebugMode(String device_name, ENUM_DebugMode debugMode) {
        if(debugMode==ENUM_DebugMode.ENUM_DBG_Plugin) return debugPlugin;
        else if(debugMode==ENUM_DebugMode.ENUM_DEBUG_Agent) return debugAgent;
        else if(debugMode==ENUM_DebugMode.ENUM_DEBUG_BLeLocation) return debugBLeLocation;
        else if(debugMode==ENUM_DebugMode.ENUM_DEBUG_Start) return debugStart;
        else if(debugMode==ENUM_DebugMode.ENUM_DEBUG_PluginActivity) return debugPluginActivity;

        else if(debugMode==ENUM_DebugMode.ENUM_DEBUG_FloatRaw) return debugFloatRaw;

        else if(debugMode==ENUM_DebugMode.ENUM_DEBUG_BLeDevice) {
            // A name that matches neither entry falls back to the first device's flag, so
            // "UNKNOWN" reads debugBLe1Device.
            if (device_name.equals(bLeDeviceInfo[0].name)) return debugBLe1Device;
            else if (device_name.equals(bLeDeviceInfo[1].name)) return debugBLe2Device;
            return debugBLe1Device;
        }
        else if(debugMode==ENUM_DebugMode.ENUM_DEBUG_BLeService) {
            if (device_name.equals(bLeDeviceInfo[0].name)) return debugBLe1Service;
            else if (device_name.equals(bLeDeviceInfo[1].name)) return debugBLe2Service;
            return debugBLe1Service;
        }
        else {
            // Reached only for a null debugMode, since every enum value has its own branch above.
            return false;
        }
    }

    /**
     * device_indx must be 0 or 1, or the array access throws. Each case returns the matching field
     * as stored, which is null if nothing has assigned it.
     */
    public static String getBLeUUID(int device_indx, ENUM_UUID enum_uuid) {
        switch (enum_uuid) {
            case ENUM_UUID_ServiceAdv: return bLeDeviceInfo[device_indx].UUID__AdvService;
            case ENUM_UUID_ServiceGen: return bLeDeviceInfo[device_indx].UUID__GenService;
            case ENUM_UUID_Charac_RXData: return bLeDeviceInfo[device_indx].ChrUUID_ServerRX;
            case ENUM_UUID_Charac_TXData: return bLeDeviceInfo[device_indx].ChrUUID_ServerTX;
            case ENUM_UUID_Charac_FlowCt: return bLeDeviceInfo[device_indx].ChrUUID_FlowCtrl;
            default: return "";
        }
    }


    /**
     * Finds the device's pref first and then picks a fixed or prefixed action string. With
     * "DEVICE2" and ENUM_ACTN____CONNECTED it returns "BLe2_ACTN____CONNECTED".
     */
    public static String getIntentStr( @NonNull String receivedStr, ENUM_IntentStr enum_intent_type) {
        if(debugShared)	Log.d("(APIdbg)_Shared_____", __func__() + " executed for " + receivedStr + " " + enum_intent_type);
        // An unknown name keeps the first entry's pref, so "X" with ENUM_ACTN_____SCANNING yields
        // "BLe1_ACTN_____SCANNING".
        String pref = bLeDeviceInfo[0].pref;
        if(getBLeDeviceInfo_indx(receivedStr)!=-1) pref = bLeDeviceInfo[getBLeDeviceInfo_indx(receivedStr)].pref ;

        // The first five results do not depend on the device, so every device shares those
        // actions.
        if(enum_intent_type==ENUM_IntentStr.ENUM_INTENT_DEVICE) return "CONTENT_DEVICE_NAME";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ERR_DEV_NOT_FOUND) return "-";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_DEBUG_____MESSAGE) return "DEBUG_Log_____MESSAGE";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN_BLe_DISABLED) return "Dev_ACTN_BLe_DISABLED";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN_Loc_DISABLED) return "Dev_ACTN_Loc_DISABLED";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN_____SCANNING) return pref + "_ACTN_____SCANNING";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN__IN_SCANNING) return pref + "_ACTN__IN_SCANNING";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN________FOUND) return pref + "_ACTN________FOUND";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN____NOT_FOUND) return pref + "_ACTN____NOT_FOUND";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN___CONNECTING) return pref + "_ACTN___CONNECTING";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN____CONNECTED) return pref + "_ACTN____CONNECTED";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN_IN_CONNECTED) return pref + "_ACTN_IN_CONNECTED";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN_DISCONNECTED) return pref + "_ACTN_DISCONNECTED";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN___DISCOVERED) return pref + "_ACTN___DISCOVERED";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN_________DATA) return pref + "_ACTN_________DATA";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN___EXTRA_DATA) return pref + "_ACTN___EXTRA_DATA";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN____DATA_PCKT) return pref + "_ACTN____DATA_PCKT";
        else return pref + "ERR_INTENT____UNKNOWN";
    }

    /**
     * getIntentStr maps every value here except ENUM_ACTN____UNDEFINED. getIntentENUM maps strings
     * back and returns ENUM_ACTN____UNDEFINED for any string it doesn't match.
     */
    public enum ENUM_IntentStr {
        ENUM_INTENT_DEVICE, ENUM_ERR_DEV_NOT_FOUND, ENUM_DEBUG_____MESSAGE,
        ENUM_ACTN_BLe_DISABLED, ENUM_ACTN_Loc_DISABLED,
        ENUM_ACTN_____SCANNING, ENUM_ACTN__IN_SCANNING, ENUM_ACTN________FOUND, ENUM_ACTN____NOT_FOUND,
        ENUM_ACTN___CONNECTING, ENUM_ACTN____CONNECTED, ENUM_ACTN_IN_CONNECTED, ENUM_ACTN_DISCONNECTED,
        ENUM_ACTN___DISCOVERED,  ENUM_ACTN_________DATA, ENUM_ACTN___EXTRA_DATA, ENUM_ACTN____DATA_PCKT,
        ENUM_ACTN____UNDEFINED
    }


    /**
     * receivedStr is used only in the debug log. Only eight values get their own text, and the
     * in-progress, discovered and data values all return "UNDEFINED_MESSAGE".
     */
    public static String getIntentStrMsg( String receivedStr, ENUM_IntentStr enum_intent_type) {
        if(debugShared)	Log.d("(APIdbg)_Shared_____", __func__() + " executed for " + receivedStr);
        if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN_BLe_DISABLED) return "BLUETOOTH_DISABLED";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN_Loc_DISABLED) return "LOCATION_DISABLED";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN_____SCANNING) return "DEVICE_SCANNING";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN________FOUND) return "DEVICE_FOUND";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN____NOT_FOUND) return "DEVICE_NOT_FOUND";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN___CONNECTING) return "DEVICE_CONNECTING";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN____CONNECTED) return "DEVICE_CONNECTED";
        else if(enum_intent_type==ENUM_IntentStr.ENUM_ACTN_DISCONNECTED) return "DEVICE_DISCONNECTED";
        // A null enum_intent_type also ends here, since the checks compare references and never
        // dereference it.
        return "UNDEFINED_MESSAGE";
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////
    //// Packet Header and Footer ///////////////////////////////////////////////////////////////////
    public static String getPcktHeader( String receivedStr, ENUM_MessageHeader enum_msgHeader) {
        // A null receivedStr becomes "null|" through string concatenation. With "DEVICE1" and
        // ENUM_Head__BATTERY the result is "<REPLY_BATTERY>|DEVICE1|".
        String Dev_Tag = receivedStr + "|";

        if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head______BLE) 	return "<BTST>|" + Dev_Tag;
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head_AUTH_DEV) 	return "<REPLY_AUTH>|" + Dev_Tag;
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head__BATTERY)	return "<REPLY_BATTERY>|" + Dev_Tag;
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head_BTN_CLCK)	return "<REPLY_BUTTON_CLICKED>|" + Dev_Tag;
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head____SLEEP)	return "<IND_SLEEP>|" + Dev_Tag;
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head__WAKE_UP)	return "<IND_WAKEUP>|" + Dev_Tag;
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head_POWEROFF)	return "<IND_POWER_OFF>|" + Dev_Tag;
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head___FW_VER) 	return "<REPLY_FW_VERSION>|" + Dev_Tag;
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head_MAC_ADDR) 	return "<REPLY_MAC_ADDRESS>|" + Dev_Tag;
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head_DEV_INFO) 	return "<REPLY_DEVICE_INFO>|" + Dev_Tag;
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head___KEYPAD) 	return "<REPLY_KEYPAD>|" + Dev_Tag;
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head____ERROR) 	return "<ERROR>|";
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head__COMMAND) 	return "<CMD>|" + Dev_Tag;
        else 														return "<ERROR>|UNDEFINED|" + Dev_Tag;
    }

    /**
     * Each value has one header in getPcktHeader and one footer in getMessageFooter, so adding a
     * value means adding a branch to both.
     */
    public enum ENUM_MessageHeader {
        ENUM_Head______BLE, ENUM_Head_AUTH_DEV, ENUM_Head__BATTERY, ENUM_Head_BTN_CLCK, ENUM_Head____SLEEP, ENUM_Head__WAKE_UP, ENUM_Head_POWEROFF, ENUM_Head___FW_VER, ENUM_Head_MAC_ADDR, ENUM_Head_DEV_INFO, ENUM_Head___KEYPAD, ENUM_Head____ERROR, ENUM_Head__COMMAND
    }

    /**
     * Takes no device name. The button, sleep, wake-up and power-off footers have no leading "|",
     * so header + "x" + footer gives "<IND_SLEEP>|DEVICE1|x</IND_SLEEP>", while battery gives
     * "<REPLY_BATTERY>|DEVICE1|x|</REPLY_BATTERY>".
     */
    public static String getMessageFooter( ENUM_MessageHeader enum_msgHeader) {
        if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head______BLE) 	return "|</BTST>";
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head_AUTH_DEV) return "|</REPLY_AUTH>";
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head__BATTERY) return "|</REPLY_BATTERY>";
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head_BTN_CLCK) return "</REPLY_BUTTON_CLICKED>";
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head____SLEEP) return "</IND_SLEEP>";
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head__WAKE_UP) return "</IND_WAKEUP>";
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head_POWEROFF) return "</IND_POWER_OFF>";
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head___FW_VER) return "|</REPLY_FW_VERSION>";
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head_MAC_ADDR) return "|</REPLY_MAC_ADDRESS>";
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head_DEV_INFO) return "|</REPLY_DEVICE_INFO>";
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head___KEYPAD) return "|</REPLY_KEYPAD>";
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head____ERROR) return "|</ERROR>";
        else if(enum_msgHeader==ENUM_MessageHeader.ENUM_Head__COMMAND) return "|</CMD>";
        else 														return "|</ERROR>";
    }



    /**
     * Undoes getIntentStr for the same name: getIntentENUM(n, getIntentStr(n, e)) returns e for
     * each value except ENUM_INTENT_DEVICE, whose "CONTENT_DEVICE_NAME" is not checked and comes
     * back as ENUM_ACTN____UNDEFINED. intentStr must not be null, while a null receivedStr just
     * selects the first entry's pref.
     */
    public static ENUM_IntentStr getIntentENUM( String receivedStr, String intentStr) {
        // Only strings with this device's pref match, so "DEVICE1" with "BLe2_ACTN____CONNECTED"
        // returns ENUM_ACTN____UNDEFINED.
        String pref = bLeDeviceInfo[0].pref;
        if(getBLeDeviceInfo_indx(receivedStr)!=-1) pref = bLeDeviceInfo[getBLeDeviceInfo_indx(receivedStr)].pref ;

        // The device-independent actions are checked first and match whatever receivedStr is.
        if(intentStr.equals("-"))							return ENUM_IntentStr.ENUM_ERR_DEV_NOT_FOUND;
        else if(intentStr.equals("DEBUG_Log_____MESSAGE"))	return ENUM_IntentStr.ENUM_DEBUG_____MESSAGE;
        else if(intentStr.equals("Dev_ACTN_BLe_DISABLED"))	return ENUM_IntentStr.ENUM_ACTN_BLe_DISABLED;
        else if(intentStr.equals("Dev_ACTN_Loc_DISABLED"))	return ENUM_IntentStr.ENUM_ACTN_Loc_DISABLED;

        else if(intentStr.equals( pref + "_ACTN_____SCANNING"))	return ENUM_IntentStr.ENUM_ACTN_____SCANNING;
        else if(intentStr.equals( pref + "_ACTN__IN_SCANNING"))	return ENUM_IntentStr.ENUM_ACTN__IN_SCANNING;
        else if(intentStr.equals( pref + "_ACTN________FOUND"))	return ENUM_IntentStr.ENUM_ACTN________FOUND;
        else if(intentStr.equals( pref + "_ACTN____NOT_FOUND"))	return ENUM_IntentStr.ENUM_ACTN____NOT_FOUND;
        else if(intentStr.equals( pref + "_ACTN___CONNECTING"))	return ENUM_IntentStr.ENUM_ACTN___CONNECTING;
        else if(intentStr.equals( pref + "_ACTN____CONNECTED"))	return ENUM_IntentStr.ENUM_ACTN____CONNECTED;
        else if(intentStr.equals( pref + "_ACTN_IN_CONNECTED"))	return ENUM_IntentStr.ENUM_ACTN_IN_CONNECTED;
        else if(intentStr.equals( pref + "_ACTN_DISCONNECTED"))	return ENUM_IntentStr.ENUM_ACTN_DISCONNECTED;
        else if(intentStr.equals( pref + "_ACTN___DISCOVERED"))	return ENUM_IntentStr.ENUM_ACTN___DISCOVERED;
        else if(intentStr.equals( pref + "_ACTN_________DATA"))	return ENUM_IntentStr.ENUM_ACTN_________DATA;
        else if(intentStr.equals( pref + "_ACTN___EXTRA_DATA"))	return ENUM_IntentStr.ENUM_ACTN___EXTRA_DATA;
        else if(intentStr.equals( pref + "_ACTN____DATA_PCKT"))	return ENUM_IntentStr.ENUM_ACTN____DATA_PCKT;
        else return ENUM_IntentStr.ENUM_ACTN____UNDEFINED;
    }

}
