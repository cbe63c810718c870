/*
 * Classifies each message from the sensor by its second byte, mapping it to a
 * Constants.BLEDataType ordinal, and logs what arrived. A header it does not recognise returns -1
 * and sets off recovery: the app is stopped, the input buffer is reset, and any ready or play
 * state is released. All logging goes through logMsg, which prints only while the static
 * debug_mode flag is true.
 */
package com.lanvazo.golfinunityplugin;

import android.util.Log;

import com.lanvazo.golfinunityplugin.shared.Constants;

/**
 *  Parse messages: heading of message
 */
public class MessageParser {
    public final static String TAG = Constants.APP_TYPE + "_MsgParse";
    /**
     * This static flag is shared by every caller and gates all logMsg output.
     */
    public static boolean debug_mode = false;

    /**
     * Maps a type letter to an Android log level; any unlisted type is logged at info level.
     */
    private static void logMsg(String type, String msg)
    {
        if (debug_mode) {
            if (type.equals("i")) {
                Log.i(TAG, msg);
            } else if (type.equals("e")) {
                Log.e(TAG, msg);
            } else if (type.equals("d")) {
                Log.d(TAG, msg);
            } else if (type.equals("v")) {
                Log.v(TAG, msg);
            } else if (type.equals("q0")) {
                Log.w(TAG, msg);
            } else {
                Log.i(TAG, msg);
            }
        }
    }

    /**
     * Overrides debug_mode for a single call and then restores it; passing false always suppresses
     * the message.
     */
    private static void logMsg(String type, String msg, boolean debug)
    {
        boolean debug_bak = debug_mode;
        debug_mode = debug;
        logMsg(type, msg);
        debug_mode = debug_bak;
    }

