package com.lanvazo.golfinunityplugin;

import android.app.Fragment;
import android.util.Log;
import androidx.annotation.RequiresApi;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.golfinunityplugin.shared.Constants.BLEDataType;
import java.util.Arrays;
import java.util.List;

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

/**
 * Holds the static BLE packet parser. Two separate pipelines use the same framing: listByteRaw
 * feeds listPcktRaw, and listByteRawEx feeds listPcktRawEx. All of this state is static and has no
 * locking, so calls that touch the same queues must not run at the same time.
 */
public class PluginMain extends Fragment {
    public static final String TAG = Constants.APP_TYPE + "_Plugin";

    /**
     * Receives only REPLY_RAW_DATA payloads. If it is null at dispatch, the exception is caught
     * and the pending packet queue is cleared.
     */
    public static MessageHandler messageHandler = null;

    /**
     * Received bytes not yet framed into packets. Between packets the front is trimmed to a 0xF7
     * byte. Like the other lists, these start null and must be assigned before parsing.
     */
    static List<Byte> listByteRaw;
    static List<Byte> listByteRawEx;

    /**
     * Framed packets waiting for dispatch.
     */
    static List<PcktRawData> listPcktRaw;
    static List<PcktRawData> listPcktRawEx;

    /**
     * Running number stamped into pcktIndx. Both pipelines share it, so indices interleave when
     * both are used.
     */
    static int pcktCount;
    /**
     * Fields of the frame at the front of the queue. lenTotal is the length byte plus the 3
     * framing bytes; a length byte of 0x10 gives 19.
     */
    static byte header__;
    static byte command_;
    static byte lenPckt_;
    static int lenTotal;

