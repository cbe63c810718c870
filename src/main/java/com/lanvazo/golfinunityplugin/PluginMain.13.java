package com.lanvazo.golfinunityplugin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.util.Log;
import androidx.annotation.RequiresApi;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.unity3d.player.UnityPlayer;
import java.util.ArrayList;
import java.util.List;

public class PluginMain extends Fragment {
    public static final String TAG = Constants.APP_TYPE + "_Plugin";
    public static PluginMain Instance = null;
    public static int startFwUpdate = 0;

    @RequiresApi(api = 26)
    public void connectWatch(){}

    private void bleDataWrite(){
    }
    public enum DEV_MODE {
        /**
         * Each *_CHECK code is one above its matching update code, for example 22 and 23.
         */
        FW_UPDATE_DEFAULT(20),
        FW_UPDATE_DEFAULT_CHECK(21),
        FW_UPDATE_BETA(22),
        FW_UPDATE_BETA_CHECK(23),
        FW_UPDATE_CUSTOM(24),
        FW_UPDATE_CUSTOM_CHECK(25),
        LOG_SA_LIB(90),
        ;

        private final int value;

        DEV_MODE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }


    public static FirmwareUpdater mFirmwareUpdater = null;
    public static Activity mActivity = null;

    /** Stops play, clears pending input and raw data, then starts the firmware update. */
    public void startFwUpdate() {
        if (mFirmwareUpdater != null) {
            try {
                // Each step waits 100 ms first. If a sleep is interrupted, only that step's body
                // is skipped and the later steps still run.
                Thread.sleep(100);
                Instance.stopPlay();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(100);
                reset_inputBuffer();
                // Ready and shot state are released, and buffered raw data dropped, only when a
                // ready or play session is active. Otherwise the raw lists are kept as they are.
                if (MessageHandler.isReady || MessageHandler.isPlay) {
                    MessageHandler.isReady = false;
                    MessageHandler.isPlay = false;
                    MessageHandler.processReadyRelease();
                    MessageHandler.processShotCancel();

                    listByteRawAll.clear();
                    listByteRaw.clear();
                    listPcktRaw.clear();

                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(100);
                // The flag is set before the updater starts, so any code that reads it during the
                // update already sees it as true.
                MessageHandler.isFwUpdating = true;
                mFirmwareUpdater.processUpdateFirmware();

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    String app_Production_AngryBirdie = "com.AlraLio.com.AngryBirdie";
    String app_Dev = "com.tellevo.android.golf.dev";
    String app_Qa = "com.tellevo.android.golf.qa";
    String app_Production = "com.tellevo.android.golf";
    String app_Lanvazo_Dev = "com.tellevo.android.golf.devphigolf";
    String app_Lanvazo_QA = "com.tellevo.android.golf.qaphigolf";
    ArrayList<String> wgtIDs = new ArrayList<String>();
    ArrayList<String> angryBirdieIDs = new ArrayList<String>();

    public int isWGTinstalled() {
        // Matches are appended without checking for duplicates or clearing the list first. Calling
        // this twice before sendUserData lists each installed package twice.
        if (checkWGTPackage(app_Lanvazo_Dev) == 1) wgtIDs.add(app_Lanvazo_Dev);
        if (checkWGTPackage(app_Lanvazo_QA) == 1) wgtIDs.add(app_Lanvazo_QA);
        if (checkWGTPackage(app_Dev) == 1) wgtIDs.add(app_Dev);
        if (checkWGTPackage(app_Qa) == 1) wgtIDs.add(app_Qa);
        if (checkWGTPackage(app_Production) == 1) wgtIDs.add(app_Production);

        if (wgtIDs.size() > 0) {
            Log.d(TAG, "@>> OKAY. WGT app found");
            return (1);
        } else {
            Log.d(TAG, "@>> ERROR! WGT app not found");
            return (0);
        }
    }

    /**
     * angryBirdieIDs keeps growing the same way until sendUserData_AngryBirdie empties it.
     */
    public int isAngryBirdieInstalled() {
        if (checkAngryBirdiePackage(app_Production_AngryBirdie) == 1) angryBirdieIDs.add(app_Production_AngryBirdie);


        if (angryBirdieIDs.size() > 0) {
            Log.d(TAG, "@>> OKAY. AngryBirdie app found");
            return (1);
        } else {
            Log.d(TAG, "@>> ERROR! AngryBirdie app not found");
            return (0);
        }
    }

    public int checkPermissions(){
        return(0);
    }

    /** Returns 1 if the given package is installed, otherwise 0. */
    public int checkWGTPackage(String packageId) {
        PackageInfo info = null;
        try {
            Log.d(TAG, "@>> checkWGTPackage Step_01");
            // These null checks only log, and execution carries on. mActivity must be set before
            // this is called, because only NameNotFoundException is caught and turned into 0.
            if (UnityPlayer.currentActivity == null)
                Log.e(TAG, "@>> ERROR! UnityPlayer.currentActivity is NULL");
            if (mActivity == null) Log.e(TAG, "@>> ERROR! mActivity is NULL");
            Log.d(TAG, "@>> checkWGTPackage Step_02");
            Context context = mActivity.getApplicationContext();
            if (context == null) Log.d(TAG, "@>> ERROR! context is NULL");

            Log.d(TAG, "@>> checkWGTPackage Step_03");
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) Log.d(TAG, "@>> ERROR! packageManager is NULL");

            Log.d(TAG, "@>> checkWGTPackage Step_04");
            info = packageManager.getPackageInfo(packageId, 0);

            Log.d(TAG, "@>> WGT app found: " + packageId);
            Log.d(TAG, "@>> checkWGTPackage Step_05");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "@>> isWGTinstalled Exception error id: " + packageId);
            return (0);
        }
        if (info != null) {
            return (1);
        }
        return (0);
    }

    /** Returns 1 if the given package is installed, otherwise 0. */
    public int checkAngryBirdiePackage(String packageId) {
        PackageInfo info = null;
        try {
            Log.d(TAG, "@>> checkAngryBirdiePackage Step_01");
            if (UnityPlayer.currentActivity == null)
                Log.e(TAG, "@>> ERROR! UnityPlayer.currentActivity is NULL");
            if (mActivity == null) Log.e(TAG, "@>> ERROR! mActivity is NULL");
            Log.d(TAG, "@>> checkAngryBirdiePackage Step_02");
            Context context = mActivity.getApplicationContext();
            if (context == null) Log.d(TAG, "@>> ERROR! context is NULL");

            Log.d(TAG, "@>> checkAngryBirdiePackage Step_03");
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) Log.d(TAG, "@>> ERROR! packageManager is NULL");

            Log.d(TAG, "@>> checkAngryBirdiePackage Step_04");
            info = packageManager.getPackageInfo(packageId, 0);

            Log.d(TAG, "@>> AngryBirdie app found: " + packageId);
            Log.d(TAG, "@>> checkAngryBirdiePackage Step_05");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "@>> isAngryBirdieinstalled Exception error id: " + packageId);
            return (0);
        }
        if (info != null) {
            return (1);
        }
        return (0);
    }

