/*
 * Turns messages from a BLE sensor into pipe-delimited tagged strings sent to the app through
 * PluginMain.SendMsgToApp, and mirrors many of them as broadcast intents when
 * PluginMain.testActivityProxy is set. processMessageBody copies each body into a shared buffer
 * and routes it by type. Version, battery and image-write replies drive the firmware-update flow
 * in PluginMain.mFirmwareUpdater. Raw 12-byte packets go through processRawData, which feeds the
 * native SwingAnalyzer and acts on its load code and on PluginMain.state_Analyser_, carrying a
 * swing from live loading through impact, level-one analysis, finish replay and level-two
 * analysis. Nearly all state is static here and in PluginMain, so each packet depends on what
 * earlier packets left behind.
 */
package com.lanvazo.golfinunityplugin;

import android.content.Intent;
import android.util.Log;

import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.golfinunityplugin.shared.Constants.AnalyzerType;
import com.lanvazo.golfinunityplugin.shared.MyMath;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Instances hold no fields of their own; every flag, counter and buffer is static, so all
 * instances and the static helpers processReadyRelease and processShotCancel share one swing
 * state.
 */
public class MessageHandler {
    private static final String TAG = Constants.APP_TYPE + "_MsgHandle";
    /**
     * Gates the two-argument logMsg and is passed to the native loader and analyzer calls. Because
     * it starts false, plain logMsg calls print nothing unless a caller forces the state.
     */
    private static boolean debug_mode = false;
    /**
     * One static scratch buffer reused by every message. processMessageBody copies into it and
     * handlers read fixed offsets from it, so bytes past the current msg_size still hold data from
     * earlier, longer messages.
     */
    private static byte[] transaction_buffer = new byte[Constants.MAX_BUFF_SIZE + 100];
    private static int write_error_count = 0;
    /**
     * Last value read from SwingAnalyzer.getStateOfAnalyser by the level-one or level-two result
     * poll, compared against the ANALYSIS* codes.
     */
    public static int stateResult;
    /**
     * True between a ready detection (calcReady or the ReADDRE_ code) and its release.
     * processReadyRelease uses it as a guard so REPLY_READY_RELEASE is sent at most once per
     * ready.
     */
    public static boolean isReady = false;;
    /**
     * Play flag read by the button handler and the cancel and fail paths. In the shown code it is
     * only ever cleared, by processShotFailed and calcNoMotionState.
     */
    public static boolean isPlay = false;;
    public static boolean isBlinkLED = false;
    public static boolean isFwUpdating = false;
    public static boolean isArcAngle = false;
    /**
     * Starts true and is recomputed for every swing-mode packet by chckEoSPacket. The level-one
     * success state waits for it before replaying the finish buffer.
     */
    public static  boolean isEndOfSwing = true;
    /**
     * Latch that keeps countRawData_Finish from calling stopPlay more than once once the finish
     * limit is reached.
     */
    public static boolean isSentStopApp = false;
    public static boolean isImpact = false;
    public static boolean isLvl1Strt = false;
    public static boolean isStopSent = false;
    /**
     * Last code returned by SwingAnalyzer.rawDataLoad (or 0 after a pre-ready report).
     * processRawData compares it against the DATA_* constants to choose its handlers.
     */
    public static int state_DataLoad_ = 0;

    /**
     * Load codes that SwingAnalyzer.rawDataLoad may return. Each one used in processRawData
     * selects one handler for the packet that produced it.
     */
    static final int DATA_PROC_NORML_ = 0;
    static final int DATA_SENS_MOTION__ = 1001;
    static final int DATA_SENS_READY___ = 1002;
    /**
     * Shares the value 10021 with RSLT_REDY_REL, just as the RSLT_* constants below reuse the
     * values of DATA_SENS_READY___, ClSHOT__ and DCTD_IMPACT__.
     */
    static final int DATA_SENS_READY_REL = 10021;
    static final int DATA_SENS_ReADDRE_ = 1003;
    static final int DATA_SENS_RlREADY_ = 1004;
    static final int DATA_SENS_ClSHOT__ = 1005;
    static final int DATA_SENS_BgnRCVG_ = 1006;
    static final int DATA_SENS_FlSHOT__ = 1007;
    static final int DATA_SENS_PREREADY = 1008;

    /**
     * Either of these codes makes calcReceivingDataEnd arm the impact and finish counters on the
     * next packet.
     */
    static final int DATA_DCTD_IMPACT__ = 1010;
    static final int DATA_DCTD_PICK3___ = 1011;

    /**
     * PEDO____ sends a REPLY_EXTREME message for each packet that returns it. PEDOTEST appends a
     * formatted device-test line to PluginMain.listDataLog.
     */
    static final int DATA_SENS_PEDO____ = 3001;
    static final int DATA_SENS_PEDOTEST = 3002;

    static final int DATA_SENS_ACTIV___ = 1100;
    static final int DATA_SENS_INACTIV_ = 1101;
    static final int DATA_SENS_OutRANG_ = 1102;

    /**
     * Codes returned when packets are loaded under the NO_MOTION club id. Only SENS_IN_MOTION____
     * is checked, in calcNoMotionState.
     */
    static final int SENS_IN_MOTION____ = 9001;
    static final int SENS_NO_MOTION____ = 9002;

    /**
     * Result constants numerically equal to some DATA_* codes; the shown methods compare against
     * the DATA_* names.
     */
    static final int RSLT_REDY_ = 1002;
    static final int RSLT_REDY_REL = 10021;
    static final int RSLT_CNCL_ = 1005;
    static final int RSLT_IMPC_ = 1010;
    static boolean isInSwing = false;
    /**
     * Button-mode counters. cntr_ZeroRot caps the number of zero-angle reports, and cntr_FreqRot
     * counts non-zero readings toward every fourth report, while anglRotation sums those readings.
     */
    public static int cntr_ZeroRot = 0;
    public static int cntr_FreqRot = 0;
    public static float anglRotation = 0;
    public static int cntrOrnt = 0;
    public static int cntrArcAngle = 0;
    public static int cntrArcXYZ = 0;
    /**
     * cntrImpc counts live packets after an impact; reaching cntrImpc_Limt starts level-one
     * analysis. A non-zero cntrImpc_Code means an impact has been detected.
     */
    public static int cntrImpc = 0;
    public static int cntrImpc_Code = 0;
    public static int cntrImpc_Limt = 0;
    /**
     * cntrFnsh counts packets copied into the finish buffer. A non-zero cntrFnsh_Code enables that
     * copying, and cntrFnsh_Limt is the packet count after which copied data is zeroed and play is
     * stopped.
     */
    public static int cntrFnsh = 0;
    public static int cntrFnsh_Code = 0;
    /**
     * Default of 60 finish packets, matching the 720-byte finish buffer divided into 12-byte
     * packets. calcReceivingDataEnd sets it to 60 again.
     */
    public static int cntrFnsh_Limt = 60;
    public static int cntrInd_Sleep = 0;
    /**
     * Set from SwingAnalyzer.getHeadArc by calcAddress and strtReceivingData, and echoed in
     * REPLY_ADDRESSING and REPLY_RECEIVING_DATA.
     */
    public static float headArc = 0.0f;

    static final int ID_MOTN = 1;
    static final int ID_IMPC = 4;
    static final int ID_CNCL = 6;

    static final int ID_ADDR = 0;
    /**
     * Values that SwingAnalyzer.getStateOfAnalyser reports when a level-one (10, 11) or level-two
     * (20, 21) analysis ends. Any other value leaves the result polls waiting.
     */
    static final int ANALYSIS1_SUCCESS_ = 10;
    static final int ANALYSIS1_FAILURE_ = 11;
    static final int ANALYSIS2_SUCCESS_ = 20;
    static final int ANALYSIS2_FAILURE_ = 21;
    static final int BUTTON_ROTATING___ = 100;

    /**
     * Maps a one-letter level to the android Log call, with "q0" giving a warning and any unknown
     * level falling back to info. Nothing is written while debug_mode is false.
     */
    private static void logMsg(String log_level, String msg){
        if(debug_mode){
            if(log_level.equals("i"))
                Log.i(TAG, msg);
            else if(log_level.equals("e"))
                Log.e(TAG, msg);
            else if(log_level.equals("d"))
                Log.d(TAG, msg);
            else if(log_level.equals("v"))
                Log.v(TAG, msg);
            else if(log_level.equals("q0"))
                Log.w(TAG, msg);
            else
                Log.i(TAG, msg);
        }
    }

    // logs with the given debug state, then restores the previous one
    private static void logMsg(String log_level, String msg, boolean force_state){
        boolean temp_debug_mode;

        // debug_mode is a shared static, so while the inner call runs every logMsg sees the forced
        // value. Passing false silences a message even when debugging is on, and passing true
        // prints it even when debugging is off.
        temp_debug_mode = debug_mode;
        debug_mode = force_state;
        logMsg(log_level, msg);
        debug_mode = temp_debug_mode;
    }

    // public constructor
    public MessageHandler() {

    }

    // ################################ BLUETOOTH CALLBACK  ##############################################
    public void processMessageBody(int msg_type, byte[] msg_body, int msg_size){
        // The body is first copied into transaction_buffer, then msg_type is matched against
        // BLEDataType ordinals, so reordering that enum changes the routing. If msg_size exceeds
        // either array, arraycopy throws and the exception is logged before any handler runs.
        try {
            // copy to local memory
            System.arraycopy(msg_body, 0, transaction_buffer, 0, msg_size);

            if (msg_type == Constants.BLEDataType.REPLY_FIRMWARE_VER___.ordinal()) {
                processGetBleVerMsg(transaction_buffer, msg_size);
            }else if (msg_type == Constants.BLEDataType.REPLY_MAC_ADDRESS____.ordinal()) {
                processMACAddress(transaction_buffer);
            }else if (msg_type == Constants.BLEDataType.REPLY_CALIBRATION____.ordinal()) {
                processCalibrationOffset(transaction_buffer);
            }else if (msg_type == Constants.BLEDataType.REPLY_IMAGE_ID_______.ordinal()) {
                processImageID(transaction_buffer);
            }else if (msg_type == Constants.BLEDataType.REPLY_WRITE_IMAGE____.ordinal()) {
                processWriteImageData(transaction_buffer);
            }else  if (msg_type == Constants.BLEDataType.REPLY_BATTERY________.ordinal()) {
                processBattery(transaction_buffer);
            }else  if (msg_type == Constants.BLEDataType.REPLY_CHARGING_______.ordinal()) {
                processCharging();
            }else  if (msg_type == Constants.BLEDataType.INDICATION_SLEEP_____.ordinal()) {
                processIndSleep();
            }else  if (msg_type == Constants.BLEDataType.INDICATION_WAKE_UP___.ordinal()) {
                processIndWakeUp();
            }else  if (msg_type == Constants.BLEDataType.INDICATION_POWER_OFF_.ordinal()) {
                processIndPowerOff();
            }else  if (msg_type == Constants.BLEDataType.INDICATION_MESSAGE___.ordinal()) {
                processIndMessage(transaction_buffer);
            }else  if (msg_type == Constants.BLEDataType.REPLY_BUTTON_CLICK___.ordinal()) {
                // Button clicks are dropped entirely while PluginMain.IS_PEDOMETER is set.
                if(!PluginMain.IS_PEDOMETER)
                    processButtonClick();
            }else  if (msg_type == Constants.BLEDataType.REPLY_GYRO_MAGN______.ordinal()) {
                processGyroMagnitude(transaction_buffer);
            }else  if (msg_type == Constants.BLEDataType.REPLY_RAW_DATA_______.ordinal()) {
                processRawData(transaction_buffer, msg_size);
            }else if (msg_type == Constants.BLEDataType.INDICATION_NO_MOTION_.ordinal()) {
                // A no-motion indication takes the same raw-packet path as ordinary raw data.
                // processRawData itself branches on PluginMain.SENSOR_STATE, not on the message
                // type.
                processRawData(transaction_buffer, msg_size);
            }


        } catch(Exception e) {
            // log the stack trace
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            // Written with Log.v directly, so it appears whatever debug_mode holds.
            Log.v(TAG, sw.toString());
        }
        // Outside the try block, so the input buffer is reset after every message, including ones
        // whose handler threw.
        PluginMain.reset_inputBuffer();
    }

