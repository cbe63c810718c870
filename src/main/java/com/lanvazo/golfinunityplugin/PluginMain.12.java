package com.lanvazo.golfinunityplugin;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;

/**
 * Fragment that the game calls for sensor and swing data. State lives in static fields, so every
 * instance shares it. The shot getters turn the float arrays from SwingAnalyzer into double
 * arrays, and on an exception they return null instead of throwing.
 */
public class PluginMain extends Fragment
{
    public static final String TAG = Constants.APP_TYPE + "_Plugin";
    public static PluginMain  Instance      = null;
    public static Context     mUnityContext = null;
    public static Context     testActivityProxy = null;

    public static GolfinAgent           mGolfinAgent = null;
    public static M2MeSensorAgent       mM2MeSensorAgent = null;

    /**
     * The numbers are what is compared against devMode. The default devMode of 0 matches none of
     * them.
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
        private DEV_MODE(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    static String msgStrt;
    static String msgFnsh;
    static String apiLog;

    public static String DEVICE_MODE  = "Undefined";
    public static boolean isConnected_3Layer  = false;
    public static boolean isCheckingDeviceState = false;
    public static String messageDeviceState = "";

    public static String club_id;
    public static String hand_id;
    public static String club_type;
    public static int swing_seq = 0;

    public static int devMode = 0;

    public static boolean isTutorMode = false;

    @Nullable
    public double[] getBallResultData() {
        // Every shot getter clears this flag first, so any read leaves MessageHandler.isPlay false
        // whether or not the read succeeds.
        if(MessageHandler.isPlay) {
            MessageHandler.isPlay = false;
        }
        try {
            Log.i(TAG, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            String info;

            // Pads the API name to 32 characters so these log lines line up.
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getBallResultData") + msgFnsh);
            float[] result = SwingAnalyzer.getBallResultData();
            // Widening float to double is exact but keeps float error. For example, 0.1f becomes
            // 0.10000000149011612, not 0.1.
            double tmp[] = new double[result.length];
            for (int i = 0; i < result.length; ++i) {
                tmp[i] = result[i];
            }

            info = "\r\n, Ball result -> Hand                         = " + String.format("%s",  hand_id) + "\r\n";
            info += ", Ball result -> Club Type                    = " + String.format("%s",  club_type) + "\r\n";
            info += ", Ball result -> Club                         = " + String.format("%s",  club_id) + "\r\n";
            // Reads indexes 0 to 4. A result shorter than five values throws here, and the catch
            // below makes the method return null.
            info += ", Ball result -> Ball speed (mph)             = " + String.format("%3.2f", tmp[0]) + "\r\n";
            info += ", Ball Result -> Ball back spin (rpm)         = " + String.format("%3.2f", tmp[1]) + "\r\n";
            info += ", Ball Result -> Ball side spin (rpm)         = " + String.format("%3.2f", tmp[2]) + "\r\n";
            info += ", Ball Result -> Ball vertical launch angle   = " + String.format("%3.2f", tmp[3]) + "\r\n";
            info += ", Ball Result -> Ball horizontal launch angle = " + String.format("%3.2f", tmp[4]) + "\r\n";

            Log.i(TAG, info);
            Log.i(TAG, "@>> getBallResultData() Done!");

            return tmp;

        } catch (Exception e) {
            Log.i(TAG, "@>> Exception on getBallResultData() : " + e.getMessage());
        }

        return null;
    }

    @Nullable
    public int[] getKeyPositions() {
        if(MessageHandler.isPlay) {
            MessageHandler.isPlay = false;
        }
        String info = "\r\n@>> ShotKeyPositions :\t" + DateFormat.format("MM-dd hh:mm:ss", System.currentTimeMillis()).toString() + "\t LANVAZO SWING_SEQ [" + swing_seq + "]";
        // Starts as five zeros, so a native call that throws still returns an array.
        int[] tmp = {0, 0, 0, 0, 0};
        try {
            Log.i(TAG, "@>> getKeyPositions() Done!");
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getKeyPositions") + msgFnsh);
            tmp = SwingAnalyzer.getKeyPositions();
            info +=  "@>> ShotResult.setup : Top : Impact : End Points = \t " + tmp[0] + " :\t " + tmp[1] + " :\t " + tmp[2] + " :\t " + tmp[3]  + "\r\n";
            Log.i(TAG, info + "@>> getKeyPositions() done!\r\n");
        } catch (Exception e) {
            Log.i(TAG, "@>> Exception on getKeyPositions() : " + e.getMessage());
        }

        return tmp;
    }

    @Nullable
    public double[] getShotQuaternionPositions() {
        if(MessageHandler.isPlay) {
            MessageHandler.isPlay = false;
        }
        Log.i(TAG, "@>> getShotQuaternionPositions()...");
        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotQuaternionPositions") + msgFnsh);
            float[] temp = SwingAnalyzer.getShotQuaternionPositions();
            double dTmps[] = new double[temp.length];
            for (int i = 0; i < temp.length; ++i) {
                dTmps[i] = temp[i];
            }
            return dTmps;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Nullable
    public double[] getShotBothPositions() {
        if(MessageHandler.isPlay) {
            MessageHandler.isPlay = false;
        }
        Log.i(TAG, "getShotBothPositions()...");
        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotBothPositions") + msgFnsh);
            float[] temp = SwingAnalyzer.getShotBothPositions();
            double[] dTmps = new double[temp.length];
            for (int i = 0; i < temp.length; ++i) {
                dTmps[i] = temp[i];
            }
            return dTmps;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @NonNull
    public String getAPILog() {
        String apiLogNative = SwingAnalyzer.getAPILogNative();
        if(apiLogNative.length() > 0) {
            // Native log text is appended only when there is some. An empty native log leaves
            // apiLog as it was.
            appendAPILog(apiLogNative, true);
        }
        Log.i(TAG, apiLog);
        return apiLog;
    }

    @Nullable
    public double[] getRawData() {
        if(MessageHandler.isPlay) {
            MessageHandler.isPlay = false;
        }
        Log.i(TAG, "getRawData()...");
        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getRawData") + msgFnsh);

            float[] tmp = SwingAnalyzer.getRawData();

            double[] tmp_d = new double[tmp.length];
            // ii is the column within a 7-value row: index, then three accel and three gyro
            // values. The first column is logged as an integer. A length that is not a multiple of
            // 7 leaves its last partial row unlogged, but the returned array still holds every
            // value.
            int ii = 0;
            String str = "";
            for(int i=0; i< tmp.length; i++ ) {
                tmp_d[i] = tmp[i];

                // Logging happens only when testActivityProxy is set. The conversion to double
                // always runs.
                if(i == 0 && testActivityProxy != null)
                    Log.i(TAG, String.format(", %8s, %8s, %8s, %8s, %8s, %8s, %8s, ", "Index", "AcclX", "AcclY", "AcclZ", "GyroX", "GyroY", "GyroZ"));

                if(ii == 0) {
                    if(testActivityProxy != null)
                        str += String.format(", %8d", (int) tmp_d[i]);
                } else {
                    if(testActivityProxy != null)
                        str += String.format(", %8.4f", tmp_d[i]);
                }

                ii++;

                if(ii >= 7) {
                    ii = 0;
                    if(testActivityProxy != null)
                        Log.i(TAG, str);
                    str = "";
                }
            }

            return tmp_d;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public float[][] logDataDevMode() {
        try {
            // Only dev mode LOG_SA_LIB (90) reads native data. Any other devMode returns null
            // without calling SwingAnalyzer.
            if(devMode !=  DEV_MODE.LOG_SA_LIB.getValue())
                return null;

            float[][] tmp = SwingAnalyzer.getDataDevMode();
            Log.i(TAG, String.format("DevMode, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, "
                    , "SENSOR", "ID_LOG", "ID_SWING", "STATE", "ACCEL_XH", "ACCEL_XL", "ACCEL_YH", "ACCEL_YL", "ACCEL_ZH", "ACCEL_ZL", "GYRO_XH", "GYRO_XL", "GYRO_YH", "GYRO_YL", "GYRO_ZH", "GYRO_ZL"
                    , "rawAX", "rawAY", "rawAZ", "fltAX", "fltAY", "fltAZ",  "rawGX", "rawGY", "rawGZ", "fltGX", "fltGY", "fltGZ",  "shaftX", "shaftY", "shaftZ"
            ));
            for (int i = 0; i < tmp.length; i++) {
                String str = "DevMode, ";
                // Every row is read with the width of row 0. A shorter row throws, and the method
                // then returns null. An empty result logs only the header and returns the empty
                // array.
                for (int j = 0; j < tmp[0].length; j++) {
                    str += String.format("%8.3f, ", tmp[i][j]);
                }
                Log.i(TAG, str);
            }
            return tmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public float[] logPcktDevMode() {
        try {
            if(devMode !=  DEV_MODE.LOG_SA_LIB.getValue())
                return null;

            float[] tmp = SwingAnalyzer.getPcktDevMode();
            String str = "DevLog, ";
            for(int i = 0; i < tmp.length; i++) {
                str += String.format("%8.3f, ", tmp[i]);
                // Rows are 31 values wide, matching the 31 header columns in logDataDevMode. For
                // example, i = 30 closes the first row.
                if((i + 1) % 31 == 0 && i > 0) {
                    str = "DevLog, ";
                }
            }

            return tmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public double[] getShotFrameLog() {
        if(MessageHandler.isPlay) {
            MessageHandler.isPlay = false;
        }
        Log.i(TAG, "@>> getShotFrameLog()...");
        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getFrameData") + msgFnsh);

            float[] tmp = SwingAnalyzer.getShotFrameLog();
            double[] tmp_d = new double[tmp.length];
            int ii = 0;
            String str = "";
            for(int i=0; i< tmp.length; i++ ) {
                tmp_d[i] = tmp[i];

                if(i == 0 && testActivityProxy != null)
                    Log.i(TAG, String.format(", %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, %8s, "
                            , "Index"
                            , "F_rAcclX", "F_rAcclY", "F_rAcclZ"
                            , "F_fAcclX", "F_fAcclY", "F_fAcclZ"
                            , "F_rGyroX", "F_rGyroY", "F_rGyroZ"
                            , "F_fGyroX", "F_fGyroY", "F_fGyroZ"
                    ));

                // Rows here are 32 values wide and the index column is the row number. For
                // example, i = 64 starts row 2, since 64 / 32 = 2.
                if(ii == 0 && testActivityProxy != null)
                    str += String.format(", %8d", (int) i/32);

                if(testActivityProxy != null)
                    str += String.format(", %8.4f", tmp_d[i]);
                ii++;

                if(ii >= 32) {
                    ii = 0;
                    if(testActivityProxy != null)
                        Log.i(TAG, str);
                    str = "";
                }
            }

            return tmp_d;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @NonNull
    public void disconnectDevice_new() {
        PluginMain.reset_connection_new();
    }

    @NonNull
    public String turnoffDevice() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        Log.i(TAG, msgStrt + String.format("%-32s", "API: turnoffDevice") + msgFnsh);
        // The agent is told to exit before the connection is reset. The connected flag is cleared
        // even when there is no agent.
        if(mGolfinAgent != null)
            mGolfinAgent.exitApp();
        PluginMain.reset_connection();
        isConnected_3Layer = false;
        // The state broadcast goes out only when the test activity proxy is set. It is sent
        // through mUnityContext.
        if(testActivityProxy != null) {
            Intent intent = new Intent("com.lanvazo.TESTAPP____STATE_REPORT");
            intent.putExtra("str_status", "DEVICE DISCONNECTED");
            mUnityContext.sendBroadcast(intent);
        }
        Log.i(TAG, "Game request [Power off] connected device...");
        return "@>> turnoffDevice command is sent.";
    }

    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public String blinkDeviceLed() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        startPlay("D1", "N", "T");
        // Set after startPlay and before setSensorSwing, so the flag is already true when the
        // swing setup runs.
        MessageHandler.isBlinkLED = true;
        PluginMain.setSensorSwing();
        return "@>> blinkDeviceLed command is sent.";
    }

    @NonNull
    public String wakeupDevice() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        Log.i(TAG, msgStrt + String.format("%-32s", "API: wakeupDevice") + msgFnsh);
        if(mGolfinAgent != null)
            mGolfinAgent.wakeupSensor();
        Log.i(TAG, "Game request [Wake up sensor] from sleep ...");
        return "@>> wakeupDevice command is sent.";
    }

    @NonNull
    public String getBatteryLevel() {
        Log.i(TAG, msgStrt + String.format("%-32s", "API: getBatteryLevel") + msgFnsh);
        if(mGolfinAgent != null)
            mGolfinAgent.getBattery();
        Log.i(TAG, "Game request [Battery level] in percentage ...");
        return "@>> getBatteryLevel command is sent.";
    }

    @NonNull
    public String getGyro() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        Log.i(TAG, msgStrt + String.format("%-32s", "API: getGyro") + msgFnsh);
        if(mGolfinAgent != null)
            mGolfinAgent.getGyro();
        Log.i(TAG, "Game request [Battery level] in percentage ...");
        return "@>> getGyro command is sent.";
    }

    @NonNull
    public String stopOrientation() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        // The mode changes even when no agent is present to receive stopApp.
        DEVICE_MODE = "MOTION_MODE";

        Log.i(TAG, msgStrt + String.format("%-32s", "API: stopOrientation") + msgFnsh);

        if(mGolfinAgent != null)
            mGolfinAgent.stopApp();

        return "@>> stopOrientation command is sent.";
    }

    @Nullable
    public double[] getShotMotionMagnitude() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        Log.i(TAG, "getShotMotionMagnitude()...");
        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotMotionMagnitude") + msgFnsh);
            float[] temp = SwingAnalyzer.getShotMotionMagnitude();
            double tmp[] = new double[temp.length];
            for(int i = 0; i < temp.length; ++ i)
                tmp[i] = temp[i];
            return tmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public double[] getShotArcAngle() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        Log.i(TAG, "getShotArcAngle()...");
        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotArcAngle") + msgFnsh);
            float[] temp = SwingAnalyzer.getShotArcAngle();
            double tmp[] = new double[temp.length];
            for(int i = 0; i < temp.length; ++ i)
                tmp[i] = temp[i];
            return tmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public double[] getShotRotation() {
        if(MessageHandler.isPlay) { MessageHandler.isPlay = false; }
        Log.i(TAG, "getShotRotation()...");
        try {
            Log.i(TAG, msgStrt + String.format("%-32s", "API: getShotRotation") + msgFnsh);
            float[] temp = SwingAnalyzer.getShotRotation();
            double tmp[] = new double[temp.length];
            for(int i = 0; i < temp.length; ++ i)
                tmp[i] = temp[i];
            return tmp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @NonNull
    public void setPracticeMode(boolean isTutor) {
        // Both agent commands are sent before the mode flag changes. isTutorMode is updated even
        // without an agent.
        if(mGolfinAgent != null)
            mGolfinAgent.snsrSensorIdle();
        if(mGolfinAgent != null)
            mGolfinAgent.stopApp();

        isTutorMode = isTutor;
    }

    @NonNull
    public String getMacAddress() {
        // Requires BluetoothLeService.instance to be set. Otherwise this throws
        // NullPointerException.
        return BluetoothLeService.instance.getDeviceAddress();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void connectDeviceExtreme() { Instance.connectDeviceEx(); }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void disconnectDeviceExtreme() { Instance.disconnectDeviceEx(); }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startExtreme() { mM2MeSensorAgent.start(); }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void stopExtreme() { mM2MeSensorAgent.stop(); }

    public void deviceCheckTimer() {
        // The 3000 ms window with 500 ms ticks only delays the verdict, since onTick does nothing.
        // A battery reply wins over a charging reply. An empty message means disconnected. Any
        // other non-empty text sends no state at all. The message is cleared afterwards so the
        // next check starts empty.
        new CountDownTimer(3000L, 500L) {
            public void onTick(long millisUntilFinished) { }
            public void onFinish() {
                isCheckingDeviceState = false;
                if(messageDeviceState.contains("<REPLY_BATTERY>")) {
                    PluginMain.SendMsgToApp("<REPLY_STATE>|STATE_CONNECTED|</REPLY_STATE>");
                } else if(messageDeviceState.contains("<REPLY_CHARGING>")) {
                    PluginMain.SendMsgToApp("<REPLY_STATE>|STATE_CHARGING|</REPLY_STATE>");
                } else if(messageDeviceState.equals("")) {
                    PluginMain.SendMsgToApp("<REPLY_STATE>|STATE_DISCONNECTED|</REPLY_STATE>");
                }
                messageDeviceState = "";
            }
        }.start();
    }

    public void deviceConnectingTimer() {
        // Same verdict rules as deviceCheckTimer. The checking flag is cleared before the state is
        // sent, and the message after.
        new CountDownTimer(3000L, 500L) {
            public void onTick(long millisUntilFinished) { }
            public void onFinish() {
                isCheckingDeviceState = false;
                if(messageDeviceState.contains("<REPLY_BATTERY>")) {
                    PluginMain.SendMsgToApp("<REPLY_STATE>|STATE_CONNECTED|</REPLY_STATE>");
                } else if(messageDeviceState.contains("<REPLY_CHARGING>")) {
                    PluginMain.SendMsgToApp("<REPLY_STATE>|STATE_CHARGING|</REPLY_STATE>");
                } else if(messageDeviceState.equals("")) {
                    PluginMain.SendMsgToApp("<REPLY_STATE>|STATE_DISCONNECTED|</REPLY_STATE>");
                }
                messageDeviceState = "";
            }
        }.start();
    }
}