    /**
     * @param data message received from Sensor
     * @return dataType categorized message heading
     */
    public int parseMessageHeader(byte[] data){
        // The value stays -1 only when the header byte matches none of the branches below.
        int dataType = -1;

        // Reads data[1], so the message must be at least two bytes long or this throws. Java bytes
        // are signed, so values above 0x7F need the (byte) cast; for example, 0xA1 compares as
        // -95.
        if (data[1] == 0x72){
            dataType = Constants.BLEDataType.REPLY_FIRMWARE_VER___.ordinal();
        }else if (data[1] == (byte)0xA1){
            dataType = Constants.BLEDataType.REPLY_MAC_ADDRESS____.ordinal();
        }else if (data[1] == (byte)0x81){
            dataType = Constants.BLEDataType.REPLY_CALIBRATION____.ordinal();
        }else if (data[1] == 0x74){
            // The headers 0x74 and 0xB4 both map to REPLY_IMAGE_ID, and each logs unconditionally
            // at error level.
            dataType = Constants.BLEDataType.REPLY_IMAGE_ID_______.ordinal();
            Log.e(TAG, "FIRMWARE UPDATE : $ Received 0x74 $");
        }else if(data[1] == (byte)0xB4){
            dataType = Constants.BLEDataType.REPLY_IMAGE_ID_______.ordinal();
            Log.e(TAG, "FIRMWARE UPDATE : $ Received 0xB4 $");
        }else if (data[1] == 0x76){
            // The headers 0x76 and 0xB6 both map to REPLY_WRITE_IMAGE.
            dataType = Constants.BLEDataType.REPLY_WRITE_IMAGE____.ordinal();
        }else if (data[1] == (byte)0xB6){
            dataType = Constants.BLEDataType.REPLY_WRITE_IMAGE____.ordinal();
        }else if (data[1] == 0x06){
            dataType = Constants.BLEDataType.REPLY_BATTERY________.ordinal();
        }else if (data[1] == 0x77){
            dataType = Constants.BLEDataType.REPLY_CHARGING_______.ordinal();
        }else if (data[1] == (byte)0x91) {
            dataType = Constants.BLEDataType.INDICATION_SLEEP_____.ordinal();
        } else if (data[1] == (byte)0x93) {
            dataType = Constants.BLEDataType.INDICATION_WAKE_UP___.ordinal();
        } else if (data[1] == (byte)0x97) {
            dataType = Constants.BLEDataType.INDICATION_POWER_OFF_.ordinal();
        } else if(data[1] == (byte)0xFE){
            dataType = Constants.BLEDataType.INDICATION_MESSAGE___.ordinal();
        }else if (data[1] == (byte)0x9B) {
            dataType = Constants.BLEDataType.INDICATION_NO_MOTION_.ordinal();
        } else if(data[1] == (byte)0x9A) {
            dataType = Constants.BLEDataType.REPLY_BUTTON_CLICK___.ordinal();
        } else if(data[1] == 0x18){
            dataType = Constants.BLEDataType.REPLY_GYRO_MAGN______.ordinal();
        } else if(data[1] == (byte)0x88) {
            dataType = Constants.BLEDataType.REPLY_RAW_DATA_______.ordinal();
        } else {
            logMsg("e", "@>> Received BLE desc: UNDEFINED "+String.format("0x%02X", data[1]));
            // On an unknown header, recovery starts by asking the agent to stop data transfer.
            PluginMain.mGolfinAgent.stopApp();
            try {
                // If the 200 ms sleep is interrupted, the buffer reset and the state release below
                // are skipped.
                Thread.sleep(200);
                PluginMain.reset_inputBuffer();
                // Both flags are cleared first, and the release and cancel handlers run only when
                // one of them was set.
                if(MessageHandler.isReady || MessageHandler.isPlay){
                    MessageHandler.isReady = false;
                    MessageHandler.isPlay  = false;
                    MessageHandler.processReadyRelease();
                    MessageHandler.processShotCancel();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // This second chain only logs, so a newly added header needs a branch in both chains.
        if(data[1] == 0x72) {
            logMsg("i", "@>> Received BLE desc: <REPLY_FIRMWARE_VER> ");
        }else if (data[1] == (byte)0xA1) {
            logMsg("i", "@>> Received BLE desc: <REPLY_MAC_ADDRESS> ");
        }else if (data[1] == (byte)0x81) {
            logMsg("i", "@>> Received BLE desc: <REPLY_CALIBRATION> ");
        }else if (data[1] == 0x74) {
            logMsg("i", "@>> Received BLE desc: <REPLY_IMAGE_ID> ");
        }else if(data[1] == (byte)0xB4){
            logMsg("i", "@>> Received BLE desc: <REPLY_IMAGE_ID> ");
            Log.e(TAG, "FIRMWARE UPDATE : $ Received BLE desc <REPLY_IMAGE_ID> $");
        }else if (data[1] == 0x76) {
            logMsg("i", "@>> Received BLE desc: <REPLY_WRITE_IMAGE> ");
        }else if (data[1] == (byte)0xB6) {
            logMsg("i", "@>> Received BLE desc: <REPLY_WRITE_IMAGE> ");
        }else if (data[1] == 0x06) {
            logMsg("i", "@>> Received BLE desc: <REPLY_BATTERY> ");
        } else if (data[1] == 0x77) {
            logMsg("i", "@>> Received BLE desc: <REPLY_CHARGING> ");
        } else if (data[1] == (byte)0x91) {
            logMsg("i", "@>> Received BLE desc: <IND_SLEEP> ");
        } else if (data[1] == (byte)0x93) {
            logMsg("i", "@>> Received BLE desc: <IND_WAKE_UP> ");
        } else if (data[1] == (byte)0x97) {
            logMsg("i", "@>> Received BLE desc: <IND_POWER_OFF> ");
        } else if(data[1] == (byte)0xFE){
            logMsg("i", "@>> Received BLE desc: <IND_MESSAGE> ");
        }else if (data[1] == (byte)0x9B) {
            logMsg("i", "@>> Received BLE desc: <IND_INACTIVE> ");
        } else if(data[1] == (byte)0x9A) {
            logMsg("i", "@>> Received BLE desc: <REPLY_BUTTON_CLICK> ");
        } else if(data[1] == 0x18) {
            // Passing false means gyro and raw-data replies are never logged, even when debug_mode
            // is true.
            logMsg("i", "@>> Received BLE desc: <REPLY_GYRO> ", false);
        } else if (data[1] == (byte)0x88) {
            logMsg("i", "@>> Received BLE desc: <REPLY_RAW_DATA> ", false);
        }
        // The result is an enum ordinal, or -1 for an undefined header.
        return dataType;
    }

    private void parseOtherMessageBody(int _dataType){
    }
}
