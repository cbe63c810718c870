package com.lanvazo.golfinunityplugin;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.bellavia.BLeControl;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.ble.CustomBluetoothDevice;
import com.lanvazo.golfinunityplugin.ble.KeypadDevice;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.plugin.Main;
import java.util.List;

/**
 * Most state is static and shared with the static send2app_ and setup helpers, which reach
 * instance members through Instance.
 */
public class PluginMain extends Fragment {
    public static final String TAG = Constants.APP_TYPE + "_Plugin";
    public static String WATCH_DEVICE = "SMART_WATCH";
    public static String CONNECTED_DEVICE = "LANVAZO";
    public static Constants.StateSensor stateSensor = Constants.StateSensor.SNSR_IDLE;
    public static PluginMain Instance = null;

    public static GolfinAgent mGolfinAgent = null;

    public BLeControl mBLeControl = null;

    public static SwingAnalyzer swingAnalyzerObj = null;

    public static String DEVICE_MODE = "Undefined";
    public static boolean IS_LANVAZO2 = false;

    public static Context mUnityContext;
    public static Context testActivityProxy;

    private static CustomBluetoothDevice mDevice;

    public static int swing_seq;
    public static String club_id, is_Lefty, hand_id, club_type;
    public static String last_message;

    public static boolean isLoadedParam = false;

    public static float[][] arrPcktFlt;
    static int cntr = 0;
    static int pcktCount;
    static List<byte[]> listByteRawAll, listByteRawAllEx;
    static List<Byte> listByteRaw, listByteRawEx;
    static List<PcktRawData> listPcktRaw, listPcktRawEx;
    static List<String> listDataLog;
    public static Constants.LEDModeType state_SnsrLED__;
    public static Constants.SensorCommand lastReceivedCommand;
    static boolean IS_PEDOMETER;

    static String msgStrt;
    static String msgFnsh;
    static String apiLog;
    public static boolean isTutorMode = false;
    public static boolean testIsActive = false;


