/*
 * Holds the fixed tag strings that frame each message exchanged with the sensor, and a set of
 * integer codes naming kinds of messages read. Every tag comes as a pair whose closing form is the
 * opening form with a slash after the '<', so a message body is the text between HEADER_x and
 * FOOTER_x. The class has no state or methods; callers match these strings against text and
 * compare the codes.
 */
package com.lanvazo.golfinunityplugin;

public class GolfMessage {

    /**
     * Because each footer adds exactly one character, every footer is one longer than its header;
     * for example "<FW_UPDATE_AVAILABLE>" is 21 characters and its footer is 22.
     */
    public static final String HEADER_FW_UPDATE = "<FW_UPDATE_AVAILABLE>";
    public static final String FOOTER_FW_UPDATE = "</FW_UPDATE_AVAILABLE>";

    public static final String HEADER_FW_INFO = "<FW_UPDATE_INFO>";
    public static final String FOOTER_FW_INFO = "</FW_UPDATE_INFO>";

    public static final String HEADER_FW_DEVICE = "<FW_DEVICE_INSTALLED>";
    public static final String FOOTER_FW_DEVICE = "</FW_DEVICE_INSTALLED>";

    public static final String HEADER_FW_MINIMUM = "<FW_MINIMUM_REQUIRED>";
    public static final String FOOTER_FW_MINIMUM = "</FW_MINIMUM_REQUIRED>";

    /**
     * This failed-shot tag begins with the same "<REPLY_SHOT" text as the shot tag below, but the
     * next character differs ('_' versus '>'), so a full-tag match still keeps them apart.
     */
    public static final String HEADER_SHOT_FAILED = "<REPLY_SHOT_FAILED>";
    public static final String FOOTER_SHOT_FAILED = "</REPLY_SHOT_FAILED>";

    public static final String HEADER_SHOT = "<REPLY_SHOT>";
    public static final String FOOTER_SHOT = "</REPLY_SHOT>";

    public static final String HEADER_GYRO = "<REPLY_GYRO>";
    public static final String FOOTER_GYRO = "</REPLY_GYRO>";

    public static final String HEADER_POWER = "<REPLY_POWER>";
    public static final String FOOTER_POWER = "</REPLY_POWER>";

    public static final String HEADER_SHOT_CANCEL = "<REPLY_SHOT_CANCEL>";
    public static final String FOOTER_SHOT_CANCEL = "</REPLY_SHOT_CANCEL>";

    public static final String HEADER_CALIBRATION = "<REPLY_CALIBRATION>";
    public static final String FOOTER_CALIBRATION = "</REPLY_CALIBRATION>";

    public static final String HEADER_BATTERY = "<REPLY_BATTERY>";
    public static final String FOOTER_BATTERY = "</REPLY_BATTERY>";

    public static final String HEADER_ORIENTATION = "<REPLY_ORIENTATION>";
    public static final String FOOTER_ORIENTATION = "</REPLY_ORIENTATION>";

    public static final String HEADER_POSITION = "<REPLY_POSITION>";
    public static final String FOOTER_POSITION = "</REPLY_POSITION>";

    /**
     * Same tag text as HEADER_POSITION and FOOTER_POSITION, so matching by text alone cannot tell
     * these two constant pairs apart.
     */
    public static final String HEADER_POSITION_FRAMES = "<REPLY_POSITION>";
    public static final String FOOTER_POSITION_FRAMES = "</REPLY_POSITION>";

    public static final String HEADER_POSITION_FAILED = "<REPLY_POSITION_FAILED>";
    public static final String FOOTER_POSITION_FAILED = "</REPLY_POSITION_FAILED>";

    public static final String HEADER_DEVICE_INFO = "<REPLY_DEVICE_INFO>";
    public static final String FOOTER_DEVICE_INFO = "</REPLY_DEVICE_INFO>";

    public static final String HEADER_AUTH = "<REPLY_AUTH>";
    public static final String FOOTER_AUTH = "</REPLY_AUTH>";

    public static final String HEADER_READY = "<REPLY_READY>";
    public static final String FOOTER_READY = "</REPLY_READY>";

    public static final String HEADER_BUTTON_CLICKED = "<REPLY_BUTTON_CLICKED>";
    public static final String FOOTER_BUTTON_CLICKED = "</REPLY_BUTTON_CLICKED>";

    public static final String HEADER_BUTTON_ROTATED_ANGLE = "<REPLY_BUTTON_ROTATED_ANGLE>";
    public static final String FOOTER_BUTTON_ROTATED_ANGLE = "</REPLY_BUTTON_ROTATED_ANGLE>";

    public static final String HEADER_EXTREME = "<REPLY_EXTREME>";
    public static final String FOOTER_EXTREME = "</REPLY_EXTREME>";

    /**
     * The tag text here is DATA_LOG, not the constant's name, so search payloads for the string
     * value.
     */
    public static final String HEADER_EXTREMETEST = "<DATA_LOG>";
    public static final String FOOTER_EXTREMETEST = "</DATA_LOG>";

    public static final String HEADER_RESET = "<CMD_RESET_CONNECTION>";
    public static final String FOOTER_RESET = "</CMD_RESET_CONNECTION>";