    /*
     * Raw sensor packet handling: incoming BLE bytes are queued, each packet is
     * identified by its header, command and length and logged, and complete
     * raw-data packets are handed on to the message handler.
     */
    @RequiresApi(api = 21)
    public static void parseReceivedDataEx(byte[] value) {

        // 1-based ordinal of the frame within this call, stored as pcktLInd. The queue is trimmed
        // to 0xF7 before every frame, so each pass increments it.
        int saveTag_minus7 = 0;

        byte[] newByteRawData = Arrays.copyOf(value, value.length);
        for (int i = 0; i < newByteRawData.length; i++) {
            listByteRawEx.add(newByteRawData[i]);
        }

        // Drop bytes until the queue starts with 0xF7, so a frame is only read from a header byte.
        deltByteRawDataEx();
        // Header, command and length must all be queued before a frame can be read.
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
                    // Frames matching no signature are logged here. This chain only logs;
                    // getPcktType classifies again below. Raw data, image-write and
                    // gyro-magnetometer frames are matched but not logged.
                    Log.d(TAG, "DATA FROM SENSOR EX (PCKT_UNDEFINED): " + String.format("%02X %02X %02X ", header__, command_, lenPckt_));
                }
//---------------------------------------------------------------------------------------------------------------------
                pcktType = dtctPcktRawDataEx(header__, command_, lenPckt_, lenTotal);
                switch (pcktType) {
                    case REPLY_RAW_UNDEFINED__:

                        Log.i(TAG, "REPLY_RAW_UNDEFINED__(b) : " + String.format("%02X", header__) + " : " + String.format("%02X", command_) +
                                " : " + String.format("%02X", lenPckt_) + " size: " + String.format("%03d", listByteRawEx.size()));
                        // Unknown frame: only the front byte is dropped. The loop then stops, and
                        // resynchronising to the next 0xF7 happens on the next call.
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
                        // Moves lenTotal bytes off the byte queue into a PcktRawData. The command
                        // byte is what gets stored as its pcktType.
                        add_ListPcktRawEx(command_, lenTotal, saveTag_minus7);
                        break;
                }
            } catch (Exception e) {
                // A failure before classification leaves pcktType UNDEFINED, which stops the loop.
                // A failure inside add_ListPcktRawEx keeps the recognised type, so the loop
                // continues.
                Log.e(TAG, e.toString());
            }
            // Stop on a partial or unknown frame; the remaining bytes stay queued for the next
            // notification.
            if (pcktType == BLEDataType.REPLY_RAW_INCOMPLETE_ || pcktType == BLEDataType.REPLY_RAW_CONTINUE___
                    || pcktType == BLEDataType.REPLY_RAW_UNDEFINED__) {
                break;
            }
            // Trim to the next header before reading the following frame.
            deltByteRawDataEx();
        }

        // Dispatch stage: drain every framed packet, forwarding only raw-data payloads.
        while (listPcktRawEx.size() > 0) {

            // A null entry discards the whole packet queue.
            if (listPcktRawEx.get(0) == null) {
                listPcktRawEx.clear();
                break;
            }

            // Packets whose data is shorter than their declared length are dropped without
            // dispatch.
            if (listPcktRawEx.get(0).pcktData.length < listPcktRawEx.get(0).pcktLent) {
                listPcktRawEx.remove(0);
            } else {
                try {
                    if (listPcktRawEx.size() < 1) {
                        break;
                    }
                    // The type is derived again from the stored first three bytes, because the
                    // pcktType field holds only the command byte.
                    BLEDataType pcktType = getPcktType(listPcktRawEx.get(0).pcktData[0], listPcktRawEx.get(0).pcktData[1], listPcktRawEx.get(0).pcktData[2]);
                    int lLen = 0;
                    if (listPcktRawEx.size() < 1) {
                        break;
                    }
                    // The payload buffer is sized by the length byte, and lLen equals that same
                    // value. A length byte of 20 gives pcktLent 23, so 20 bytes are copied from
                    // offset 3.
                    byte[] pcktData = new byte[listPcktRawEx.get(0).pcktData[2]];

                    if (listPcktRawEx.size() < 1) {
                        break;
                    }
                    lLen = listPcktRawEx.get(0).pcktLent;
                    lLen -= 3;
                    System.arraycopy(listPcktRawEx.get(0).pcktData, 3, pcktData, 0, lLen);
                    // Removed before dispatch, so the packet is consumed even if the handler
                    // throws.
                    listPcktRawEx.remove(0);

                    // Other recognised types are consumed here without being passed on.
                    if (pcktType == BLEDataType.REPLY_RAW_DATA_______) {
                        // The handler receives the BLEDataType ordinal as the id, so reordering
                        // that enum changes what it sees.
                        messageHandler.processMessageBody(pcktType.ordinal(), pcktData, lLen);
                    }
                } catch (Exception e) {
                    // Any failure drops every queued packet.
                    listPcktRawEx.clear();
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * Discards leading bytes until listByteRaw starts with 0xF7 or is empty. On any exception the
     * queue is cleared. Always returns 0.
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
     * Frame state of listByteRaw. Returns CONTINUE below 3 bytes and INCOMPLETE while fewer than
     * lenTotal are queued. Otherwise it returns the getPcktType result, which is UNDEFINED when no
     * signature matches.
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
     * Same as dtctPcktRawData, for listByteRawEx.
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
     * Header, command and length must all match a signature, so a known command with an unexpected
     * length is UNDEFINED. Both image-id signatures map to one type, and both write-image
     * signatures map to another.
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
     * Moves pcktLent bytes from the front of listByteRaw into a new PcktRawData and queues it.
     * Does nothing if fewer bytes are queued. pcktType stores the caller's byte unchanged. Returns
     * 0 in every case.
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
        // Stays true only if every byte was taken. A short copy discards the packet, and the bytes
        // already removed are not restored.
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
                // On failure the whole byte queue is cleared. Later iterations then find it empty
                // and mark the packet incomplete.
                listByteRaw.clear();
                Log.e(TAG, e.toString());
            }
        }
        if (tagEnd) {
            listPcktRaw.add(rawPckt);
            // The counter advances only for packets that were queued.
            pcktCount++;
        }
        return 0;
    }

    /**
     * Same as add_ListPcktRaw, for listByteRawEx and listPcktRawEx, sharing pcktCount.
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
}