    public void sendUserData(String _uid) {
        try {
            // Every package collected by isWGTinstalled is launched, with the uid as the
            // "Lanvazo_UID" string extra. A null uid is sent as the text "null".
            for (String packageId : wgtIDs) {
                Log.d(TAG, "WGT app found, package id:" + packageId);
                Context context = mActivity.getApplicationContext();
                Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(packageId);
                mIntent.putExtra("Lanvazo_UID", "" + _uid);
                Log.d(TAG, "@>> UserManager >> started WGT app uid=" + _uid);
                context.startActivity(mIntent);
            }
            // This point is reached only if every launch succeeds. Any exception, such as a
            // package with no launch intent, leaves the list in place, so the next call launches
            // all of them again.
            wgtIDs.clear();
        } catch (Exception e) {
            Log.e(TAG, "@>> sendUserData Exception error");
        }
    }

    public void sendUserData_AngryBirdie(String id) {
        try {
            for (String packageId : angryBirdieIDs) {
                Log.d(TAG, "AngryBirdie app found, package id:" + packageId);
                Context context = mActivity.getApplicationContext();
                Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(packageId);
                mIntent.putExtra("Lanvazo_UID", "" + id);
                Log.d(TAG, "@>> UserManager >> started angryBirdieID app uid=" + id);
                context.startActivity(mIntent);
            }
            // This is emptied only when every launch succeeds, as in sendUserData.
            angryBirdieIDs.clear();
        } catch (Exception e) {
            Log.e(TAG, "@>> sendUserData Exception error");
        }
    }

    public static int prevCollectedRawData = 0;
    public static int currCollectedRawData = 0;
    public static boolean isEnabledRawDataTimer = false;

    static List<byte[]> listByteRawAll;
    static List<Byte> listByteRaw;
    static List<PcktRawData> listPcktRaw;

    public static CountDownTimer rawDataWaitTimer = null;

    public void rawDataCheckTimer() {
        // Both counters restart at zero for each new wait period.
        prevCollectedRawData = 0;
        currCollectedRawData = 0;
        currCollectedRawData = 0;
        PluginMain.isEnabledRawDataTimer = true;
        // rawDataWaitTimer must already be created. Cancelling before starting restarts the
        // countdown from its full length instead of continuing the current one.
        PluginMain.rawDataWaitTimer.cancel();
        PluginMain.rawDataWaitTimer.start();

    }

    /**
     * Blocks the calling thread for delay milliseconds. An interrupt ends the wait early.
     */
    public void appDelay(int delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void actionWatchAppRunning(){
    }

    public static boolean isWatchMode = false;
    public static int watchGameMode = 0;

    public void setWatchMode(boolean isTrue) {
        try {
            PluginMain.isWatchMode = isTrue;
            if (isWatchMode) Log.d(TAG, "Watch Mode: ACTIVE");
            else Log.d(TAG, "Watch Mode: DISABLED");

        } catch (Exception e) {
            Log.e(TAG, "Failed setWatchMode(...): " + e);
        }
    }

    public void setGameMode(int mode) {
        try {
            // Any value is stored as given. Values other than 1 and 2 are only logged as OFF.
            PluginMain.watchGameMode = mode;
            if (watchGameMode == 1) Log.d(TAG, "Game Mode: ON");
            else if (watchGameMode == 2) Log.d(TAG, "Game Mode: OREINT");
            else if (watchGameMode == 0) Log.d(TAG, "Game Mode: OFF");
            else Log.d(TAG, "Game Mode: OFF");


        } catch (Exception e) {
            Log.e(TAG, "Failed setWatchMode(...): " + e);
        }
    }

}