    /**
     * Decodes the first body_len bytes as a UTF-8 version string and lets
     * FirmwareUpdater.processDeviceFirmware classify it. The minimum and installed versions are
     * always reported first, then the result code picks the follow-up. Returns true normally; on
     * any exception it disconnects and returns false.
     */
    public boolean processGetBleVerMsg(byte[] buff_body, int body_len) {
        boolean b_state = true;

        try {
            String device_fw_ver_str = new String(buff_body, 0, body_len, "UTF-8");
            int result = PluginMain.mFirmwareUpdater.processDeviceFirmware(device_fw_ver_str);
            PluginMain.SendMsgToApp("<FW_MINIMUM_REQUIRED>|" + PluginMain.MINIMUM_FIRMWARE + "|</FW_MINIMUM_REQUIRED>");
            PluginMain.SendMsgToApp("<FW_DEVICE_INSTALLED>|" + PluginMain.DEVICE_FIRMWARE + "|</FW_DEVICE_INSTALLED>");
            // Codes -1 and -2 send nothing beyond the two version messages and leave the
            // connection uncompleted. Code 1 only logs.
            if (result == -1 || result == -2) {
                // nothing more to report
            } else if (result == 1) {
                logMsg("i", "updating sensor Fw ...");
            } else if (result == 9) {
                PluginMain.SendMsgToApp("<FW_UPDATE_AVAILABLE>|" + PluginMain.DEVICE_NEW_FIRMWARE + "|</FW_UPDATE_AVAILABLE>");
                // For this one remote_device name, startFwUpdate = 1 arms the battery gate in
                // processBattery. It is put back to 0 when fw_update_mode is any of the three
                // CHECK modes, so in those modes the battery reply is reported normally.
                if(PluginMain.remote_device.equals("LANVAZO2")) {
                    PluginMain.startFwUpdate = 1;

                    if (PluginMain.mFirmwareUpdater.fw_update_mode == PluginMain.DEV_MODE.FW_UPDATE_DEFAULT_CHECK.getValue() ||
                            PluginMain.mFirmwareUpdater.fw_update_mode == PluginMain.DEV_MODE.FW_UPDATE_BETA_CHECK.getValue() ||
                            PluginMain.mFirmwareUpdater.fw_update_mode == PluginMain.DEV_MODE.FW_UPDATE_CUSTOM_CHECK.getValue()) {
                        PluginMain.startFwUpdate = 0;
                    }
                }

                // startFwUpdate() is called directly for every device name except the excluded
                // one, independent of the battery gate armed just above.
                if(!PluginMain.remote_device.equals("SITA-X")) {
                    // Perform Update
                    PluginMain.Instance.startFwUpdate();
                }
            } else if (result == 10) {
                // Unlike code 9, code 10 completes the connection before announcing the update and
                // never calls startFwUpdate here. The update can only begin later, from
                // processBattery, when startFwUpdate was left at 1.
                PluginMain.connectionCompleted();
                // inform available Firmware Update
                PluginMain.SendMsgToApp("<FW_UPDATE_AVAILABLE>|" + PluginMain.DEVICE_NEW_FIRMWARE + "|</FW_UPDATE_AVAILABLE>");
                if(PluginMain.remote_device.equals("LANVAZO2")) {
                    PluginMain.startFwUpdate = 1;

                    if (PluginMain.mFirmwareUpdater.fw_update_mode == PluginMain.DEV_MODE.FW_UPDATE_DEFAULT_CHECK.getValue() ||
                            PluginMain.mFirmwareUpdater.fw_update_mode == PluginMain.DEV_MODE.FW_UPDATE_BETA_CHECK.getValue() ||
                            PluginMain.mFirmwareUpdater.fw_update_mode == PluginMain.DEV_MODE.FW_UPDATE_CUSTOM_CHECK.getValue()) {
                        PluginMain.startFwUpdate = 0;
                    }
                }

            }    else if (result == 11) {
                // Code 11 completes the connection and announces the update but arms nothing.
                // Every other code just completes the connection.
                PluginMain.connectionCompleted();
                // inform available Firmware Update
                PluginMain.SendMsgToApp("<FW_UPDATE_AVAILABLE>|" + PluginMain.DEVICE_NEW_FIRMWARE + "|</FW_UPDATE_AVAILABLE>");

            }
            else{
                PluginMain.connectionCompleted();
            }
            // processMessageBody resets the same buffer again after this method returns.
            PluginMain.reset_inputBuffer();

        } catch (Exception e) {
            logMsg("e", "@>> ERROR: processGetBleVerMsg(...)");
            // A decoding or updater failure drops the connection, so the caller sees false only
            // after disconnectDevice has been requested.
            PluginMain.Instance.disconnectDevice();

            b_state = false;
        }
        return b_state;
    }

    public void processMACAddress(byte[] buff_body) {
        try{
            byte[] MAC_address = new byte[]{0, 0, 0, 0, 0, 0 };
            String mMACAddress = "";
            int j = 0;
            // bytes arrive in reverse order
            for (int i = MAC_address.length-1; i >= 0; i--) {
                // %02X on a byte prints its unsigned value in two upper-case digits, and the colon
                // is left off after index 0. For body bytes 01 02 03 04 05 06 this builds
                // "06:05:04:03:02:01".
                mMACAddress += String.format("%02X", buff_body[i]) + (i > 0 ? ":" : "");
                MAC_address[j++] = buff_body[i];
            }

            logMsg("i", "@>> device mac address : " + mMACAddress);

            // This formatted string becomes the shared BluetoothLeService address that the
            // calibration broadcast and REPLY_DEVICE_INFO report.
            BluetoothLeService.DEVICE_ADDRESS = mMACAddress;

            if (mMACAddress.equals("00:00:5E:00:53:01")) {
                PluginMain.IS_LANVAZO2 = false;
            } else if (mMACAddress.equals("00:00:5E:00:53:XX")) {
                PluginMain.IS_LANVAZO2 = false;
            }else{
                PluginMain.IS_LANVAZO2 = false;
            }

            String reply_msg = "<REPLY_DEVICE_INFO>|" + PluginMain.DEVICE_FIRMWARE + "|" + BluetoothLeService.DEVICE_ADDRESS + "|</REPLY_DEVICE_INFO>";
            // REPLY_DEVICE_INFO is suppressed while the BLE service's mConnectionState equals 5.
            // It is still logged in either case.
            if(BluetoothLeService.instance.mConnectionState != 5)
                PluginMain.SendMsgToApp(reply_msg);
            logMsg("i", reply_msg);
            PluginMain.reset_inputBuffer();
        } catch (Exception e) {
            logMsg("e", "@>> ERROR: processMACAddress(...)");
            PluginMain.Instance.disconnectDevice();
        }
    }

    /**
     * Reads six 16-bit values: accelerometer x, y, z from bytes 0–5 and gyro x, y, z from bytes
     * 6–11. Each byte pair is swapped before MyMath.getInt2, whereas processGyroMagnitude passes
     * its pair unswapped. The values are kept as comma-separated strings in PluginMain, and the
     * app is told calibration finished.
     */
    private void processCalibrationOffset(byte[] buff_body) {
        try{
            byte[] bytes2 = new byte[] { 0,0 };
            bytes2[1] = buff_body[0];
            bytes2[0] = buff_body[1];
            short offset_accel_x = MyMath.getInt2(bytes2);
            bytes2[1] = buff_body[2];
            bytes2[0] = buff_body[3];
            short offset_accel_y = MyMath.getInt2(bytes2);
            bytes2[1] = buff_body[4];
            bytes2[0] = buff_body[5];
            short offset_accel_z = MyMath.getInt2(bytes2);
            bytes2[1] = buff_body[6];
            bytes2[0] = buff_body[7];
            short offset_gyro_x = MyMath.getInt2(bytes2);
            bytes2[1] = buff_body[8];
            bytes2[0] = buff_body[9];
            short offset_gyro_y = MyMath.getInt2(bytes2);
            bytes2[1] = buff_body[10];
            bytes2[0] = buff_body[11];
            short offset_gyro_z = MyMath.getInt2(bytes2);
            PluginMain.offsetACCL = offset_accel_x + ", " + offset_accel_y + ", " + offset_accel_z;
            PluginMain.offsetGYRO = offset_gyro_x + ", " + offset_gyro_y + ", " + offset_gyro_z;
            String reply_msg = "<REPLY_CALIBRATION>|FINISH|</REPLY_CALIBRATION>";
            PluginMain.SendMsgToApp(reply_msg);

            // The device is turned off only after FINISH has been sent. The test broadcast that
            // follows still reads the stored offsets and address.
            PluginMain.Instance.turnoffDevice();
            if(PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP____CALIBRARTION");
                intent.putExtra("str_ble_address", BluetoothLeService.DEVICE_ADDRESS);
                intent.putExtra("str_offsetACCL", PluginMain.offsetACCL);
                intent.putExtra("str_offsetGYRO", PluginMain.offsetGYRO);
                PluginMain.mUnityContext.sendBroadcast(intent);
            }
            // Logged unconditionally and then again through logMsg, so with debug on the line
            // appears twice.
            Log.i(TAG, "@>> REPLY_CALIBRATION____ : " + PluginMain.offsetACCL);
            logMsg("i", "@>> REPLY_CALIBRATION____ : " +  PluginMain.offsetACCL);
        } catch (Exception e) {
            logMsg("e", "@>> ERROR: processCalibrationOffset(...)");
        }
    }

    /**
     * Byte 0 is the image id in flash and byte 1 the offered image id. When isNewFwVersion rejects
     * the pair, the update is reported failed and the device disconnected; otherwise nothing is
     * sent and the update continues.
     */
    public void processImageID(byte[] buff_body) {
        String reply_msg = "";
        try{
            byte flash_image_id = buff_body[0];
            byte new_image_id = buff_body[1];
            // new image id
            if(!PluginMain.mFirmwareUpdater.isNewFwVersion(flash_image_id, new_image_id)){
                reply_msg = "<BTST>|" + PluginMain.BLE__DEVICE + "_FW_UPDATE_FAILED|</BTST>";
                PluginMain.SendMsgToApp(reply_msg);
                Log.i(TAG, "FW_UPDATE_FAILED 1-----------------------------------");
                PluginMain.Instance.disconnectDevice();
            }
            PluginMain.reset_inputBuffer();


        } catch (Exception e) {
            logMsg("e", "@>> ERROR: processImageID(...)");
            PluginMain.Instance.disconnectDevice();
        }
    }

