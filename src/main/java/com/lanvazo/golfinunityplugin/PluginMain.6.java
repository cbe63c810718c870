package com.lanvazo.golfinunityplugin;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import androidx.annotation.RequiresApi;
import com.lanvazo.golfinunityplugin.shared.Constants;
import java.util.Arrays;
import java.util.List;

public class PluginMain extends Fragment {

    public static final String TAG = Constants.APP_TYPE + "_Plugin";
    public static PluginMain Instance = null;
    public static Context testActivityProxy = null;
    public static MessageHandler messageHandler = null;
    public static GolfinAgent mGolfinAgent = null;
    public static boolean isTutorMode = false;

    public static boolean isDeviceInfoMode = false;

    public static String SENSOR_STATE = "IN_MOTION";
    public static String club_id;

    public static int counter_INACTIVE = 0;

    /**
     * listByteRaw keeps unparsed bytes between calls, and listPcktRaw holds packets waiting for
     * delivery. Both are static, so all instances and calls share them.
     */
    static List<byte[]> listByteRawAll;

    static List<Byte> listByteRaw;
    static List<PcktRawData> listPcktRaw;

    static byte header__;
    static byte command_;
    static byte lenPckt_;
    static int lenTotal = 0;

    /*
     * Appends the received BLE bytes to the raw byte buffer, splits the buffer
     * into packets (logging each known sensor packet header) and hands the
     * completed packets to the message handler.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private static void parseReceivedData(byte[] receivedData) {

        // The received bytes go onto the end of listByteRaw. That list can still hold the unparsed
        // tail of an earlier call, so a packet split across BLE notifications is joined here.
        byte[] copyOf = Arrays.copyOf(receivedData, receivedData.length);
        for(int i = 0; i < copyOf.length; i++)
            listByteRaw.add(copyOf[i]);

        int pcktCntRaw = 0;
        deltByteRawData();

        while(listByteRaw.size() >=3) {
            Constants.BLEDataType pcktType = Constants.BLEDataType.REPLY_RAW_UNDEFINED__;

            try {
                if(listByteRaw.size() < 3)
                    break;

                header__ = listByteRaw.get(0).byteValue();
                command_ = listByteRaw.get(1).byteValue();
                lenPckt_ = listByteRaw.get(2).byteValue();
                // lenPckt_ is a signed Java byte, so lenTotal is only correct for length bytes up
                // to 0x7F. For example, 0x14 gives 3 + 20 = 23, but 0x90 gives -112 + 3 = -109.
                lenTotal = lenPckt_ + 3;

                // This counts headers equal to 0xF7 seen so far in this call. The count is passed
                // to add_ListPcktRaw with every queued packet.
                if(header__ == (byte)0xF7)
                    pcktCntRaw++;

                // This chain only logs. The packet is classified by dtctPcktRawData below, and a
                // branch matches only when all three bytes agree.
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

                pcktType = dtctPcktRawData(header__, command_, lenPckt_, lenTotal);


                // In device info mode, any packet other than a battery reply ends the call at
                // once. Its bytes stay in listByteRaw, and listPcktRaw is not drained until a
                // later call.
                if (isDeviceInfoMode && pcktType != Constants.BLEDataType.REPLY_BATTERY________){
                    return;
                }

                // During play, no motion stops play and reports sleep, then returns before the
                // packet is queued. When not playing, it falls through and is queued like any
                // other known type.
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

                // add_ListPcktRaw receives the command, the total length and the 0xF7 count. An
                // undefined header drops one leading byte to resync. The loop then breaks at the
                // check below, so at most one byte is skipped per call.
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

            // These types end the scan. The remaining bytes stay in listByteRaw until more data
            // arrives.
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

        while(listPcktRaw.size() > 0) {

            // A null head discards every queued packet, not just the head.
            if(listPcktRaw.get(0) == null) {
                listPcktRaw.clear();
                break;
            }
            // An entry holding fewer bytes than its recorded length is dropped without being
            // delivered.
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
                // The payload buffer is sized from the signed length byte. A negative size throws,
                // and the catch below then clears the whole queue.
                byte[] pcktData = new byte[(int) listPcktRaw.get(0).pcktData[2]];
                if(listPcktRaw.size() < 1)
                    break;

                // The payload starts after the three header bytes. For example, pcktLent 23 copies
                // 20 bytes from index 3. A count larger than the buffer throws and clears the
                // queue.
                int pcktLent = listPcktRaw.get(0).pcktLent - 3;
                System.arraycopy(listPcktRaw.get(0).pcktData, 3, pcktData, 0, pcktLent);
                listPcktRaw.remove(0);
                // The handler receives the enum ordinal, so reordering BLEDataType changes what it
                // sees. In NO_MOTION state every packet is sent as INDICATION_NO_MOTION_, whatever
                // its own type.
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

}