    /**
     * Tag text is ACKL; its 6 and 7 characters are the values of HEADER_LENGTH and FOOTER_LENGTH
     * below.
     */
    public static final String HEADER_ACK = "<ACKL>";
    public static final String FOOTER_ACK = "</ACKL>";

    /**
     * These equal the lengths of "<ACKL>" (6) and "</ACKL>" (7) only; other tags are longer, e.g.
     * "<REPLY_SHOT>" is 12, so using them as offsets for another tag would cut in the wrong place.
     */
    public static  final  int HEADER_LENGTH = 6;
    public static  final  int FOOTER_LENGTH = 7;

    public static final String HEADER_READY_RELEASE = "<REPLY_READY_RELEASE>";
    public static final String FOOTER_READY_RELEASE = "</REPLY_READY_RELEASE>";

    public static final String HEADER_CHARGING = "<REPLY_CHARGING>";
    public static final String FOOTER_CHARGING = "</REPLY_CHARGING>";

    public static final String HEADER_ADDRESSING = "<REPLY_ADDRESSING>";
    public static final String FOOTER_ADDRESSING = "</REPLY_ADDRESSING>";

    /**
     * Aiming uses the bare tag text DEST, with no REPLY_ or IND_ prefix, so it does not follow the
     * naming of most other tags.
     */
    public static final String HEADER_AIMING = "<DEST>";
    public static final String FOOTER_AIMING = "</DEST>";

    public static final String HEADER_INACTIVE = "<IND_INACTIVE>";
    public static final String FOOTER_INACTIVE = "</IND_INACTIVE>";

    public static final String HEADER_RECEIVING_DATA = "<REPLY_RECEIVING_DATA>";
    public static final String FOOTER_RECEIVING_DATA = "</REPLY_RECEIVING_DATA>";

    /**
     * The end-of-data tag starts with the same "<REPLY_RECEIVING_DATA" text as the tag above; a
     * prefix match on that shorter form would catch both.
     */
    public static final String HEADER_RECEIVING_DATA_END = "<REPLY_RECEIVING_DATA_END>";
    public static final String FOOTER_RECEIVING_DATA_END = "</REPLY_RECEIVING_DATA_END>";

    public static final String HEADER_ACTIVE = "<IND_ACTIVE>";
    public static final String FOOTER_ACTIVE = "</IND_ACTIVE>";

    public static final String HEADER_PREADDRESS_ANGLE = "<REPLY_PREADDRESS_ANGLE>";
    public static final String FOOTER_PREADDRESS_ANGLE = "</REPLY_PREADDRESS_ANGLE>";

    /**
     * The tag text carries WRONG_ while the constant name does not.
     */
    public static final String HEADER_INSERTED_ANGLE = "<REPLY_WRONG_INSERTED_ANGLE>";
    public static final String FOOTER_INSERTED_ANGLE = "</REPLY_WRONG_INSERTED_ANGLE>";

    public static final String HEADER_ARC_DEG = "<REPLY_ARC_DEG>";
    public static final String FOOTER_ARC_DEG = "</REPLY_ARC_DEG>";

    public static final String HEADER_ARC_XYZ = "<REPLY_ARC_XYZ>";
    public static final String FOOTER_ARC_XYZ = "</REPLY_ARC_XYZ>";

    public static final String HEADER_ARC_SIZE = "<REPLY_ARC_SIZE>";
    public static final String FOOTER_ARC_SIZE = "</REPLY_ARC_SIZE>";

    public static final String HEADER_SLEEP = "<IND_SLEEP>";
    public static final String FOOTER_SLEEP = "</IND_SLEEP>";

    public static final String HEADER_POWER_OFF = "<IND_POWER_OFF>";
    public static final String FOOTER_POWER_OFF = "</IND_POWER_OFF>";

    public static final String HEADER_WAKE_UP = "<IND_WAKEUP>";
    public static final String FOOTER_WAKE_UP = "</IND_WAKEUP>";

    public static final String HEADER_API_INFO = "<API_INFO>";
    public static final String FOOTER_API_INFO = "</API_INFO>";

    public static final String HEADER_MEMORY_INFO = "<MEM_INFO>";
    public static final String FOOTER_MEMORY_INFO = "</MEM_INFO>";

    /**
     * Message-kind codes: the nine values (2 to 9, plus 99) are all different, so each can serve
     * as a distinct key, and none is 0 or 1.
     */
    public static final int ACK_MESSAGE_READ         = 9;
    public static final int AUTH_MESSAGE_READ        = 2;
    public static final int RESET_MESSAGE_READ       = 99;
    public static final int REDY_MESSAGE_READ        = 3;

    public static final int AIMING_MESSAGE_READ        = 4;
    public static final int INSERT_ANGLE_MESSAGE_READ  = 5;
    public static final int SWING_RESULT_MESSAGE_READ  = 6;//message including imact info of frames
    public static final int SHOT_FRAMES_MESSAGE_READ   = 7;//the frames that include CNTR_IMP_CODE
    public static final int POWER_MESSAGE_READ         = 8;

}
