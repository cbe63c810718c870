/*
 * Values shared by the plugin: log-tag prefix, content type, buffer sizes, the signatures of the
 * frames the sensor sends (header F7, command, payload length) and the commands written to it
 * (F7, command, length 01, parameter). The enums are used by ordinal as message ids.
 */
package com.lanvazo.golfinunityplugin.shared;

/**
 * Everything here is static, and the class is never instantiated.
 */
public class Constants {

    /**
     * Prefix of the log tags in the plugin classes, so KeypadBLeService's tag becomes
     * LANVAZO_KeypadBLE.
     */
    public static final String APP_TYPE = "LANVAZO";

    /** Compared with "Lanvazo", "TruMini" and "SITA-X"; PluginMain may set it. */
    public static String CONTENT_TYPE = "Lanvazo";

    public static final int MAX_BUFF_SIZE = 256;
    public static final int RAW_PACKET_LENGTH = 12;

    /* frames from the sensor: header, command, payload length */
    public static final byte[] PCKT_RAW_DATA          = {(byte) 0xF7, (byte) 0x88, (byte) 0x0D};
    public static final byte[] PCKT___FW_VER          = {(byte) 0xF7, (byte) 0x72, (byte) 0x0B};
    public static final byte[] PCKT_MAC_ADDR          = {(byte) 0xF7, (byte) 0xA1, (byte) 0x06};
    public static final byte[] PCKT__BATTERY          = {(byte) 0xF7, (byte) 0x06, (byte) 0x01};
    public static final byte[] PCKT__BTN_CLK          = {(byte) 0xF7, (byte) 0x9A, (byte) 0x01};
    public static final byte[] PCKT____SLEEP          = {(byte) 0xF7, (byte) 0x91, (byte) 0x01};
    public static final byte[] PCKT__WAKE_UP          = {(byte) 0xF7, (byte) 0x93, (byte) 0x01};
    public static final byte[] PCKT_POWEROFF          = {(byte) 0xF7, (byte) 0x97, (byte) 0x01};
    public static final byte[] PCKT_CALIBRAT          = {(byte) 0xF7, (byte) 0x81, (byte) 0x0C};
    public static final byte[] PCKT_IMAGE_ID          = {(byte) 0xF7, (byte) 0x74, (byte) 0x02};
    /**
     * The _LANVAZO2 entries keep the header and length byte of the entries above them and change
     * only the command byte.
     */
    public static final byte[] PCKT_IMAGE_ID_LANVAZO2 = {(byte) 0xF7, (byte) 0xB4, (byte) 0x02};
    public static final byte[] PCKT_WRITEIMG          = {(byte) 0xF7, (byte) 0x76, (byte) 0x01};
    public static final byte[] PCKT_WRITEIMG_LANVAZO2 = {(byte) 0xF7, (byte) 0xB6, (byte) 0x01};
    public static final byte[] PCKT_GYROMAGN          = {(byte) 0xF7, (byte) 0x18, (byte) 0x02};
    public static final byte[] PCKT_CHARGING          = {(byte) 0xF7, (byte) 0x77, (byte) 0x01};
    public static final byte[] PCKT_INACTIVE          = {(byte) 0xF7, (byte) 0x9B, (byte) 0x01};

    /* commands to the sensor: header, command, length, parameter */
    public static final byte[] battery_command             = {(byte) 0xF7, (byte) 0x05, 0x01, 0x00};
    /**
     * Every command here is four bytes with length 01. Apart from the LED commands, only
     * setinterval and play carry a non-zero parameter.
     */
    public static final byte[] setinterval_command         = {(byte) 0xF7, (byte) 0x15, 0x01, 0x0A};
    public static final byte[] gyro_command                = {(byte) 0xF7, (byte) 0x17, 0x01, 0x00};
    public static final byte[] play_command                = {(byte) 0xF7, (byte) 0x20, 0x01, 0x01};
    public static final byte[] orientation_command         = {(byte) 0xF7, (byte) 0x21, 0x01, 0x00};
    public static final byte[] buttonmode_command          = {(byte) 0xF7, (byte) 0x22, 0x01, 0x00};
    /**
     * The three LED commands share one command byte and differ only in the parameter, which counts
     * 0, 1, 2 in the same order as the LEDModeType ordinals of SENSOR_IDLE, SENSOR_REDY and
     * SENSOR_SWNG.
     */
    public static final byte[] idleled_command             = {(byte) 0xF7, (byte) 0x30, 0x01, 0x00};
    public static final byte[] readyled_command            = {(byte) 0xF7, (byte) 0x30, 0x01, 0x01};
    public static final byte[] swingled_command            = {(byte) 0xF7, (byte) 0x30, 0x01, 0x02};
    public static final byte[] stopapp_command             = {(byte) 0xF7, (byte) 0x42, 0x01, 0x00};
    public static final byte[] exit_command                = {(byte) 0xF7, (byte) 0x50, 0x01, 0x00};
    public static final byte[] fwmode_command              = {(byte) 0xF7, (byte) 0x70, 0x01, 0x00};
    public static final byte[] fwversion_command           = {(byte) 0xF7, (byte) 0x71, 0x01, 0x00};
    public static final byte[] fw_imageID_command          = {(byte) 0xF7, (byte) 0x73, 0x01, 0x00};
    public static final byte[] reboot_command              = {(byte) 0xF7, (byte) 0x7F, 0x01, 0x00};
    public static final byte[] calibration_command         = {(byte) 0xF7, (byte) 0x80, 0x01, 0x00};
    public static final byte[] wakeup_command              = {(byte) 0xF7, (byte) 0x94, 0x01, 0x00};
    public static final byte[] power_command               = {(byte) 0xF7, (byte) 0x96, 0x01, 0x00};
    public static final byte[] stopshot_command            = {(byte) 0xF7, (byte) 0x9B, 0x01, 0x00};
    public static final byte[] macaddr_command             = {(byte) 0xF7, (byte) 0xA0, 0x01, 0x00};
    /**
     * These mirror fwmode_command and fw_imageID_command with a different command byte; the
     * parameter stays 00.
     */
    public static final byte[] fwmode_command_lanvazo2     = {(byte) 0xF7, (byte) 0xB0, 0x01, 0x00};
    public static final byte[] fw_imageID_command_lanvazo2 = {(byte) 0xF7, (byte) 0xB3, 0x01, 0x00};

