package com.lanvazo.golfinunityplugin;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Ball;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_Tuner_Club;
import com.unity3d.player.UnityPlayer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PluginMain extends Fragment {

    public static final String TAG = Constants.APP_TYPE + "_Plugin";
    /**
     * Defaults only. initateInstance overwrites these three names.
     */
    public static String BLE__DEVICE = "LANVAZO"; //for Lanvazo
    public static String AUTH_DEVICE = "Lanvazo";
    public static String INTER_LIB__ = ""; //for Lanvazo

    public static Context mUnityContext;
    public static Constants.StateSensor stateSensor = Constants.StateSensor.SNSR_IDLE;
    public static PluginMain Instance = null;
    public static MessageParser messageParser = null;
    public static MessageHandler messageHandler = null;
    public static GolfinAgent mGolfinAgent = null;
    public static M2MeSensorAgent mM2MeSensorAgent = null;
    public static SwingAnalyzer swingAnalyzerObj = null;
    public static Activity mActivity = null;
    public static PHI_Tuner_Club mPHI_Tuner_Club = null;
    public static PHI_Tuner_Ball mPHI_Tuner_Ball = null;
    public static boolean is_running_on_unity = true;
    public static boolean debug_mode = false;
    public static String DEVICE_MODE = "Undefined";
    public static int msg_type = -1;
    public static boolean isCheckingDeviceState = false;
    public static String messageDeviceState = "";

    private static byte[] stream_data_buf;
    private static byte[] transaction_buf;
    public static int stream_buf_cntr;
    public static int buf_read_lenght;
    public static int frame_seq;

    /**
     * Permissions checked on TV devices running below API 31.
     */
    private static final String[] REQUIRED_PERMISSION_LIST_3 = new String[] {
            "android.permission.INTERNET",
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
    };

    private List<String> missingPermissions = new ArrayList<>();
    private List<String> deniedPermissions = new ArrayList<>();

    /**
     * Returns true only when nothing was found missing or denied.
     */
    private boolean checkAppPermissions() {
        missingPermissions.clear();
        deniedPermissions.clear();

        try {
            //in case of android 12 / API 31 or higher
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                if ( ContextCompat.checkSelfPermission( mUnityContext, Manifest.permission.BLUETOOTH_SCAN ) != PackageManager.PERMISSION_GRANTED ) {
                    Log.e(TAG, "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ") " + "21" );
                    return false;
                }
                if ( ContextCompat.checkSelfPermission( mUnityContext, Manifest.permission.BLUETOOTH_CONNECT ) != PackageManager.PERMISSION_GRANTED ) {
                    Log.e(TAG, "Android SDK: " + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ") " + "22" );
                    return false;
                }
            } else {
                UiModeManager uiModeManager = (UiModeManager) mUnityContext.getSystemService(Context.UI_MODE_SERVICE);
                boolean isDeviceSmartTV = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
                // Below API 31, TV devices are checked against REQUIRED_PERMISSION_LIST_3, and
                // other devices against REQUIRED_PERMISSION_LIST_0.
                if (isDeviceSmartTV) {
                    final int STV_REQUIRED_PERMISSION_LIST_SIZE = REQUIRED_PERMISSION_LIST_3.length;
                    String[] REQUIRED_PERMISSION_LIST_STV = REQUIRED_PERMISSION_LIST_3;
                    int j;
                    for (j = 0; j < STV_REQUIRED_PERMISSION_LIST_SIZE; j++) {
                        if (ContextCompat.checkSelfPermission(mUnityContext, REQUIRED_PERMISSION_LIST_STV[j]) == PackageManager.PERMISSION_DENIED) {
                            missingPermissions.add(REQUIRED_PERMISSION_LIST_STV[j]);
                        }
                    }

                } else {
                    final int MOBILE_REQUIRED_PERMISSION_LIST_SIZE = REQUIRED_PERMISSION_LIST_0.length;
                    int j;
                    for (j = 0; j < MOBILE_REQUIRED_PERMISSION_LIST_SIZE; j++) {
                        if (ContextCompat.checkSelfPermission(mUnityContext, REQUIRED_PERMISSION_LIST_0[j]) == PackageManager.PERMISSION_DENIED) {
                            missingPermissions.add(REQUIRED_PERMISSION_LIST_0[j]);
                        }
                    }
                }
            }
        }
        catch ( Exception e ) {
        }

        if ( !missingPermissions.isEmpty() ) {
            for (String permission : missingPermissions) {
                Log.i(TAG, permission + " : PERMISSION DENIED 3");
            }
            Log.i(TAG+"_0", "WARNING!!! Please make sure that the required permission for application is enabled.");
        }
        if ( !deniedPermissions.isEmpty() ) {
            for (String permission : deniedPermissions) {
                Log.i(TAG, permission + " : PERMISSION DENIED & NEVER ASK AGAIN 4");
            }
            Log.i(TAG+"_0", "WARNING!!! Please make sure that the required permission for application is enabled in Android OS Settings.");
        }
        if ( missingPermissions.isEmpty() && deniedPermissions.isEmpty() ) {
            return true;
        }
        return false;
    }

    public static int startFwUpdate;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void getBluetoothAdapterAndLeScanner() {
        // Get BluetoothAdapter and BluetoothLeScanner.
        BluetoothManager bluetoothManager =
                (BluetoothManager) mUnityContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        Log.i(TAG, "@>> getBluetoothAdapterAndLeScanner(): OKAY");
    }


    public static boolean isBLeServiceBound = false;

    private static BluetoothLeService mBluetoothLeService = null;


    public static boolean mScanning = false;

    @RequiresApi(api = 21)
    private void scanLeDevice( final boolean enable ) {

        if ( enable ) {

            actionBLEDeviceScanning();

            // Any earlier binding is released before binding again. mScanning is set after the
            // unbind because commonUnbindService resets it to false.
            commonUnbindService();
            mScanning = true;
            commonBindService();
        }
        else {
            commonUnbindService();
        }
    }

    private void commonBindService() {
        Intent gattServiceIntent = new Intent(mUnityContext, BluetoothLeService.class);
        mUnityContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Marked bound as soon as the bind is requested, not when the service connects.
        isBLeServiceBound = true;
    }
    private void commonUnbindService() {
        try {
            // Does nothing until a service instance is held. Unbinding also clears the scan flag,
            // the battery command state and the firmware update flag.
            if ( mBluetoothLeService != null ) {

                Intent serviceIntent = new Intent(mUnityContext, BluetoothLeService.class);
                mUnityContext.stopService(serviceIntent);
                mUnityContext.unbindService(mServiceConnection);
                isBLeServiceBound = false;
                mScanning = false;
                stateBattCmdConn = 0;
                valueBattCmdConn = 0;
                startFwUpdate = 0;

            }
        } catch (IllegalArgumentException e) {
        }
    }

    public static String unityGameObject;
    public static String unityMessageObject;
    public static int stateBattCmdConn = 0;
    public static int valueBattCmdConn = 0;

    public static FirmwareUpdater mFirmwareUpdater = null;
    /**
     * Runs only when FirmwareUpdater.IS_INIT_FW is set. After init it asks for the next firmware
     * image block.
     */
    public void initializeFirmware() {
        if (FirmwareUpdater.IS_INIT_FW) {
            mFirmwareUpdater.initializeFirmware();
            mFirmwareUpdater.writeFirmwareImageNext(true);
        }
    }

    /**
     * Returns the value it was given.
     */
    public static boolean setDebugMode(boolean debugMode) {
        PluginMain.debug_mode = debugMode;
        return debugMode;
    }

    /**
     * Each call replaces the instance, parser and handler with new ones. Any content type other
     * than TruMini gets the Lanvazo device names.
     */
    public static void initateInstance() {

        if (Instance != null) { Instance = null; }
        if (messageParser != null) { messageParser = null; }
        if (messageHandler != null) { messageHandler = null; }

        System.gc();



        Instance = new PluginMain();
        messageParser = new MessageParser();
        messageHandler = new MessageHandler();

        if (Constants.CONTENT_TYPE.equals("Lanvazo")) {
            BLE__DEVICE = "LANVAZO"; //for Lanvazo
            AUTH_DEVICE = "LanvazoSensor";
            INTER_LIB__ = "";
        }
        else if (Constants.CONTENT_TYPE.equals("TruMini")) {
            BLE__DEVICE = "TRUMINI";
            AUTH_DEVICE = "TruMiniSensor";
            INTER_LIB__ = "TRUMINI";
        }
        else {
            BLE__DEVICE = "LANVAZO"; //for Lanvazo
            AUTH_DEVICE = "LanvazoSensor";
            INTER_LIB__ = "";
        }
    }

    /**
     * Null messages are dropped.
     */
    public static void SendMsgToApp( final String msg  ){
        if ( msg == null ) { return; }

        try {

            // Orientation and pre-address angle replies are not logged. All other outgoing
            // messages are logged with a millisecond timestamp.
            if ( !msg.contains("<REPLY_ORIENTATION>") && !msg.contains("<REPLY_PREADDRESS_ANGLE>") ) {
                Date m = Calendar.getInstance().getTime();
                Log.i(TAG, "API sent (" + m.getTime() + "): " + msg );
            }

            // While the device state is being checked, nothing reaches Unity. Only a battery or
            // charging reply is kept, and once a charging reply is held, later replies do not
            // replace it.
            if (isCheckingDeviceState) {
                if (msg.contains("<REPLY_BATTERY>") || msg.contains("<REPLY_CHARGING>")) {
                    if (!messageDeviceState.contains("<REPLY_CHARGING>")) { messageDeviceState = msg; }
                }
            }
            else {
                Thread.sleep(0);
                if ( is_running_on_unity ) {
                    UnityPlayer.UnitySendMessage(unityGameObject, unityMessageObject, msg);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


//===========================================================================================//
    public void startAgent(){

        this.mFirmwareUpdater = null;
        this.mFirmwareUpdater = new FirmwareUpdater(mUnityContext);
        this.mPHI_Tuner_Club = null;
        this.mPHI_Tuner_Ball = null;
        this.mPHI_Tuner_Club = new PHI_Tuner_Club(mUnityContext);
        this.mPHI_Tuner_Ball = new PHI_Tuner_Ball(mUnityContext);


        //init mGolfinAgent
        this.mGolfinAgent = null;
        this.mGolfinAgent = new GolfinAgent( mUnityContext );
        this.mM2MeSensorAgent = null;
        this.mM2MeSensorAgent = new M2MeSensorAgent();

        final Intent bleIntentObj = new Intent();
        bleIntentObj.setClass(mUnityContext, BluetoothLeService.class);
        // The BLE service is started off the calling thread. Bluetooth is checked 2 s later on
        // that same thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mUnityContext.startService(bleIntentObj);

                try {
                    Thread.sleep(2000);
                    isEnabled(mActivity);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();



        //check the OS version
        if ( Build.VERSION.SDK_INT >= 26 ) {
            createFoundBleReceivers();
        }
        else if ( Build.VERSION.SDK_INT <= 25 ) {
            createFoundBleReceiversLT();
        }


        //check Bluetooth LE feature
        //if BLE feature is not, then terminate
        if( !mUnityContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ) {
            return;
        }


        //create swing analyzer obj., null the other objects
        if ( swingAnalyzerObj != null ) {
            swingAnalyzerObj = null;
            System.gc();
        }

        // Entering play clears any leftover play flag before the new analyzer is made.
        stateSensor = Constants.StateSensor.SNSR_PLAY;
        if ( MessageHandler.isPlay ) { MessageHandler.isPlay = false; }

        DEVICE_MODE = "ORIENTATION_MODE";
        swingAnalyzerObj = new SwingAnalyzer();
    }


//===========================================================================================//
    @TargetApi(18)
    public boolean isEnabled(Activity activity){
        Log.i( TAG, "@>> Starting agent...3");
        BluetoothManager bluetoothManager = (BluetoothManager) mUnityContext.getSystemService(Context.BLUETOOTH_SERVICE);

        this.mBluetoothAdapter = bluetoothManager.getAdapter();
        // A missing adapter shows a toast and returns false.
        if (mBluetoothAdapter==null){
            Toast.makeText( mUnityContext, "this device do not support Bluetooth 4.0", Toast.LENGTH_SHORT )
                    .show();
            return  false;
        }

        Log.i( TAG, "@>> Starting agent...4");

        // Returns true only when the adapter is present and switched on.
        if (this.mBluetoothAdapter.isEnabled()) {
            Intent enableBTIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE);
            Log.i( TAG, "@>> Starting agent...5");
            return true;
        }
        Log.i( TAG, "@>> Starting agent...6");
        return false;

    }




//===========================================================================================//
    private static void parseReceivedData( byte[] incomingData, String dataFrom) {

        try {
            int offset = 0;

            while (offset < incomingData.length) {
                // Bytes are appended one at a time, so a frame can arrive split across calls or
                // several frames can share one call. The shared counters carry the partial frame
                // between calls.
                stream_data_buf[stream_buf_cntr++] = incomingData[offset++];

                // The first byte must be 0xF7. Otherwise the buffer is cleared and the counter
                // returns to 0, so the next byte is tested as a new start. This lets the stream
                // resync one byte at a time.
                if (stream_buf_cntr == 1) {
                    final byte first_id_c = (byte) 0xF7;                // first ID byte

                    if ( stream_data_buf[0] != first_id_c ) {
                        mGolfinAgent.stopApp();
                        reset_inputBuffer();
                        reset_stateIndice();
                    }
                }
                else if (stream_buf_cntr == 3) {
                    // The header is the first three bytes. Byte 2 is the body length, counted
                    // after the header.
                    int msg_type_seek = messageParser.parseMessageHeader(stream_data_buf);
                    msg_type = msg_type_seek;

                    if (msg_type_seek != -1) {
                        buf_read_lenght = (int) stream_data_buf[2];
                    }
                    else {
                        // An unknown header drops the whole frame after a 200 ms pause. Any
                        // pending ready or play state is then released, so the game gets a
                        // ready-release and a shot-cancel instead of waiting for a shot that will
                        // not come.
                        mGolfinAgent.stopApp();
                        try {
                            // wait before resetting the input buffer
                            Thread.sleep( 200L );
                            reset_inputBuffer();
                            reset_stateIndice();
                            if ( MessageHandler.isReady || MessageHandler.isPlay ) {
                                MessageHandler.isReady = false;
                                MessageHandler.isPlay = false;

                                MessageHandler.processReadyRelease();
                                MessageHandler.processShotCancel();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if ( buf_read_lenght == (stream_buf_cntr - 3)) {

                    System.arraycopy( stream_data_buf, 3, transaction_buf, 0, stream_buf_cntr - 3);

                    messageHandler.processMessageBody( msg_type, transaction_buf, stream_buf_cntr - 3 );
                }
            }

        } catch(ArrayIndexOutOfBoundsException aiob) {

            SendMsgToApp( "<END_RECEIVING_DATA>" + "|" + "</END_RECEIVING_DATA>" + dataFrom );
            SendMsgToApp( "<SWING_FAILED>" + "|" + "CAN NOT BE ANALYZED" + "|" + dataFrom );

            reset_inputBuffer();
            reset_stateIndice();

        } catch ( Exception e ) {
            SendMsgToApp( "<END_RECEIVING_DATA>" + "|" + "</END_RECEIVING_DATA>" + dataFrom );
            SendMsgToApp( "<SWING_FAILED>" + "|" + "CAN NOT BE ANALYZED" + "|" + dataFrom );

            reset_inputBuffer();
            reset_stateIndice();
        }

    }



//===========================================================================================//
    public static void reset_inputBuffer() {
        try {
            java.util.Arrays.fill(transaction_buf, (byte) 0x00);
            java.util.Arrays.fill(stream_data_buf, (byte) 0x00);
            frame_seq = 0;
            stream_buf_cntr = 0;
            buf_read_lenght = 0;
            msg_type = -1;
        } catch ( Exception e ) { e.printStackTrace(); }
    }
    /**
     * Clears only the frame sequence and leaves the buffered bytes and counters alone.
     */
    private static void reset_stateIndice() {
        frame_seq = 0;
    }
}