    @NonNull
    @RequiresApi(api = 21)
    public String startPlay(String clubId, String isLefty, String pClubType) {

        try {
            // Test mode forces the watch path, so the early return below skips all sensor setup.
            if(testIsActive==true){
                CONNECTED_DEVICE = WATCH_DEVICE;
            }

            // An exception anywhere in this branch is only logged; execution then falls through to
            // the sensor path below.
            if (CONNECTED_DEVICE.equals(WATCH_DEVICE)) {
                initAnalyzerWatch(clubId, isLefty, pClubType);

                // Reset before the timer starts so the replay begins at the first loaded row.
                cntr = 0;

                Log.e(TAG, "Raw data loading finish ...................." + arrPcktFlt.length);

                if (testIsActive==true) {
                    // Replays the loaded raw packets through the analyzer in test mode
                    new CountDownTimer(20000, 10) {
                        @Override
                        public void onTick(long millisUntilFinished) {

                            // Each row must hold at least six values, read as columns 0 to 5.
                            if (cntr >= arrPcktFlt.length) {
                                Log.e(TAG, "Raw data loading finish ...");
                                testIsActive = false;
                                this.cancel();

                                return;
                            }
                            int shotResult;
                            shotResult = swingAnalyzerObj.rawDataLoadWatch(club_id, hand_id,
                                    arrPcktFlt[cntr][0], arrPcktFlt[cntr][1], arrPcktFlt[cntr][2],
                                    arrPcktFlt[cntr][3], arrPcktFlt[cntr][4], arrPcktFlt[cntr][5]);


                            if (shotResult == 1002) { ////_READY__
                                send2app_READY();
                            }
                            if (shotResult == 10021) {  ////_READY_REL__
                                send2app_READY_REL();
                            }
                            if (shotResult == 1005) { ////_CANCEL__
                                send2app_CANCEL();
                                Log.e(TAG, "Swing CANCEL.");
                                testIsActive = false;
                                // Cancelling stops later ticks, but the rest of this tick still
                                // runs, including the isInSwing check and the counter increment.
                                this.cancel();

                            }
                            if (shotResult == 1010) {   ////_SUCCESS__
                                send2app_IMPACT();
                                Log.e(TAG, "Swing SUCCESS.");
                                testIsActive = false;
                                this.cancel();
                            }

                            // send2app_IMPACT sets isInSwing, so on the success tick this also
                            // sends an arc message.
                            if (MessageHandler.isInSwing) {
                                send2app_SWING_ARC();
                            }
                            cntr++;
                        }

                        @Override
                        public void onFinish() {
                            // Clears the flag when the 20 s window runs out without a cancel or
                            // success result.
                            testIsActive = false;
                        }
                    }.start();
                }

                return "startPlay";
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed startPlay(...)");
        }

        // The upgrade path hands the whole request to Main and skips every local reset and
        // analyzer setting below.
        if (Main._UPGRADE_) {
            Main.mInstance.cmdStartPlay(clubId);
            return "cmdStartPlay(...)";
        } else {
            MessageHandler.isBlinkLED = false;
            // Only these two exact club ids turn pedometer mode on; any other id turns it off.
            if (clubId.equals("PEDO") || clubId.equals("PEDOTEST")) {
                IS_PEDOMETER = true;
            } else {
                IS_PEDOMETER = false;
            }

            if ((KeypadDevice.mInstance != null) && (KeypadDevice.mInstance.mDevice != null)) {
                Instance.extMotionStop("STOP");
            }


            // The API log restarts with each play request.
            apiLog = "API LOG:";
            Log.i(TAG, msgStrt + String.format("%-32s", "API: startPlay") + msgFnsh);
            appendAPILog(msgStrt + String.format("%-32s", "API: startPlay") + msgFnsh, false);


            stateSensor = Constants.StateSensor.SNSR_PLAY;
            // Counters and packet buffers from the previous shot are cleared so they don't mix
            // with the new one.
            pcktCount = 0;
            listPcktRaw.clear();
            listByteRaw.clear();
            listByteRawAll.clear();

            listPcktRawEx.clear();
            listByteRawEx.clear();
            listByteRawAllEx.clear();

            if (state_SnsrLED__ != Constants.LEDModeType.SENSOR_IDLE) {
                setSensorIdle();
            }

            club_type = pClubType;
            club_id = clubId;
            is_Lefty = isLefty;
            add_ClubSelection(clubId);
            procClubSelection();

            // "Y" gives LEFT, "N" gives RIGHT, "" gives NONE, and any other value falls back to
            // RIGHT. A null isLefty throws here, outside the try block.
            if (is_Lefty.equals("Y")) {
                hand_id = "LEFT";
            } else if (is_Lefty.equals("N")) {
                hand_id = "RIGHT";
            } else if (is_Lefty.equals("")) {
                hand_id = "NONE";
            } else {
                hand_id = "RIGHT";
            }

            if (swingAnalyzerObj == null) {
                swingAnalyzerObj = new SwingAnalyzer();
            }

            // The flag is only ever set here, never cleared.
            if (BluetoothLeService.instance.mConnectionState == 4) {
                if (isLoadedParam == false) {
                    isLoadedParam = true;
                }
            }

            SwingAnalyzer.setPracticeMode(isTutorMode);
            if (isTutorMode == true) {
                mGolfinAgent.startPlayMode(club_id);
            }

            SwingAnalyzer.setClubId(club_id);
            SwingAnalyzer.setHandedness(hand_id);


            // Set after the plain handedness call so that this value replaces it.
            if (IS_LANVAZO2) {
                SwingAnalyzer.setHandedness("LANVAZO2");
            }

            SwingAnalyzer.setClubType(club_type);
            // Coefficients are applied after the club id is set, because setTlvCoef branches on
            // club_id.
            setParamCoef();
            setTlvCoef();

            // For example, club "D1" gives "<CMD_PLAY_MODE>/D1/</CMD_PLAY_MODE>".
            last_message = "<CMD_PLAY_MODE>/" + club_id + "/</CMD_PLAY_MODE>";


            if (mGolfinAgent != null) {

                // BUTTON_MODE expects GET_ROTATION; every other mode expects GET_RAW_DATA.
                if (!DEVICE_MODE.equals("BUTTON_MODE")) {
                    lastReceivedCommand = Constants.SensorCommand.GET_RAW_DATA;
                } else {
                    lastReceivedCommand = Constants.SensorCommand.GET_ROTATION;
                }

                Instance.rawDataCheckTimer();
                listDataLog.clear();
                mGolfinAgent.startPlayMode(club_id);
                Instance.mBLeControl.cmdBLeStopMotion(0);
            }

            Log.i(TAG, "@>> Unity Request [Start play] to start swing ... , clubId: '"
                    + clubId + "', isLefty: '" + isLefty + "', clubType: '"
                    + club_type + "', hand___id: '" + hand_id + "'");
            return "@>> startPlay command is sent.";
        }
    }


    /**
     * Watch setup. hand_id is computed here but not passed to setHandedness; the replay passes it
     * with every packet instead. Needs Instance and mGolfinAgent to be non-null.
     */
    private static void initAnalyzerWatch(String clubId, String isLefty, String pClubType) {

        stateSensor = Constants.StateSensor.SNSR_PLAY;

        pcktCount = 0;
        listPcktRaw.clear();
        listByteRaw.clear();
        listByteRawAll.clear();

        listPcktRawEx.clear();
        listByteRawEx.clear();
        listByteRawAllEx.clear();


        club_type = pClubType;
        club_id = clubId;
        is_Lefty = isLefty;

        if (is_Lefty.equals("Y")) {
            hand_id = "LEFT";
        } else if (is_Lefty.equals("N")) {
            hand_id = "RIGHT";
        } else if (is_Lefty.equals("")) {
            hand_id = "NONE";
        } else {
            hand_id = "RIGHT";
        }

        if (swingAnalyzerObj == null) {
            swingAnalyzerObj = new SwingAnalyzer();
        }

        Instance.setDeviceName(CONNECTED_DEVICE);
        isLoadedParam = true;


        SwingAnalyzer.setPracticeMode(isTutorMode);
        if (isTutorMode == true) {
            mGolfinAgent.startPlayMode(club_id);
        }

        SwingAnalyzer.setClubId(club_id);
        setParamCoef();
        setTlvCoef();
        // The watch path always runs in MOTION_MODE, whatever mode was set before.
        DEVICE_MODE = "MOTION_MODE";
        MessageHandler.isPlay = true;
        mGolfinAgent.initAnalyzer();
    }




    /**
     * Only Lanvazo and TruMini content set coefficients; other content types leave the analyzer
     * unchanged. club_id must not be null.
     */
    private static void setTlvCoef() {

        if (Constants.CONTENT_TYPE.equals("Lanvazo") || Constants.CONTENT_TYPE.equals("TruMini")) {

            if (club_id.equals("PT")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 2.0f);
                SwingAnalyzer.setTlvLimit(club_id, 10.0f);
                // For PT and D1, a watch connection uses 0 as the last address-angle argument. The
                // sensor uses 5 for PT and 15 for D1.
                if (CONNECTED_DEVICE == WATCH_DEVICE) {
                    SwingAnalyzer.setAddressAngle("PT", 50, 0);
                } else {
                    SwingAnalyzer.setAddressAngle("PT", 50, 5);
                }
            } else if (club_id.equals("D1")) {
                SwingAnalyzer.setTlvLimit(club_id, 40.0f);
                if (CONNECTED_DEVICE.equals(WATCH_DEVICE)) {
                    SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                    SwingAnalyzer.setAddressAngle("OTHER", 70, 0);
                } else {
                    SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                    SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
                }
            } else if (club_id.equals("W3")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 40.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("W5")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 40.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("I3")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 35.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("I4")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 35.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("I5")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 35.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("I6")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 35.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("I7")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 35.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("I8")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 35.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("I9")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 20.0f);
                SwingAnalyzer.setTlvLimit(club_id, 35.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("PW")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 5.0f);
                SwingAnalyzer.setTlvLimit(club_id, 30.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("AW")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 5.0f);
                SwingAnalyzer.setTlvLimit(club_id, 30.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else if (club_id.equals("SW")) {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 3.0f);
                SwingAnalyzer.setTlvLimit(club_id, 30.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            } else {
                SwingAnalyzer.setTlvStart(club_id, 0.5f, 10.0f);
                SwingAnalyzer.setTlvLimit(club_id, 20.0f);
                SwingAnalyzer.setAddressAngle("OTHER", 70, 15);
            }
        }
    }

    /**
     * Ends the play and sends the cancel reply to the app, then reports result code 6 to the
     * analyzer.
     */
    private void send2app_CANCEL() {

        try {
            if (MessageHandler.isInSwing) {
                MessageHandler.isInSwing = false;
            }

            stopPlay();

            String message = "<REPLY_SHOT_CANCEL>|</REPLY_SHOT_CANCEL>";
            SendMsgToApp(message);
            SwingAnalyzer.replyResult(6);

        } catch (Exception e) {
            Log.e(TAG, "Failed send2app_CANCEL(...)");
        }
    }

    /**
     * The success reply is sent before the result data is read. A short result array therefore
     * only stops the log and broadcast, not the reply.
     */
    private void send2app_IMPACT() {

        try {
            if (!MessageHandler.isInSwing) {
                MessageHandler.isInSwing = true;
            }
            stopPlay();

            String message = "<REPLY_SHOT>|0|</REPLY_SHOT>";
            SendMsgToApp(message);
            SwingAnalyzer.replyResult(4);

            float[] motiondata = SwingAnalyzer.getShotResultData();
            String strDebug = "1 ----------------------------------------------------------------\r\n";
            // Head speed is linear plus angular speed, so 30.0 and 5.5 log as 35.50.
            strDebug += ", Shot result -> Head speed (m/s)             = " + String.format("%3.2f", (motiondata[0] + motiondata[1])) + "\r\n";
            strDebug += ", Shot result -> Face angle (degree)          = " + String.format("%3.2f", motiondata[2]) + "\r\n";
            strDebug += ", Shot result -> Attack angle (degree)        = " + String.format("%3.2f", motiondata[3]) + "\r\n";
            strDebug += ", Shot result -> Swing path (degree)          = " + String.format("%3.2f", motiondata[4]) + "\r\n";
            strDebug += ", Shot result -> Swing tempo (ratio)          = " + String.format("%3.2f", motiondata[5]) + "\r\n";
            strDebug += ", Shot result -> Swing back top (degree)      = " + String.format("%3.2f", motiondata[6]) + "\r\n";
            strDebug += ", Shot result -> Back swing time (second)     = " + String.format("%3.2f", motiondata[7]) + "\r\n";
            strDebug += ", Shot result -> Down swing time (second)     = " + String.format("%3.2f", motiondata[8]) + "\r\n";
            strDebug += ", Shot result -> Hand (1 = RIGHT, 2 = LEFT)   = " + String.format("%3.2f", motiondata[9]) + "\r\n";


            Log.i(TAG, strDebug);

            // testActivityProxy is only a gate; the broadcast goes through mUnityContext.
            // swing_seq only counts shots that were broadcast.
            if(testActivityProxy!=null) {

                swing_seq++;

                Intent intentSendReport = new Intent("com.lanvazo.TESTAPP_____SHOT_REPORT");
                intentSendReport.putExtra("swing_seq", swing_seq);
                intentSendReport.putExtra("clubId", club_id);

                float[] motionspeed = SwingAnalyzer.getShotSpeedData();
                intentSendReport.putExtra("linearSpeed", motiondata[0]);
                intentSendReport.putExtra("angularSpeed", motiondata[1]);
                intentSendReport.putExtra("faceAngle", motiondata[2]);
                intentSendReport.putExtra("attackAngle", motiondata[3]);
                intentSendReport.putExtra("swingPath", motiondata[4]);
                intentSendReport.putExtra("swingTempo", motiondata[5]);
                intentSendReport.putExtra("speedMagn_", motionspeed[0]);
                intentSendReport.putExtra("speedStep_", motionspeed[1]);
                intentSendReport.putExtra("speedAvg__", motionspeed[2]);

                //getBallResultData(...) = { Ball_Speed, Spin_Back, Spin_Side, Launch_Angle_Vertical, Launch_Angle_Horizontal }
                float[] ballResultData = SwingAnalyzer.getBallResultData();
                intentSendReport.putExtra("ballSpeed", ballResultData[0]);
                intentSendReport.putExtra("backSpin", ballResultData[1]);
                intentSendReport.putExtra("sideSpin", ballResultData[2]);
                intentSendReport.putExtra("verLaunch", ballResultData[3]);
                intentSendReport.putExtra("horLaunch", ballResultData[4]);

                int[] keyPositions = SwingAnalyzer.getKeyPositions();
                intentSendReport.putExtra("indexSetup", keyPositions[0]);
                intentSendReport.putExtra("indexBack", keyPositions[1]);
                intentSendReport.putExtra("indexImpact", keyPositions[2]);
                intentSendReport.putExtra("indexFinish", keyPositions[3]);
                intentSendReport.putExtra("swingResult", 10);


                mUnityContext.sendBroadcast(intentSendReport);
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed send2app_IMPACT(...)");
        }
    }

    /**
     * Angles are truncated toward zero by the cast, so 45.9 becomes 45 and -12.7 becomes -12.
     * Values outside the short range wrap: 40000.0 becomes -25536.
     */
    private static void send2app_ORIENTATION(float[] info) {

        try {

            short inserted_angle = (short) info[0];
            short shaft_angle = (short) info[1];
            short shaft_lean_angle = (short) info[2];

            String message = "<REPLY_ORIENTATION>|" + inserted_angle + "|" + shaft_angle + "|" + shaft_lean_angle + "|</REPLY_ORIENTATION>";
            SendMsgToApp(message);

            if(testActivityProxy!=null) {
                Intent intentSendReport = new Intent("com.lanvazo.TESTAPP_____ORIENTATION");
                intentSendReport.putExtra("inserted_angle", (int) inserted_angle);
                intentSendReport.putExtra("shaft_angle", (int) shaft_angle);
                intentSendReport.putExtra("shaft_lean_angle", (int) shaft_lean_angle);

                mUnityContext.sendBroadcast(intentSendReport);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed send2app_ORIENTATION(...)");
        }
    }

    /**
     * Sends nothing to the app. Without a test proxy, this method has no effect.
     */
    private static void send2app_MAGNITUDE(float[] info) {

        try {

            short magnX = (short) info[0];
            short magnY = (short) info[1];
            short magnZ = (short) info[2];

            if(testActivityProxy!=null) {
                Intent intentSendReport = new Intent("com.lanvazo.TESTAPP__GYRO_MAGN_AXIS");
                intentSendReport.putExtra("gyro_magnX", (int) magnX);
                intentSendReport.putExtra("gyro_magnY", (int) magnY);
                intentSendReport.putExtra("gyro_magnZ", (int) magnZ);

                mUnityContext.sendBroadcast(intentSendReport);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed send2app_MAGNITUDE(...)");
        }
    }

}