    /**
     * Each write acknowledgement advances the image transfer by one writeFirmwareImageNext call
     * and moves the progress estimate. Result 9 reports completion, -1 reports failure and
     * disconnects, and anything else reports the truncated percentage.
     */
    public void processWriteImageData(byte[] buff_body) {
        String reply_msg = "";
        try{

            byte reply_code = buff_body[0];

            // A reply code of 0 is only counted here; the count does not change how this reply is
            // handled.
            if (reply_code == 0x0)
                write_error_count ++;

            int result_state = 0;

            if(FirmwareUpdater.IS_INIT_FW)
                result_state = PluginMain.mFirmwareUpdater.writeFirmwareImageNext(false);
            else
                result_state = PluginMain.mFirmwareUpdater.writeFirmwareImageNext(false);
            // Each reply counts as 32 bytes of the image. For a 64000-byte image that adds 32 /
            // 64000 × 100 = 0.05 percent. A file size of 0 makes the float division yield Infinity
            // rather than throw.
            PluginMain.updatingRate += 32 / (float) PluginMain.new_image_filesize * 100;
            if (result_state == 9) {
                PluginMain.updatingRate = 100;
                // Completion sends the float value, so the text reads "100.0". The in-progress
                // branch casts to int and sends "42" rather than "42.7".
                reply_msg = "<BTST>|" + PluginMain.BLE__DEVICE + "_FW_UPDATING|" + PluginMain.updatingRate + "|</BTST>";
                PluginMain.SendMsgToApp(reply_msg);
                reply_msg = "<BTST>|" + PluginMain.BLE__DEVICE + "_FW_UPDATE_COMPLETED|</BTST>";
                PluginMain.SendMsgToApp(reply_msg);

            } else if (result_state == -1) {
                reply_msg = "<BTST>|" + PluginMain.BLE__DEVICE + "_FW_UPDATE_FAILED|</BTST>";
                PluginMain.SendMsgToApp(reply_msg);
                Log.i(TAG, "FW_UPDATE_FAILED 2-----------------------------------");

                PluginMain.Instance.disconnectDevice();

            } else {
                reply_msg = "<BTST>|" + PluginMain.BLE__DEVICE + "_FW_UPDATING|" + (int) PluginMain.updatingRate + "|</BTST>";
                PluginMain.SendMsgToApp(reply_msg);
            }
            logMsg("i", "LANVAZO_FW_UPDATING... " + String.format("%3.2f", PluginMain.updatingRate) + "% (FIRMWARE SIZE " + PluginMain.new_image_filesize + " bytes)");
            // In the test broadcast, the failure case carries no progress_rate extra and requests
            // a disconnect a second time.
            if(PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
                if (result_state == 9) {
                    PluginMain.updatingRate = 100;
                    intent.putExtra("str_status", "update Completed. " + (int)PluginMain.updatingRate + "%");
                    intent.putExtra("progress_rate", (int)PluginMain.updatingRate);
                } else if (result_state == -1) {
                    intent.putExtra("str_status", "UPDATE_FAILED... " + (int)PluginMain.updatingRate + "%");
                    PluginMain.Instance.disconnectDevice();

                } else {
                    intent.putExtra("str_status", "updating... " + (int)PluginMain.updatingRate + "%");
                    intent.putExtra("progress_rate", (int)PluginMain.updatingRate);
                }
                PluginMain.mUnityContext.sendBroadcast(intent);
            }

        } catch (Exception e) {
            logMsg("e", "@>> ERROR: processWriteImageData(...)");
            PluginMain.Instance.disconnectDevice();

        }
    }
    /**
     * The level is byte 0 read as unsigned, so 0xC8 reports "200" rather than -56. The first reply
     * after stateBattCmdConn is 0 latches that value. While a firmware update is armed, the reply
     * decides the update instead of being reported.
     */
    private  void processBattery(byte[] buff_body) {
        try{
            String battery_level_msg = Integer.toString((short)(buff_body[0] & 0xFF));
            if (PluginMain.stateBattCmdConn == 0){
                PluginMain.stateBattCmdConn = 1;
                PluginMain.valueBattCmdConn = (short)(buff_body[0] & 0xFF);
            }
            String my_msg = "<REPLY_BATTERY>|" + battery_level_msg + "|</REPLY_BATTERY>";

            // With startFwUpdate armed at 1, the latched level is compared with minBattFwUpdate.
            // States 2 (started) and 9 (battery too low) end the gate, so later battery replies
            // reach the app normally.
            if(PluginMain.stateBattCmdConn == 1 && PluginMain.startFwUpdate == 1){
                if(PluginMain.valueBattCmdConn >= PluginMain.minBattFwUpdate){
                    // start request FW Update
                    PluginMain.stateBattCmdConn = 2;
                    PluginMain.startFwUpdate = 2;
                    PluginMain.Instance.startFwUpdate();
                }else{
                    // cannot perform update
                    PluginMain.stateBattCmdConn = 9;
                    PluginMain.startFwUpdate = 9;
                    PluginMain.SendMsgToApp("<FW_UPDATE_INFO>|BATTERY_LOW|MIN_" + PluginMain.minBattFwUpdate + "|</FW_UPDATE_INFO>");
                }
                // This reply is consumed by the update decision: no REPLY_BATTERY and no test
                // broadcast is sent for it.
                return;
            }

            PluginMain.SendMsgToApp(my_msg);
            logMsg("i", my_msg);
            if(PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP___BATTERY_LEVEL");
                intent.putExtra("str_battery", battery_level_msg);
                PluginMain.mUnityContext.sendBroadcast(intent);
            }

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processBattery() at msg_type == Constants.BLEDataType.REPLY_BATTERY________");
            logMsg("e", "@>> ERROR: processBattery(...)");
        }
    }
    /**
     * Sets the charging flag, tells the app, then disconnects. The test broadcast is sent after
     * the disconnect request.
     */
    public void processCharging() {
        String reply_msg = "";
        try{
            PluginMain.isDevice___Charging = true;
            reply_msg = "<REPLY_CHARGING>|</REPLY_CHARGING>";

            PluginMain.SendMsgToApp(reply_msg);
            logMsg("i", reply_msg);
            PluginMain.Instance.disconnectDevice();
            if(PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
                intent.putExtra("str_status", "Charging... Disconnecting by app");
                PluginMain.mUnityContext.sendBroadcast(intent);
            }


        } catch (Exception e) {
            logMsg("e", "@>> ERROR: processCharging(...)");
            PluginMain.Instance.disconnectDevice();
        }
    }
    /**
     * Only reports the sleep indication; unlike charging and power-off, the connection is kept.
     */
    private void processIndSleep() {
        String reply_msg = "";
        try{
            reply_msg = "<IND_SLEEP>|</IND_SLEEP>";

            PluginMain.SendMsgToApp(reply_msg);
            Log.i(TAG, reply_msg);

            logMsg("i", reply_msg);
            if(PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
                intent.putExtra("str_status", "SENSOR IN SLEEP MODE");
                PluginMain.mUnityContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processIndSleep() at msg_type == Constants.BLEDataType.INDICATION_SLEEP_____");
            logMsg("e", "@>> ERROR: processIndSleep(...)");
        }
    }

    private void processIndWakeUp() {
        String reply_msg = "";
        try{

            reply_msg = "<IND_WAKEUP>|</IND_WAKEUP>";

            PluginMain.SendMsgToApp(reply_msg);
            Log.i(TAG, reply_msg);
            if(PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
                intent.putExtra("str_status", "SENSOR IN ACTIVE MODE");
                PluginMain.mUnityContext.sendBroadcast(intent);
            }

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processIndWakeUp() at msg_type == Constants.BLEDataType.INDICATION_WAKE_UP___");
            logMsg("e", "@>> ERROR: processIndWakeUp(...)");
        }
    }
    /**
     * Reports the power-off indication and requests a disconnect before the test broadcast.
     */
    private void processIndPowerOff() {
        String reply_msg = "";
        try{
            reply_msg = "<IND_POWER_OFF>|</IND_POWER_OFF>";

            PluginMain.SendMsgToApp(reply_msg);
            Log.i(TAG, reply_msg);
            logMsg("i", reply_msg);
            PluginMain.Instance.disconnectDevice();

            if(PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
                intent.putExtra("str_status", "DEVICE TURNED OFF");
                PluginMain.mUnityContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processIndPowerOff() at msg_type == Constants.BLEDataType.INDICATION_WAKE_UP___");
            logMsg("e", "@>> ERROR: processIndPowerOff(...)");
        }
    }

    /**
     * Only logs the indication id and parameter, taken as signed bytes 0 and 1. Nothing is
     * forwarded to the app.
     */
    public void processIndMessage(byte[] buff_body) {
        try{
            byte message_id = buff_body[0];
            byte param = buff_body[1];
            Log.i(TAG,"@>> indication desc from device id = " + message_id + ", param = " + param);
            logMsg("i","@>> indication desc from device id = " + message_id + ", param = " + param);
        } catch (Exception e) {
            logMsg("e", "@>> ERROR: processIndMessage(...)");
        }
    }

    /**
     * Sends IND_INACTIVE, then runs the release and cancel steps and reinitialises the agent's
     * analyzer. Because isReady is cleared first, processReadyRelease returns at its guard and no
     * REPLY_READY_RELEASE goes out.
     */
    private void processStateNoMotion() {
        try{
            isReady = false;
            String reply_msg = "<IND_INACTIVE>|</IND_INACTIVE>";
            PluginMain.SendMsgToApp(reply_msg);
            Log.i(TAG, reply_msg);
            logMsg("i", "NO_MOTION: " + reply_msg);

            processReadyRelease();
            processShotCancel();
            PluginMain.mGolfinAgent.initAnalyzer();
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processIndPowerOff() at msg_type == Constants.BLEDataType.INDICATION_WAKE_UP___");
            logMsg("e", "@>> ERROR: processStateNoMotion(...)");
        }
    }

    /**
     * Sends IND_ACTIVE and reinitialises the agent's analyzer; no swing flags are changed.
     */
    private void processStateInMotion() {
        try{
            String reply_msg = "<IND_ACTIVE>|</IND_ACTIVE>";
            PluginMain.SendMsgToApp(reply_msg);
            Log.i(TAG, reply_msg);
            logMsg("i", "IN_MOTION: " + reply_msg);
            PluginMain.mGolfinAgent.initAnalyzer();
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processIndPowerOff() at msg_type == Constants.BLEDataType.INDICATION_WAKE_UP___");
            logMsg("e", "@>> ERROR: processStateNoMotion(...)");
        }
    }

    private void processButtonClick() {
        try {
            // Clicks outside play are ignored, so none of the mode switching below happens.
            if(isPlay == false){
                return;
            }
            boolean isDeviceInfoMode = PluginMain.isDeviceInfoMode;
            // Switching DEVICE_MODE to BUTTON_MODE sends every later raw packet to
            // calcButtonRotatedAngle instead of the swing pipeline, until something else changes
            // the mode.
            PluginMain.lastReceivedCommand = Constants.SensorCommand.GET_ROTATION;
            PluginMain.Instance.rawDataCheckTimer();
            if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE)
                PluginMain.setSensorIdle();
            if(!PluginMain.DEVICE_MODE.equals("BUTTON_MODE"))
                PluginMain.DEVICE_MODE = "BUTTON_MODE";

            String reply_msg = "<REPLY_BUTTON_CLICKED>|</REPLY_BUTTON_CLICKED>";
            PluginMain.SendMsgToApp(reply_msg);
            logMsg("i", reply_msg);
            if(PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
                Calendar cal = Calendar.getInstance();
                // Fields are not zero-padded, so a click at 09:05:03.042 is shown as "9:5:3 42".
                String curTime = cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) +  " " + cal.get(Calendar.MILLISECOND);
                intent.putExtra("str_status", "Button clicked at " + curTime);
                PluginMain.mUnityContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processButtonClick() at msg_type == Constants.BLEDataType.REPLY_BUTTON_CLICK___");
            logMsg("e", "@>> ERROR: processButtonClick(...)");
        }
    }

    private void processGyroMagnitude(byte[] buff_body) {
        try{
            float gyro_magnitude_max  = 0;
            int tempMagn = 0;
            byte[] bytes2 = new byte[] { 0,0 };
            bytes2[0] = buff_body[0];
            bytes2[1] = buff_body[1];
            tempMagn = MyMath.getInt2(bytes2);
            // Scales the 16-bit value by 1/1000 × 10, that is 1/100, then truncates toward zero. A
            // raw 12345 becomes 123.45 and is sent as 123. Only the test broadcast receives it.
            gyro_magnitude_max  = ((float)tempMagn/1000.0f)*10.0f;
            int mag = (int)gyro_magnitude_max;
            if(PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP___GYRO_MAGN_ALL");
                intent.putExtra("gyroMag", mag);
                PluginMain.mUnityContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processGyroMagnitude() at msg_type == Constants.BLEDataType.REPLY_GYRO_MAGN______");
            logMsg("e", "@>> ERROR: processGyroMagnitude(...)");
        }
    }

    /**
     * Handles one raw packet from start to finish: copy it, pick a mode, then run the swing state
     * machine. The steps are independent ifs rather than else-ifs, so a transition made early in a
     * call can trigger later steps on the same packet.
     */
    public void processRawData(byte[] msg_body, int msg_size) {
        try{
            Calendar.getInstance().getTime();
            // Always copies exactly 12 bytes whatever msg_size is, so a shorter message
            // contributes stale bytes left in transaction_buffer.
            System.arraycopy(msg_body, 0, PluginMain.raw_data_buf_12, 0, 12);

            PluginMain.reset_inputBuffer();
            // While the raw-data timer runs, the packet is counted and the no-data counter is
            // reset.
            if(PluginMain.isEnabledRawDataTimer == true) {
                PluginMain.currCollectedRawData += 1;
                PluginMain.cntrNoRwawData = 0;
            }
            // Mode precedence: a NO_MOTION sensor state wins, then BUTTON_MODE, then
            // ORIENTATION_MODE. Each of these returns before the swing pipeline runs.
            if (PluginMain.SENSOR_STATE.equals("NO_MOTION")) {
                calcNoMotionState();
                return;
            }

            if(PluginMain.DEVICE_MODE.equals("BUTTON_MODE")){
                calcButtonRotatedAngle();
                return;
            }
            if(PluginMain.DEVICE_MODE.equals("ORIENTATION_MODE")){
                calcOrientationAngle();
                return;
            }

            // Must run before the LVL1_SCCS check below, which reads isEndOfSwing for this very
            // packet.
            chckEoSPacket();
            // calcReceivingDataEnd reads state_DataLoad_ before loadRawData_RunTime overwrites it.
            // An impact code returned by the previous packet is therefore acted on one packet
            // later.
            if (PluginMain.state_Analyser_ == AnalyzerType.STATE_LOAD_DATA_) {
                calcReceivingDataEnd();
            }

            if (PluginMain.state_Analyser_ == AnalyzerType.STATE_LOAD_DATA_) {
                loadRawData_RunTime();




                // Tutor mode alternates cntrArcXYZ between 0 and 1, so every second loaded packet
                // sends REPLY_ARC_XYZ when ready and REPLY_ARC_DEG otherwise.
                if(PluginMain.isTutorMode) {

                    // TUTOR MODE
                    if (cntrArcXYZ >= 1) {
                        if(isReady)
                            processArcXYZ();
                        else
                            processArcDEG();
                        cntrArcXYZ = 0;
                    } else {
                        cntrArcXYZ++;
                    }
                }
            }
            // strtAnalyzeSwingLVL1 moves the state to LVL1_RNNG, so the result poll just below
            // already runs for the packet that started the analysis.
            if (PluginMain.state_Analyser_ == AnalyzerType.STATE_LVL1_STRT_) {
                strtAnalyzeSwingLVL1();
            }
            if (PluginMain.state_Analyser_ == AnalyzerType.STATE_LVL1_RNNG_) {
                rsltAnalyzeSwingLVL1();
            }

            // In LVL1_SCCS the finish buffer is replayed only on an all-zero packet. The replay
            // ends in LVL2_STRT, so level two starts in this same call. In every other state,
            // including live loading, calcContentHandler sends arc angles.
            if (PluginMain.state_Analyser_ == AnalyzerType.STATE_LVL1_SCCS_) {
                if(isEndOfSwing == true) {
                    loadRawData_Buffer();
                }
            } else {
                calcContentHandler();
            }
            if (PluginMain.state_Analyser_ == AnalyzerType.STATE_LVL2_STRT_) {
                strtAnalyzeSwingLVL2();
            }
            if (PluginMain.state_Analyser_ == AnalyzerType.STATE_LVL2_RNNG_) {
                rsltAnalyzeSwingLVL2();
            }
            // Impact packets are counted only after calcReceivingDataEnd set a non-zero impact
            // code, and only while still loading live data.
            if (cntrImpc_Code != 0)
                if (PluginMain.state_Analyser_ == AnalyzerType.STATE_LOAD_DATA_) {
                    countRawData_Impact();
                }
            // Before any impact both counter and limit are 0, so this passes, but
            // countRawData_Finish does nothing until cntrFnsh_Code is set. The 719 bound stops
            // buffering once 60 packets fill the 720-byte buffer.
            if (cntrImpc >= cntrImpc_Limt && PluginMain.finish_buf_cntr <= 719) {
                countRawData_Finish();
            }
            // From here on, state_DataLoad_ holds the code from this packet's live load or from
            // the last replayed finish packet. Each matching code runs its handler.
            if (state_DataLoad_ == DATA_SENS_PEDO____) {
                processPedo();
            }

            if (state_DataLoad_ == DATA_SENS_PEDOTEST) {
                processPedoTest();
            }

            // Club selection is dropped before the ready angles are reported.
            if (state_DataLoad_ == DATA_SENS_READY___) {
                PluginMain.Instance.del_ClubSelection();
                calcReady();
            }
            if (state_DataLoad_ == DATA_SENS_MOTION__) {
                calcAddress();
            }
            if (state_DataLoad_ == DATA_SENS_BgnRCVG_) {
                strtReceivingData();
            }
            if (state_DataLoad_ == DATA_SENS_ClSHOT__) {
                shotCancel();
                PluginMain.Instance.logPcktDevMode();
            }
            if (state_DataLoad_ == DATA_SENS_FlSHOT__) {
                shotFailed();
                PluginMain.Instance.logPcktDevMode();
            }
            if (state_DataLoad_ == DATA_SENS_INACTIV_) {
                sensInactive();
            }
            if (state_DataLoad_ == DATA_SENS_OutRANG_) {
                sensOutOfRange();
                PluginMain.Instance.logPcktDevMode();
            }

            // Re-reads the ready angles and sets isReady, isArcAngle and the ready LED, but unlike
            // calcReady sends no REPLY_READY.
            if (state_DataLoad_ == DATA_SENS_ReADDRE_) {
                int[] r_angle = new int[3];
                r_angle = SwingAnalyzer.getReady();

                int inClineAngle = r_angle[0];
                int shftLeanAngle = r_angle[1];
                int shaftAngle = r_angle[2];

                isReady = true;
                isArcAngle = true;
                if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_REDY)
                    PluginMain.setSensorReady();
            }


        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processRawData() at msg_type == Constants.BLEDataType.REPLY_READY");
            logMsg("e", "@>> ERROR: processRawData(...)");
        }
    }

    /**
     * Builds REPLY_ADDRESSING from three angle bytes taken as signed values, with the current
     * headArc between the first and second. Sends it only while no ready state is active.
     */
    private void processAddress(byte[] angle_data){
        try{

            short inClineAngle = (short)(angle_data[3]);
            short shftLeanAngle = (short)(angle_data[4]);
            short shaftAngle = (short)(angle_data[5]);

            String reply_msg = "<REPLY_ADDRESSING>|" + (int)inClineAngle + "|" + headArc + "|" + (int)shftLeanAngle + "|" + (int)shaftAngle + "|</REPLY_ADDRESSING>";

            if(!isReady)
                PluginMain.SendMsgToApp(reply_msg);

            // Forced to false, so this log line is suppressed even in debug mode.
            logMsg("i", "<REPLY_ADDRESSING>|" + (int)inClineAngle + "|" + (int)shftLeanAngle + "|" + (int)shaftAngle + "|</REPLY_ADDRESSING>", false);
            PluginMain.reset_inputBuffer();
            if(PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP___ADDRESS_ANGLE");
                intent.putExtra("inserted_angle", (int)shftLeanAngle);
                intent.putExtra("shaft_angle", (int)inClineAngle);
                intent.putExtra("shaft_lean_angle", (int)shaftAngle);
                PluginMain.mUnityContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processAddress() at msg_type == Constants.BLEDataType.REPLY_ADDRESSING");
            logMsg("e", "@>> ERROR: processAddress(...)");
        }
    }

    /**
     * Sets the ready LED, then reads three signed angle bytes at indices 3 to 5, the slots
     * calcReady fills. Sends REPLY_READY and, when testing, a ready broadcast and an orientation
     * broadcast.
     */
    private void processReady(byte[] msg_body){
        try {
            if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_REDY)
                PluginMain.setSensorReady();
            // angles start at index 3
            int position_tracer = 3;
            short inClineAngle = (short)msg_body[position_tracer++];
            short shftLeanAngle = (short)msg_body[position_tracer++];
            short shaftAngle = (short)msg_body[position_tracer++];
            String msg = "<REPLY_READY>|" + (int)inClineAngle + "|" + (int)shftLeanAngle + "|" + (int)shaftAngle + "|</REPLY_READY>";
            PluginMain.SendMsgToApp(msg);
            Log.i(TAG, "<REPLY_READY>|" + (int)inClineAngle + "|" + (int)shftLeanAngle + "|" + (int)shaftAngle + "|</REPLY_READY>");
            logMsg("i", "<REPLY_READY>|" + (int)inClineAngle + "|" + (int)shftLeanAngle + "|" + (int)shaftAngle + "|</REPLY_READY>");
            if(PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP_READY_FOR_SWING");
                PluginMain.mUnityContext.sendBroadcast(intent);
                intent = new Intent("com.lanvazo.TESTAPP_____ORIENTATION");
                intent.putExtra("inserted_angle", (int)shftLeanAngle);
                intent.putExtra("shaft_angle", (int)inClineAngle);
                intent.putExtra("shaft_lean_angle", (int)shaftAngle);
                PluginMain.mUnityContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
                Log.i(TAG, "@>> Exception happen in processReady() at msg_type == Constants.BLEDataType.REPLY_READY");
                logMsg("e", "@>> ERROR: processReady(...)");
            }
    }

    private void processPedo() {
        String reply_msg = "";
        try{


            int pedoResult = 1;
            int motion_id  = 0;

            // Each pedometer packet sends a fixed result 1 and motion id 0 together with the
            // millisecond field (0–999) of the current time.
            reply_msg = "<REPLY_EXTREME>|" + pedoResult + "|" + motion_id + "|" + Calendar.getInstance().get(Calendar.MILLISECOND) + "|</REPLY_EXTREME>";

                PluginMain.SendMsgToApp(reply_msg);

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processPedo()");
            logMsg("e", "@>> ERROR: processReady(...)");
        }
    }

    /**
     * Needs at least 12 floats from getDataDeviceTest: accelerometer, gyro, then two noise
     * triples. Fewer throws, and the exception is logged with nothing stored. The formatted line
     * is kept in PluginMain.listDataLog and not sent to the app.
     */
    private void processPedoTest() {
        String reply_msg = "";
        try{
            Calendar cal = Calendar.getInstance();
            int milsec = cal.get(Calendar.MILLISECOND);
            long cur_time = System.currentTimeMillis();
            boolean isDeviceInfoMode = PluginMain.isDeviceInfoMode;
            float[] dataDeviceTests = SwingAnalyzer.getDataDeviceTest();
            // TIME is the epoch-millisecond clock, so consecutive lines can be subtracted to get
            // the packet interval.
            String dataLog = String.format("TIME [milliseconds]:, %d, ACCEL [XYZ g]:, %9.3f, %9.3f, %9.3f, GYRO [XYZ dps]:, %9.3f, %9.3f, %9.3f, Noise [mg/sqrt(Hz)]:, %9.3f, %9.3f, %9.3f, Noise [dps/sqrt(Hz)]:, %10.4f, %10.4f, %10.4f, ", cur_time, dataDeviceTests[0], dataDeviceTests[1], dataDeviceTests[2], dataDeviceTests[3], dataDeviceTests[4], dataDeviceTests[5], dataDeviceTests[6], dataDeviceTests[7], dataDeviceTests[8], dataDeviceTests[9], dataDeviceTests[10], dataDeviceTests[11]);
            reply_msg  = "<DATA_LOG>|" + dataLog + "|</DATA_LOG>";
            Log.i(TAG, reply_msg);
            PluginMain.listDataLog.add(reply_msg);
        } catch (Exception e) {

            Log.i(TAG, "@>> Exception happen in processPedoTest()");
            logMsg("e", "@>> ERROR: processPedoTest(...)");
        }
    }

    /**
     * Static so that PluginMain code can call it too. The isReady guard makes repeated calls
     * harmless: only the first after a ready sends the release.
     */
    public static void processReadyRelease() {
        try{
            if(isReady == false)
                return;
            isReady = false;
            String reply_msg = "<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>";

            PluginMain.SendMsgToApp(reply_msg);
            Log.i(TAG, reply_msg);
            logMsg("i", reply_msg);
        } catch (Exception e)
        {
            Log.i(TAG, "@>> Exception happen in processReadyRelease() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
            logMsg("e", "@>> ERROR: processReadyRelease(...)");
        }

    }

    /**
     * The LED goes idle every time, but REPLY_SHOT_CANCEL and the test broadcasts go out only
     * during play. The finally block sets the sensor idle and calls stopPlay even when not playing
     * or when a step threw.
     */
    public static void processShotCancel() {
        try{
            PluginMain.setSensorIdle();

            if(isPlay == true) {
                String reply_msg = "<REPLY_SHOT_CANCEL>|</REPLY_SHOT_CANCEL>";
                PluginMain.SendMsgToApp(reply_msg);
                Log.i(TAG, reply_msg);
                logMsg("i", reply_msg);
                if(PluginMain.testActivityProxy != null) {
                    Intent intent = new Intent("com.lanvazo.TESTAPP_____SHOT_REPORT");
                    float[] playerResult = new float[6];
                    playerResult[0] = 0.0F;
                    playerResult[1] = 0.0F;
                    playerResult[2] = 0.0F;
                    playerResult[3] = 0.0F;
                    playerResult[4] = 0.0F;
                    playerResult[5] = 0.0F;
                    intent.putExtra("linearSpeed", playerResult[0]);
                    intent.putExtra("angularSpeed", playerResult[1]);
                    intent.putExtra("faceAngle", playerResult[2]);
                    intent.putExtra("attackAngle", playerResult[3]);
                    intent.putExtra("swingPath", playerResult[4]);
                    intent.putExtra("swingTempo", playerResult[5]);
                    float[] ballResult = new float[5];
                    ballResult[0] = 0.0F;
                    ballResult[1] = 0.0F;
                    ballResult[2] = 0.0F;
                    ballResult[3] = 0.0F;
                    ballResult[4] = 0.0F;
                    intent.putExtra("ballSpeed", ballResult[0]);
                    intent.putExtra("backSpin", ballResult[1]);
                    intent.putExtra("sideSpin", ballResult[2]);
                    intent.putExtra("verLaunch", ballResult[3]);
                    intent.putExtra("horLaunch", ballResult[4]);
                    // A key index of -1 means no position was found, as opposed to index 0 of the
                    // swing data.
                    int[] swingKeyPosition = new int[4];
                    swingKeyPosition[0] = -1;
                    swingKeyPosition[1] = -1;
                    swingKeyPosition[2] = -1;
                    swingKeyPosition[3] = -1;
                    intent.putExtra("indexSetup", swingKeyPosition[0]);
                    intent.putExtra("indexBack", swingKeyPosition[1]);
                    intent.putExtra("indexImpact", swingKeyPosition[2]);
                    intent.putExtra("indexFinish", swingKeyPosition[3]);
                    PluginMain.mUnityContext.sendBroadcast(intent);
                }
                if(PluginMain.testActivityProxy != null) {
                    Intent intent = new Intent("com.lanvazo.TESTAPP_____SHOT_CANCEL");
                    PluginMain.mUnityContext.sendBroadcast(intent);
                }

            }
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processShotCancel() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
            logMsg("e", "@>> ERROR: processShotCancel(...)");
        } finally {
            boolean isDeviceInfoMode = PluginMain.isDeviceInfoMode;
            // Runs after every cancel path, so callers can rely on the sensor state being
            // SNSR_IDLE afterwards.
            PluginMain.stateSensor = Constants.StateSensor.SNSR_IDLE;
            PluginMain.Instance.stopPlay();
        }
    }

    /**
     * Releases any ready state and, if playing, clears isPlay and reports REPLY_SHOT_FAILED. When
     * testing, the zeroed shot report is broadcast whether or not play was active. Like cancel, it
     * always ends with the idle state and stopPlay.
     */
    private void processShotFailed() {
        try{
            if(isReady == true){
                isReady = false;
                String reply_msg = "<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>";
                PluginMain.SendMsgToApp(reply_msg);
                Log.i(TAG, reply_msg);
            }
            if(isPlay == true) {
                isPlay = false;
                String reply_msg = "<REPLY_SHOT_FAILED>|0|</REPLY_SHOT_FAILED>";
                PluginMain.SendMsgToApp(reply_msg);
                Log.i(TAG, reply_msg);
                if(PluginMain.testActivityProxy != null) {
                    Intent intent = new Intent("com.lanvazo.TESTAPP__LEVEL1_FAILURE");
                    PluginMain.mUnityContext.sendBroadcast(intent);
                }
            }
            if(PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP_____SHOT_REPORT");
                float[] playerResult = new float[6];
                playerResult[0] = 0.0F;
                playerResult[1] = 0.0F;
                playerResult[2] = 0.0F;
                playerResult[3] = 0.0F;
                playerResult[4] = 0.0F;
                playerResult[5] = 0.0F;
                intent.putExtra("linearSpeed", playerResult[0]);
                intent.putExtra("angularSpeed", playerResult[1]);
                intent.putExtra("faceAngle", playerResult[2]);
                intent.putExtra("attackAngle", playerResult[3]);
                intent.putExtra("swingPath", playerResult[4]);
                intent.putExtra("swingTempo", playerResult[5]);
                float[] ballResult = new float[5];
                ballResult[0] = 0.0F;
                ballResult[1] = 0.0F;
                ballResult[2] = 0.0F;
                ballResult[3] = 0.0F;
                ballResult[4] = 0.0F;
                intent.putExtra("ballSpeed", ballResult[0]);
                intent.putExtra("backSpin", ballResult[1]);
                intent.putExtra("sideSpin", ballResult[2]);
                intent.putExtra("verLaunch", ballResult[3]);
                intent.putExtra("horLaunch", ballResult[4]);
                int[] swingKeyPosition = new int[4];
                swingKeyPosition[0] = -1;
                swingKeyPosition[1] = -1;
                swingKeyPosition[2] = -1;
                swingKeyPosition[3] = -1;
                intent.putExtra("indexSetup", swingKeyPosition[0]);
                intent.putExtra("indexBack", swingKeyPosition[1]);
                intent.putExtra("indexImpact", swingKeyPosition[2]);
                intent.putExtra("indexFinish", swingKeyPosition[3]);
                PluginMain.mUnityContext.sendBroadcast(intent);
            }

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processShotFailed() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
            logMsg("e", "@>> ERROR: processShotCancel(...)");
        } finally {


            boolean isDeviceInfoMode = PluginMain.isDeviceInfoMode;
            PluginMain.stateSensor = Constants.StateSensor.SNSR_IDLE;
            PluginMain.Instance.stopPlay();
        }
    }

    /**
     * Switches the LED to the swing pattern and reports that swing data is arriving, including the
     * current headArc.
     */
    private void processReceivingData() {
        try{

            if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_SWNG)
                PluginMain.setSensorSwing();
            String reply_msg = "<REPLY_RECEIVING_DATA>|" + headArc + "|</REPLY_RECEIVING_DATA>";

            PluginMain.SendMsgToApp(reply_msg);
            Log.i(TAG, reply_msg);
            logMsg("i", reply_msg);
        } catch (Exception e)
        {
            Log.i(TAG, "@>> Exception happen in processReceivingData() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
            logMsg("e", "@>> ERROR: processReceivingData(...)");
        }

    }

    /**
     * Passes the native arc angle to calcArcAngle, which drops near-zero values.
     */
    public void processArcAngle() {
        boolean isDeviceInfoMode = PluginMain.isDeviceInfoMode;

        float arc_angle = SwingAnalyzer.getArcAngle();
        calcArcAngle(arc_angle);
    }

    public void processArcXYZ() {
        boolean isDeviceInfoMode = PluginMain.isDeviceInfoMode;

        float[] arc_xyz = SwingAnalyzer.getArcXYZ();
        calcArcXYZ(arc_xyz);
    }

    public void processArcDEG() {
        boolean isDeviceInfoMode = PluginMain.isDeviceInfoMode;

        float[] arc_deg = SwingAnalyzer.getArcDEG();
        calcArcDEG(arc_deg);
    }

    /**
     * Only sends REPLY_RECEIVING_DATA_END; the counters it goes with are set by
     * calcReceivingDataEnd.
     */
    private void processReceivingDataEnd() {
        try{
            String reply_msg = "<REPLY_RECEIVING_DATA_END>|</REPLY_RECEIVING_DATA_END>";
            PluginMain.SendMsgToApp(reply_msg);
            Log.i(TAG, reply_msg);
        } catch (Exception e)
        {
            Log.i(TAG, "@>> Exception happen in replyREADY_RELEASE() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
        }

    }

    /**
     * Reports one analysis outcome. Level-one results also reset the native state to 0 and set
     * state_Analyser_ here, success to LVL1_SCCS where the finish replay waits. Level-two results
     * only reply, leaving state changes to rsltAnalyzeSwingLVL2.
     */
    public void processReplyShot(int analyser_level) {
        try{
            if(analyser_level == ANALYSIS1_SUCCESS_) {

                calcSHOT(analyser_level);
                if(PluginMain.testActivityProxy != null) {
                    PluginMain.Instance.getShotResultData(PluginMain.club_type);
                    PluginMain.Instance.getBallResultData();
                }

                SwingAnalyzer.setStateOfAnalyser(0);
                PluginMain.state_Analyser_ = AnalyzerType.STATE_LVL1_SCCS_;
            }
            else if(analyser_level == ANALYSIS1_FAILURE_)
            {
                // Sends REPLY_RECEIVING_DATA_END again only if state_DataLoad_ still holds an
                // impact code at this point.
                calcReceivingDataEnd();
                calcSHOT(analyser_level);

                boolean isDeviceInfoMode = PluginMain.isDeviceInfoMode;

                SwingAnalyzer.setStateOfAnalyser(0);
                PluginMain.state_Analyser_ = AnalyzerType.STATE_LVL1_FAIL_;
            }
            else if(analyser_level == ANALYSIS2_SUCCESS_) {

                // On level-two success the test path also pulls position, magnitude, arc and
                // rotation data into PluginMain before anything else runs.
                replyPOSITION(ANALYSIS2_SUCCESS_);
                if(PluginMain.club_id.equals("PT")) {
                    if(PluginMain.testActivityProxy != null)
                        PluginMain.Instance.getShotBothPositions();
                } else {
                    if(PluginMain.testActivityProxy != null)
                        PluginMain.Instance.getShotBothPositions();
                }

                if(PluginMain.testActivityProxy != null) {
                    PluginMain.Instance.getShotMotionMagnitude();
                    PluginMain.Instance.getShotArcAngle();
                    PluginMain.Instance.getShotRotation();
                }
            }
            else if(analyser_level == ANALYSIS2_FAILURE_) {
                replyPOSITION(ANALYSIS2_FAILURE_);
            }

        } catch(Exception e) {
            Log.i(TAG, "@>> Exception happen in processReplyShot() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
            logMsg("e", "@>> ERROR: processReplyShot(...)");
        }
    }

    private void processOrientation(float[] orientation_data){
        try{
            // Casting float to short truncates toward zero, so 12.9 becomes 12 and -3.7 becomes
            // -3. The log line that follows is suppressed because its state is forced to false.
            short inClineAngle = (short)orientation_data[0];
            short shftLeanAngle = (short)orientation_data[1];
            short shaftAngle = (short)orientation_data[2];
            String reply_msg = "<REPLY_ORIENTATION>|" + (int)inClineAngle + "|" + (int)shftLeanAngle + "|" + (int)shaftAngle + "|</REPLY_ORIENTATION>";
            PluginMain.SendMsgToApp(reply_msg);
            logMsg("i", reply_msg, false);
            if(PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP_____ORIENTATION");
                intent.putExtra("inserted_angle", (int)inClineAngle);
                intent.putExtra("shaft_angle", (int)shftLeanAngle);
                intent.putExtra("shaft_lean_angle", (int)shaftAngle);
                PluginMain.mUnityContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processOrientation() at msg_type == Constants.BLEDataType.REPLY_ORIENTATION");
            logMsg("e", "@>> ERROR: calcOrientationAngle(...) STEP 1");
        }
    }

    /**
     * Truncates the three per-axis magnitudes to whole numbers, the same way as orientation
     * angles, and only broadcasts them to the test activity.
     */
    private void processGyroMagintude(float[] magnitude_data){
        try{
            short gyro_x = (short)magnitude_data[0];
            short gyro_y = (short)magnitude_data[1];
            short gyro_z = (short)magnitude_data[2];
            if(PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP__GYRO_MAGN_AXIS");
                intent.putExtra("gyro_magnX", (int)gyro_x);
                intent.putExtra("gyro_magnY", (int)gyro_y);
                intent.putExtra("gyro_magnZ", (int)gyro_z);
                PluginMain.mUnityContext.sendBroadcast(intent);
            }
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processGyroMagintude()");
        }
    }

    public void processExitMode() {
        PluginMain.Instance.disconnectDevice();
    }

    private void processPower(byte[] power_value) {
        String reply_msg = "";
        try{
            // Needs at least two bytes and passes them to MyMath.getInt2 in arrival order, without
            // the swap used for calibration offsets.
            reply_msg = "<REPLY_POWER>|" + Integer.toString(MyMath.getInt2(new byte[]{ power_value[0], power_value[1] })) + "|</REPLY_POWER>";
            PluginMain.SendMsgToApp(reply_msg);
            logMsg("i", reply_msg);
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in processPower() at msg_type == Constants.BLEDataType.REPLY_POWER");
            logMsg("e", "@>> ERROR: processPower(...)");
        }
    }

    public void processAddPlayer(byte[] device_info) {

        try {
            String decoded = new String(device_info, "UTF-8");

            // split the device string
            String[] data = decoded.split("/");

            // Needs at least three '/'-separated fields; fewer throws
            // ArrayIndexOutOfBoundsException and nothing is sent. Any fields after the third are
            // dropped.
            String new_str = "<ADD_PLAYER>/" + data[0] + "/" + data[1] + "/" + data[2] + "/</ADD_PLAYER>";

            PluginMain.SendMsgToApp(new_str);

        }catch(Exception e){
            logMsg("e", "@>> ERROR: processAddPlayer(...)");
        }
    }
    // ################################ CALCULATIONS  ##############################################
    private void calcArcAngle(float angle_arc) {
        try{
            // Angles whose magnitude is below 0.001 are not reported, so a 0.0 arc from the
            // analyzer sends nothing.
            if(Math.abs(angle_arc) < 0.001)
                return;
            String reply_msg = "<REPLY_ARC_SIZE>|" + angle_arc + "|</REPLY_ARC_SIZE>";
            PluginMain.SendMsgToApp(reply_msg);
        } catch (Exception e)
        {
            Log.i(TAG, "@>> Exception happen in replyREADY_RELEASE() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
        }

    }

    private void calcArcXYZ(float[] angle_arc) {
        try{
            String reply_msg = "<REPLY_ARC_XYZ>|" + angle_arc[0] + "|" + angle_arc[1] + "|" + angle_arc[2] + "|</REPLY_ARC_XYZ>";
            // skip an all-zero position
            if(angle_arc[0] != 0 || angle_arc[1] != 0 || angle_arc[2] != 0)
                PluginMain.SendMsgToApp(reply_msg);
        } catch (Exception e)
        {
            Log.i(TAG, "@>> Exception happen in replyREADY_RELEASE() at msg_type == TUTOR_Constant___.BLEDataType.REPLY_READY_RELEASE");
        }
    }

    /**
     * Sends every reading, including all-zero ones, unlike calcArcXYZ.
     */
    private void calcArcDEG(float[] angle_arc) {
        try{
            String reply_msg = "<REPLY_ARC_DEG>|" + angle_arc[0] + "|" + angle_arc[1] + "|" + angle_arc[2] + "|</REPLY_ARC_DEG>";

            PluginMain.SendMsgToApp(reply_msg);
        } catch (Exception e)
        {
            Log.i(TAG, "@>> Exception happen in replyREADY_RELEASE() at msg_type == TUTOR_Constant___.BLEDataType.REPLY_READY_RELEASE");
        }
    }

    /**
     * Sets the LED idle, then sends REPLY_SHOT on success or REPLY_SHOT_FAILED on failure after
     * play is stopped and the swing buffers are cleared. swing_seq advances for either outcome.
     * When testing, a full shot report is broadcast as well.
     */
    private void calcSHOT(int analyserResult) {
        try{

            if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE)
                PluginMain.setSensorIdle();

            String reply_msg;
            if (analyserResult == ANALYSIS1_SUCCESS_){
                reply_msg = "<REPLY_SHOT>|0|</REPLY_SHOT>";
                PluginMain.SendMsgToApp(reply_msg);
                Log.i(TAG, reply_msg);
                logMsg("i", reply_msg);
            }
            else if (analyserResult == ANALYSIS1_FAILURE_) {
                PluginMain.Instance.stopPlay();
                try {
                    // Blocks the calling thread for 100 ms before clearing. If interrupted, the
                    // buffer reset and finish-buffer clear are skipped, but the failure message is
                    // still sent.
                    Thread.sleep(100);
                    PluginMain.reset_inputBuffer();
                    // clear swing data buffer
                    Arrays.fill(PluginMain.finish_data_buf, (byte) 0);
                    // clear finish buffer counter
                    PluginMain.finish_buf_cntr = 0;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.e(TAG, "SHOT Failed : (ANALYSIS1_FAILURE_)");
                reply_msg = "<REPLY_SHOT_FAILED>|0|</REPLY_SHOT_FAILED>";
                PluginMain.SendMsgToApp(reply_msg);
                Log.i(TAG, reply_msg);
                logMsg("i", reply_msg);
            }

            // Only the two level-one codes advance swing_seq, so each level-one outcome is
            // numbered once in the reports.
            if(analyserResult == ANALYSIS1_SUCCESS_ || analyserResult == ANALYSIS1_FAILURE_)
                PluginMain.swing_seq++;
            if((analyserResult == ANALYSIS1_SUCCESS_ || analyserResult == ANALYSIS1_FAILURE_ ) && PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP_____SHOT_REPORT");

                intent.putExtra("swing_seq", PluginMain.swing_seq);

                intent.putExtra("analyserLevel", analyserResult);
                float[] player_mesaurements;
                player_mesaurements = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
                float[] speedData = new float[] {0, 0, 0};

                if(analyserResult == ANALYSIS1_SUCCESS_) {


                    // Club type "R" or "T" uses the per-type result call; any other value,
                    // including null, uses getShotResultData. On failure the zero defaults stay in
                    // place.
                    if("R".equals(PluginMain.club_type)) {
                        player_mesaurements = SwingAnalyzer.getShotResultDataByType(PluginMain.club_type);
                    }
                    else if("T".equals(PluginMain.club_type)) {
                        player_mesaurements = SwingAnalyzer.getShotResultDataByType(PluginMain.club_type);
                    }
                    else {
                        player_mesaurements = SwingAnalyzer.getShotResultData();
                    }
                    speedData = SwingAnalyzer.getShotSpeedData();
                }

                // Requires at least six player values and three speed values; a shorter array
                // throws and the whole report broadcast is skipped.
                float linearSpeed = (float)player_mesaurements[0];
                float angularSpeed = (float)player_mesaurements[1];
                float faceAngle = (float)player_mesaurements[2];
                float attackAngle = (float)player_mesaurements[3];
                float swingPath = (float)player_mesaurements[4];
                float swingTempo = (float)player_mesaurements[5];
                intent.putExtra("linearSpeed", linearSpeed);
                intent.putExtra("angularSpeed", angularSpeed);
                intent.putExtra("faceAngle", faceAngle);
                intent.putExtra("attackAngle", attackAngle);
                intent.putExtra("swingPath", swingPath);
                intent.putExtra("swingTempo", swingTempo);
                intent.putExtra("speedMagn_", speedData[0]);
                intent.putExtra("speedStep_", speedData[1]);
                intent.putExtra("speedAvg__", speedData[2]);
                float[] ball_mesaurements;

                // Ball data and key positions are read from the analyzer even after a failure, so
                // a failed shot's report can carry non-zero ball values.
                ball_mesaurements  = SwingAnalyzer.getBallResultData();

                float ballSpeed = (float)ball_mesaurements[0];
                float backSpin = (float)ball_mesaurements[1];
                float sideSpin = (float)ball_mesaurements[2];
                float verLaunch = (float)ball_mesaurements[3];
                float horLaunch = (float)ball_mesaurements[4];
                intent.putExtra("ballSpeed", ballSpeed);
                intent.putExtra("backSpin", backSpin);
                intent.putExtra("sideSpin", sideSpin);
                intent.putExtra("verLaunch", verLaunch);
                intent.putExtra("horLaunch", horLaunch);

                int keyIndex[] = SwingAnalyzer.getKeyPositions();
                intent.putExtra("indexSetup", keyIndex[0]);
                intent.putExtra("indexBack", keyIndex[1]);
                intent.putExtra("indexImpact", keyIndex[2]);
                intent.putExtra("indexFinish", keyIndex[3]);
                intent.putExtra("swingResult", analyserResult);
                PluginMain.mUnityContext.sendBroadcast(intent);
            }

            // A separate level-one failure broadcast follows the shot report so the test activity
            // can react to the failure alone.
            if(analyserResult == ANALYSIS1_FAILURE_ && PluginMain.testActivityProxy != null) {
                Intent intent = new Intent("com.lanvazo.TESTAPP__LEVEL1_FAILURE");
                PluginMain.mUnityContext.sendBroadcast(intent);
            }

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in calcSHOT() at msg_type == Constants.BLEDataType.REPLY_SHOT");
            logMsg("e", "@>> ERROR: calcSHOT(...)");
        }
    }

    private void replyPOSITION(int analyserResult) {
        try{
            if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE)
                PluginMain.setSensorIdle();
            String reply_msg;
            if (analyserResult == ANALYSIS2_SUCCESS_){
                reply_msg = "<REPLY_POSITION>|</REPLY_POSITION>";
                PluginMain.SendMsgToApp(reply_msg);
                Log.i(TAG, reply_msg);
                logMsg("i", reply_msg);
                if(PluginMain.testActivityProxy != null) {
                    Intent intent = new Intent("com.lanvazo.TESTAPP__LEVEL2_SUCCESS");
                    PluginMain.mUnityContext.sendBroadcast(intent);
                }
            }
            // Level-two failure mirrors level-one failure in calcSHOT: stop play, wait 100 ms,
            // clear the buffers, then report.
            if (analyserResult == ANALYSIS2_FAILURE_){
                PluginMain.Instance.stopPlay();
                try {
                    Thread.sleep(100);
                    PluginMain.reset_inputBuffer();

                    // clear swing data buffer
                    Arrays.fill(PluginMain.finish_data_buf, (byte) 0);
                    // clear finish buffer counter
                    PluginMain.finish_buf_cntr = 0;

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                reply_msg = "<REPLY_POSITION_FAILED>|</REPLY_POSITION_FAILED>";
                PluginMain.SendMsgToApp(reply_msg);
                Log.i(TAG, reply_msg);
                logMsg("i", reply_msg);
                if(PluginMain.testActivityProxy != null) {
                    Intent intent = new Intent("com.lanvazo.TESTAPP__LEVEL2_FAILURE");
                    PluginMain.mUnityContext.sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in replyPOSITION() at msg_type == Constants.BLEDataType.REPLY_SHOT");
            logMsg("e", "@>> ERROR: replyPOSITION(...)");
        }
    }

    public void calcReady() {
        try {

            boolean isDeviceInfoMode = PluginMain.isDeviceInfoMode;

            int[] r_arc = SwingAnalyzer.getReady();
            byte[] arcReady = new byte[6];
            // Narrowing to byte keeps the low eight bits, so an angle of 200 arrives as -56 while
            // -30 stays -30. Indices 3 to 5 are used because processReady reads from index 3.
            arcReady[3] = (byte)r_arc[0];
            arcReady[4] = (byte)r_arc[1];
            arcReady[5] = (byte)r_arc[2];
            processReady(arcReady);

            // Set even if processReady caught an error internally, so the ready state holds
            // whether or not REPLY_READY reached the app.
            isReady = true;
            isArcAngle = true;

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in calcReady() ");
            logMsg("e", "@>> ERROR: calcReady(...)");
        }
    }

    /**
     * Wrapper that sends one pedometer reply on request, outside raw-packet handling.
     */
    public void calcPedo() {
        try{
            processPedo();
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in calcReady() ");
            logMsg("e", "@>> ERROR: calcReady(...)");
        }
    }

    public void calcAddress() {
        try {
            boolean isDeviceInfoMode = PluginMain.isDeviceInfoMode;
            int[] a_angle;
            a_angle = SwingAnalyzer.getAddressing();
            // headArc is refreshed before processAddress, so REPLY_ADDRESSING carries the arc from
            // this same packet.
            headArc = SwingAnalyzer.getHeadArc();
            byte[] addressAngles = new byte[6];
            addressAngles[3] = (byte)a_angle[0];
            addressAngles[4] = (byte)a_angle[1];
            addressAngles[5] = (byte)a_angle[2];
            processAddress(addressAngles);

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in calcAddress() ");
            logMsg("e", "@>> ERROR: calcAddress(...)");
        }
    }

    /**
     * Refreshes headArc, then sends the ready release before REPLY_RECEIVING_DATA, so the app
     * always sees the release first when a swing begins.
     */
    public void strtReceivingData() {
        boolean isDeviceInfoMode = PluginMain.isDeviceInfoMode;
        headArc = SwingAnalyzer.getHeadArc();
        processReadyRelease();
        processReceivingData();
    }

    /**
     * Cancel and clear the arc flag; the cancel itself already leaves the sensor idle and play
     * stopped.
     */
    public void shotCancel() {
        processShotCancel();
        isArcAngle = false;
    }

    /**
     * Same as shotCancel but through the fail path, which also clears isPlay.
     */
    public void shotFailed() {
        processShotFailed();
        isArcAngle = false;
    }

    /**
     * Release, then cancel, then clear the arc flag. The order lets REPLY_READY_RELEASE precede
     * REPLY_SHOT_CANCEL.
     */
    public void sensInactive() {
        processReadyRelease();

        processShotCancel();
        isArcAngle = false;
    }

    /**
     * Like sensInactive, with an extra idle LED call and isReady clear. processReadyRelease has
     * usually cleared isReady already.
     */
    public void sensOutOfRange() {
        processReadyRelease();
        processShotCancel();
        PluginMain.setSensorIdle();
        if(isReady == true)
            isReady = false;
        isArcAngle = false;
    }

    // sends the arc angle on every second packet
    public void calcContentHandler() {

        // Set on every call, including during the finish replay, which keeps arc reporting enabled
        // until a result handler clears it.
        isArcAngle = true;

        // With the counter at 0 it only counts; at 1 it sends and resets. During a finish replay
        // of 60 packets this sends about 30 arc messages in one burst.
        if (cntrArcAngle >= 1) {

            processArcAngle();
            cntrArcAngle = 0;
        } else {
            cntrArcAngle++;
        }

    }

    public void calcButtonRotatedAngle() {
        try {
            // Only the native analyzer's club id is changed; PluginMain.club_id keeps its value,
            // so the check and setClubId call repeat on every button packet.
            if(!PluginMain.club_id.equals("BUTTON"))
                SwingAnalyzer.setClubId("BUTTON");
            state_DataLoad_ = SwingAnalyzer.rawDataLoad(PluginMain.raw_data_buf_12, "BUTTON", PluginMain.hand_id, debug_mode);
            float r_angle = SwingAnalyzer.getRotationAngle();
            // For IS_LANVAZO2 devices the sign of the angle is flipped, reversing the rotation
            // direction.
            if(PluginMain.IS_LANVAZO2) {
                r_angle = r_angle * (-1.0f);
            }

            // Zero readings each send a "0" report and reset the running sum, but only until
            // cntr_ZeroRot passes 5. From 0, the first five consecutive zeros report, and later
            // zeros stay silent until a four-reading batch resets the counter.
            if(r_angle == 0.0f){
                if(cntr_ZeroRot <= 5)
                    cntr_ZeroRot ++;

                if(cntr_ZeroRot <= 5){
                    anglRotation = 0;
                    cntr_FreqRot = 0;
                    try{
                        if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE)
                            PluginMain.setSensorIdle();


                        // English symbols force a '.' decimal separator whatever the device
                        // locale, and "#.##" drops trailing zeros, so 12.3456 is sent as "12.35"
                        // and 3.0 as "3".
                        DecimalFormat dec = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

                        dec.setMaximumFractionDigits(2);
                        String reply_msg = "<REPLY_BUTTON_ROTATED_ANGLE>|" + dec.format(r_angle) + "|</REPLY_BUTTON_ROTATED_ANGLE>";
                        PluginMain.SendMsgToApp(reply_msg);
                        // The zero-angle report is never logged (state forced false), while the
                        // non-zero report below is always logged (state forced true).
                        logMsg("i", reply_msg , false);
                        if(PluginMain.testActivityProxy != null) {
                            Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
                            intent.putExtra("str_status", "Button rotated \n (Rotated: " + dec.format(r_angle) + " degree)");
                            PluginMain.mUnityContext.sendBroadcast(intent);
                        }

                    } catch (Exception e)
                    {
                        Log.i(TAG, "@>> Exception happen in calcButtonRotatedAngle() at msg_type == Constants.BLEDataType.REPLY_BUTTON_ROTATED_ANGLE");
                        logMsg("e", "@>> ERROR: calcButtonRotatedAngle(...) STEP 1");
                    }
                }


            }else{
                // Non-zero readings accumulate, and on every fourth one a report is sent and all
                // three counters restart. cntr_ZeroRot is reset only here, after a full batch.
                cntr_FreqRot++;
                if(cntr_FreqRot < 4)
                {
                    anglRotation += r_angle;
                }else{
                    anglRotation += r_angle;
                    try{
                        if(PluginMain.state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE)
                            PluginMain.setSensorIdle();
                        DecimalFormat dec = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

                        dec.setMaximumFractionDigits(2);
                        String reply_msg = "<REPLY_BUTTON_ROTATED_ANGLE>|" + dec.format(anglRotation) + "|</REPLY_BUTTON_ROTATED_ANGLE>";
                        PluginMain.SendMsgToApp(reply_msg);
                        logMsg("i", reply_msg, true);
                        if(PluginMain.testActivityProxy != null) {
                            Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
                            intent.putExtra("str_status", "Button rotated \n (Rotated: " + dec.format(anglRotation) + " degree)");
                            PluginMain.mUnityContext.sendBroadcast(intent);
                        }
                    } catch (Exception e)
                    {
                        Log.i(TAG, "@>> Exception happen in replyBUTTON_ROTATED_ANGLE() at msg_type == Constants.BLEDataType.REPLY_BUTTON_ROTATED_ANGLE");
                        logMsg("e", "@>> ERROR: calcButtonRotatedAngle(...) STEP 2");
                    }

                    // Cleared after the report even when sending it threw, so a failed report does
                    // not carry its sum into the next batch.
                    anglRotation = 0;
                    cntr_FreqRot = 0;
                    cntr_ZeroRot = 0;
                }
            }
            PluginMain.reset_inputBuffer();

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in calcButtonRotatedAngle() at msg_type == Constants.BLEDataType.REPLY_GYRO_MAGN______");
            logMsg("e", "@>> ERROR: calcButtonRotatedAngle(...)");
        }
    }

    /**
     * Switches both the native and PluginMain club ids to ORIENTATION once, loads the packet,
     * copies the orientation and rotation-magnitude arrays, and on one packet in five sends the
     * orientation reply and the per-axis magnitude broadcast. cntrOrnt cycles 0 to 4.
     */
    public void calcOrientationAngle() {
        try {
            if(!PluginMain.club_id.equals("ORIENTATION")) {
                SwingAnalyzer.setClubId("ORIENTATION");
                PluginMain.club_id = "ORIENTATION";
            }
            state_DataLoad_ = SwingAnalyzer.rawDataLoad(PluginMain.raw_data_buf_12, "ORIENTATION", PluginMain.hand_id, debug_mode);
            float[] r_orient = SwingAnalyzer.getOrientationAngle();
            float[] orient_angle_data = new float[r_orient.length];
            for (int i = 0; i < r_orient.length; i++)
                orient_angle_data[i] = r_orient[i];

            boolean isDeviceInfoMode = PluginMain.isDeviceInfoMode;
            float[] r_magn = SwingAnalyzer.getRotationMagn();
            float[] magn_data = new float[r_magn.length];
            for (int i=0; i<r_magn.length; i++)
                magn_data[i] = r_magn[i];

            // report on every fifth packet
            if(cntrOrnt == 4){
                processOrientation(orient_angle_data);
                processGyroMagintude(magn_data);
                cntrOrnt = 0;
            }else{
                cntrOrnt ++;
            }

            PluginMain.reset_inputBuffer();

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in calcOrientationAngle() at msg_type == Constants.BLEDataType.REPLY_GYRO_MAGN______");
            logMsg("e", "@>> ERROR: calcOrientationAngle(...)");
        }
    }

    public void calcNoMotionState() {
        try {
            // Loads the packet under the NO_MOTION club id; the result replaces state_DataLoad_
            // just as a swing-mode load would.
            state_DataLoad_ = SwingAnalyzer.rawDataLoad(PluginMain.raw_data_buf_12, "NO_MOTION", PluginMain.hand_id, debug_mode);
            // The sensor is reactivated and the raw packet lists are emptied so earlier idle data
            // is dropped. Play mode is started with the current club, except when
            // Constants.CONTENT_TYPE matches the named content and no test proxy is attached.
            if(state_DataLoad_ == SENS_IN_MOTION____){
                Log.e(TAG,"@>> calcNoMotionState(...) SENSOR -> ACTIVATED");
                PluginMain.SENSOR_STATE = "IN_MOTION";
                PluginMain.counter_INACTIVE = 0;
                PluginMain.listByteRawAll.clear();
                PluginMain.listByteRaw.clear();
                PluginMain.listPcktRaw.clear();
                if (Constants.CONTENT_TYPE.equals("Lanvazo") && PluginMain.testActivityProxy == null) {
                }
                else
                    PluginMain.mGolfinAgent.startPlayMode(PluginMain.club_id);

            } else if(PluginMain.counter_INACTIVE >= 5){
                // Once counter_INACTIVE has reached 5, the state is forced back to IN_MOTION
                // without starting play. Ready is released, the LED set idle and isPlay cleared.
                PluginMain.SENSOR_STATE = "IN_MOTION";
                PluginMain.counter_INACTIVE = 0;
                PluginMain.listByteRawAll.clear();
                PluginMain.listByteRaw.clear();
                PluginMain.listPcktRaw.clear();
                processReadyRelease();
                PluginMain.setSensorIdle();
                isPlay = false;
            }

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in calcOrientationAngle() at msg_type == Constants.BLEDataType.REPLY_GYRO_MAGN______");
            logMsg("e", "@>> ERROR: calcOrientationAngle(...)");
        }
    }

    // an all-zero packet marks the end of the swing
    public void chckEoSPacket() {
        // Starts true and flips at the first non-zero byte. Twelve zero bytes leave it true, while
        // a single 01 anywhere makes it false.
        isEndOfSwing = true;

        for (byte value : PluginMain.raw_data_buf_12) {
            if (value != 0) {
                isEndOfSwing = false;
                break;
            }
        }
    }

    public void calcReceivingDataEnd() {
        try{

            // Arms the post-impact counters: the finish count restarts with a 60-packet limit, and
            // the impact count restarts with a 20-packet limit. The non-zero codes enable
            // countRawData_Impact and countRawData_Finish, with 111 here and 112 for the other
            // detection, a difference seen only in the stop log.
            if (state_DataLoad_ == DATA_DCTD_IMPACT__) {
                isImpact = true;
                cntrFnsh = 0;
                cntrFnsh_Code = 220;
                cntrFnsh_Limt = ((PluginMain.club_id.equals("PT")) ? 60 : 60);

                cntrImpc = 0;
                cntrImpc_Code = 111;
                cntrImpc_Limt = ((PluginMain.club_id.equals("PT")) ? 20 : 20);
                processReceivingDataEnd();
            } else if (state_DataLoad_ == DATA_DCTD_PICK3___) {
                // Same arming as the impact code; only cntrImpc_Code differs.
                isImpact = true;
                cntrFnsh = 0;
                cntrFnsh_Code = 220;
                cntrFnsh_Limt = ((PluginMain.club_id.equals("PT")) ? 60 : 60);
                cntrImpc = 0;
                cntrImpc_Code = 112;
                cntrImpc_Limt = ((PluginMain.club_id.equals("PT")) ? 20 : 20);
                processReceivingDataEnd();
            }
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception happen in replyREADY_RELEASE() at msg_type == Constants.BLEDataType.REPLY_READY_RELEASE");
            logMsg("e", "@>> ERROR: calcReceivingDataEnd(...)");
        }

    }

    public void loadRawData_RunTime() {
        // While the LED is blinking the packet is not loaded, and state_DataLoad_ keeps the
        // previous packet's code for the dispatch in processRawData.
        if(isBlinkLED) {
            return;
        }
        state_DataLoad_ = (-1);
        state_DataLoad_ = SwingAnalyzer.rawDataLoad(PluginMain.raw_data_buf_12, PluginMain.club_id, PluginMain.hand_id, debug_mode);
        // A pre-ready code reports the pre-address angle and is then replaced by 0, so no handler
        // in processRawData's dispatch matches this packet.
        if (state_DataLoad_ == DATA_SENS_PREREADY) {
            PluginMain.SendMsgToApp("<REPLY_PREADDRESS_ANGLE>|" + SwingAnalyzer.getPreAddrAngle() + "|</REPLY_PREADDRESS_ANGLE>");
            state_DataLoad_ = 0;
        }
    }

    // replays the buffered finish data through the analyzer in 12-byte packets
    public void loadRawData_Buffer() {
        // STATE_LOAD_FNSH_ marks the replay while it runs. Afterwards state_DataLoad_ holds the
        // code of the last replayed packet, which processRawData's dispatch then acts on.
        PluginMain.state_Analyser_ = AnalyzerType.STATE_LOAD_FNSH_;
        // 720 bytes give 60 packets of 12, each loaded into the analyzer and passed to
        // calcContentHandler in order.
        for (int i = 0; i < 720; i += 12) {
            for (int j = 0; j < 12; j++) {
                PluginMain.raw_data_buf_12[j] = PluginMain.finish_data_buf[i + j];
                logMsg("i","LOADING SWING FINISH! i = " + i + " j = " + j + " -> " + PluginMain.raw_data_buf_12[j], false);
            }

            state_DataLoad_ = (-1);
            state_DataLoad_ = SwingAnalyzer.rawDataLoad(PluginMain.raw_data_buf_12, PluginMain.club_id, PluginMain.hand_id, debug_mode);
            calcContentHandler();
        }
        PluginMain.state_Analyser_ = AnalyzerType.STATE_LVL2_STRT_;
    }

    public void countRawData_Impact() {
        // The limit is reset to 20 on every call. If the impact code was seen on packet N-1 and
        // armed on packet N, which counts as 1, packet N+19 reaches 20 and moves loading to
        // LVL1_STRT, and level one starts within that same call.
        cntrImpc ++;
        cntrImpc_Limt = 20;
        if(cntrImpc >= cntrImpc_Limt){

            if(PluginMain.state_Analyser_ == AnalyzerType.STATE_LOAD_DATA_) {
                PluginMain.state_Analyser_ = AnalyzerType.STATE_LVL1_STRT_;
                logMsg("i","state_Analyser_ == STATE_LOAD_DATA_ " + "cntrImpc_Limt = " + cntrImpc, false);
            }
        }

    }

    public void countRawData_Finish() {
        // Does nothing until calcReceivingDataEnd sets cntrFnsh_Code. After that, each call copies
        // the current packet into the finish buffer and counts it.
        if(cntrFnsh_Code != 0) {
            cntrFnsh ++;
            // finish_buf_cntr starts at 0 and moves in steps of 12, so the last copy fills bytes
            // 708 to 719 and the buffer holds exactly 60 packets.
            if(PluginMain.finish_buf_cntr <= 719){
                for (int i = 0; i < 12; i++) {
                    PluginMain.finish_data_buf[PluginMain.finish_buf_cntr] = PluginMain.raw_data_buf_12[i];
                    // Once cntrFnsh reaches the limit the copied bytes are written as zero, so
                    // with a 60-packet limit the 60th stored packet is all zeros.
                    if(cntrFnsh >= cntrFnsh_Limt) {
                        PluginMain.finish_data_buf[PluginMain.finish_buf_cntr] = 0;
                    }
                    logMsg("i","BUFFERING SWING FINISH finish_buf_cntr = " + PluginMain.finish_buf_cntr + " : " + PluginMain.finish_data_buf[PluginMain.finish_buf_cntr], false);
                    PluginMain.finish_buf_cntr ++;
                }
            }
            // From the limit on, the swing is treated as ended and stopPlay is requested once,
            // guarded by isSentStopApp.
            if(cntrFnsh >= cntrFnsh_Limt){
                if(!isEndOfSwing)
                    isEndOfSwing = true;
                if(!isSentStopApp) {
                    PluginMain.Instance.stopPlay();
                    isSentStopApp = true;
                    logMsg("i","SWING STOP SEND ! (Code "+ cntrImpc_Code +") finish_buf_cntr = " + PluginMain.finish_buf_cntr + " isEndOfSwing = " + isEndOfSwing + " cntrFnsh = " + cntrFnsh, false);
                }
            }
        }
    }

    /**
     * The state is set to RNNG before the native analysis starts, so the next check in
     * processRawData polls for its result immediately.
     */
    public void strtAnalyzeSwingLVL1() {
        isLvl1Strt = true;
        PluginMain.msg_type = 0;
        PluginMain.state_Analyser_ = AnalyzerType.STATE_LVL1_RNNG_;
        logMsg("i","state_Analyser_ == STATE_LVL1_STRT_ " + "cntrImpc_Limt = " + cntrImpc,false);
        SwingAnalyzer.startAnalyzeSwing(PluginMain.club_id, debug_mode);
    }

    /**
     * Same start sequence for level two, reached after loadRawData_Buffer sets LVL2_STRT.
     */
    public void strtAnalyzeSwingLVL2() {
        PluginMain.msg_type = 0;
        PluginMain.state_Analyser_ = AnalyzerType.STATE_LVL2_RNNG_;
        logMsg("i","state_Analyser_ == STATE_LVL2_STRT_ ", false);
        SwingAnalyzer.startAnalyzeSwing(PluginMain.club_id, debug_mode);
    }

    /**
     * Polls the native analyzer once per packet. Any state other than the two level-one codes
     * leaves state_Analyser_ at LVL1_RNNG, so the poll repeats on the next packet. Success hands
     * all transitions to processReplyShot; failure also sets them here and logs the packet in
     * developer mode.
     */
    public void rsltAnalyzeSwingLVL1() {
        boolean isDeviceInfoMode = PluginMain.isDeviceInfoMode;
        stateResult = SwingAnalyzer.getStateOfAnalyser();

        if(stateResult == ANALYSIS1_SUCCESS_) {
            processReplyShot(ANALYSIS1_SUCCESS_);

        }
        else if(stateResult == ANALYSIS1_FAILURE_) {
            processReplyShot(ANALYSIS1_FAILURE_);
            SwingAnalyzer.setStateOfAnalyser(0);
            PluginMain.state_Analyser_ = AnalyzerType.STATE_LVL1_FAIL_;
            isArcAngle = false;
            PluginMain.Instance.logPcktDevMode();

        }
    }

    /**
     * Polls the level-two result once per packet. Either outcome replies through processReplyShot,
     * resets the native state to 0, sets the final LVL2 state, clears the arc flag and logs the
     * packet in developer mode.
     */
    public void rsltAnalyzeSwingLVL2() {
        boolean isDeviceInfoMode = PluginMain.isDeviceInfoMode;


        stateResult = SwingAnalyzer.getStateOfAnalyser();

        if(stateResult == ANALYSIS2_SUCCESS_) {
            processReplyShot(ANALYSIS2_SUCCESS_);
            SwingAnalyzer.setStateOfAnalyser(0);
            PluginMain.state_Analyser_ = AnalyzerType.STATE_LVL2_SCCS_;
            isArcAngle = false;
            PluginMain.Instance.logPcktDevMode();

        }
        else if(stateResult == ANALYSIS2_FAILURE_) {
            processReplyShot(ANALYSIS2_FAILURE_);
            SwingAnalyzer.setStateOfAnalyser(0);
            PluginMain.state_Analyser_ = AnalyzerType.STATE_LVL2_FAIL_;
            isArcAngle = false;
            PluginMain.Instance.logPcktDevMode();

        }

    }

}