    /* commands to the M2ME sensor: STX, command, ETX */
    public static final byte[] init_command  = {0x02, 0x22, 0x03};
    /**
     * These three differ only in the middle byte and carry no length or parameter byte, unlike the
     * F7 commands.
     */
    public static final byte[] start_command = {0x02, 0x23, 0x03};
    public static final byte[] stop_command  = {0x02, 0x24, 0x03};

    /**
     * Because the ordinal is the message id, inserting or reordering a constant shifts every later
     * id, so new ones belong at the end. There are 18 ids, from REPLY_FIRMWARE_VER___ at 0 to
     * REPLY_RAW_CONTINUE___ at 17, and REPLY_RAW_DATA_______ is 14.
     */
    public enum BLEDataType {
        REPLY_FIRMWARE_VER___,
        REPLY_MAC_ADDRESS____,
        REPLY_CALIBRATION____,
        REPLY_IMAGE_ID_______,
        REPLY_WRITE_IMAGE____,
        REPLY_BATTERY________,
        REPLY_CHARGING_______,
        INDICATION_SLEEP_____,
        INDICATION_WAKE_UP___,
        INDICATION_POWER_OFF_,
        INDICATION_MESSAGE___,
        INDICATION_NO_MOTION_,
        REPLY_BUTTON_CLICK___,
        REPLY_GYRO_MAGN______,
        REPLY_RAW_DATA_______,
        REPLY_RAW_UNDEFINED__,
        REPLY_RAW_INCOMPLETE_,
        REPLY_RAW_CONTINUE___
    }

    /**
     * Ordinals 0–1 are the load states, 2–5 level 1 and 6–9 level 2, each level in the order STRT,
     * RNNG, SCCS, FAIL. A level-2 state's ordinal is therefore its level-1 twin plus 4:
     * STATE_LVL1_FAIL_ is 5 and STATE_LVL2_FAIL_ is 9.
     */
    public enum AnalyzerType {
        STATE_LOAD_DATA_,
        STATE_LOAD_FNSH_,
        STATE_LVL1_STRT_,
        STATE_LVL1_RNNG_,
        STATE_LVL1_SCCS_,
        STATE_LVL1_FAIL_,
        STATE_LVL2_STRT_,
        STATE_LVL2_RNNG_,
        STATE_LVL2_SCCS_,
        STATE_LVL2_FAIL_
    }

    public enum LEDModeType {
        SENSOR_IDLE,
        SENSOR_REDY,
        SENSOR_SWNG
    }

    /**
     * The entries are in alphabetical order, from BATTERY at 0 to WAKE_UP at 8. A new entry
     * inserted alphabetically would shift the ids after it, so new entries go at the end.
     */
    public enum SensorCommand {
        BATTERY,
        CALIBRATE,
        GET_ORIENTATION,
        GET_RAW_DATA,
        GET_ROTATION,
        OREINT,
        POWER_OFF,
        STOP_RAW_DATA,
        WAKE_UP
    }

    /**
     * As message ids, PARAM_DOWNLOAD_IDLE is 0 and PARAM_DOWNLOAD_LOCAL is 4, after the three
     * download outcomes.
     */
    public enum StateParam {
        PARAM_DOWNLOAD_IDLE,
        PARAM_DOWNLOAD_INPROGRESS,
        PARAM_DOWNLOAD_SUCCESS,
        PARAM_DOWNLOAD_FAILED,
        PARAM_DOWNLOAD_LOCAL
    }

    /**
     * Two states: SNSR_IDLE is ordinal 0 and SNSR_PLAY is ordinal 1.
     */
    public enum StateSensor {
        SNSR_IDLE,
        SNSR_PLAY
    }
}
