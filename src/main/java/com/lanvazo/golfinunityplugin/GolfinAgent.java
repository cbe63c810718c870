/*
 * Sends control commands to the sensor over BLE through the shared BluetoothLeService.instance,
 * and keeps the plugin's static state in PluginMain and MessageHandler in step with them. Most
 * methods first compare PluginMain.CONNECTED_DEVICE with PluginMain.WATCH_DEVICE and return
 * without writing when a watch is connected. Many also record the command in
 * PluginMain.lastReceivedCommand and sleep 100 ms before writing. startPlayMode calls initAnalyzer
 * to reset the swing counters, flags and finish buffer before it sends the play command, so that a
 * new swing starts from a clean state.
 */
package com.lanvazo.golfinunityplugin;

import android.content.Context;
import android.util.Log;

import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;

public class GolfinAgent {

    public final static String TAG = Constants.APP_TYPE + "_GolfinAgent";

    public static final String FIRMWARE_INFO = "FIRMWARE_INFO";

    /* Firmware image id, loaded from shared preferences (-1 if none stored) */
    static int new_fw_image_id = -1;

    /* For firmware upgrade */
    public static final String new_image_filename = "lanvazo_device_v6_demo.img";

    Context mContext;

    public GolfinAgent(Context con) {
        // FW_IMAGE_ID is read from the private FIRMWARE_INFO preferences and falls back to -1 when
        // nothing is stored. The field is static, so each new GolfinAgent overwrites the value
        // that all instances share.
        new_fw_image_id = con.getSharedPreferences(FIRMWARE_INFO, Context.MODE_PRIVATE).getInt("FW_IMAGE_ID", -1);
        mContext = con;
    }

    public void snsrSensorIdle() {
        // The LED state is recorded before the watch check, so PluginMain.state_SnsrLED__ changes
        // even when nothing is sent.
        PluginMain.state_SnsrLED__ = Constants.LEDModeType.SENSOR_IDLE;
        try {
            if (PluginMain.CONNECTED_DEVICE.equals( PluginMain.WATCH_DEVICE)) {
                return;
            }
            // There is a 100 ms pause before the write; an interrupt skips the send and only
            // prints the stack trace.
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.idleled_command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void snsrSensorReady() {
        // As in snsrSensorIdle, the state is set even when a watch is connected and the command is
        // skipped.
        PluginMain.state_SnsrLED__ = Constants.LEDModeType.SENSOR_REDY;
        try {
            if (PluginMain.CONNECTED_DEVICE.equals( PluginMain.WATCH_DEVICE)) {
                return;
            }
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.readyled_command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void snsrSensorSwing() {
        // Same pattern as the idle and ready LED methods, using the swing LED command.
        PluginMain.state_SnsrLED__ = Constants.LEDModeType.SENSOR_SWNG;
        try {
            if (PluginMain.CONNECTED_DEVICE.equals( PluginMain.WATCH_DEVICE)) {
                return;
            }
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.swingled_command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /* BLE Function */
    public void getDeviceMACAddress() {
        Log.i(TAG, "@>> getDeviceMACAddress...");
        // Unlike the LED methods, this has no watch check and no delay, and it writes a fixed
        // four-byte request directly.
        BluetoothLeService.instance.sendToSensor(new byte[]{(byte)0xF7, (byte)0xA0, 0x01, 0x00});
    }

    public void getGyro(){
        try {
            // There is no watch check here, so the gyro request is sent whatever device is
            // connected.
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.gyro_command);
        }catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /* Request orientation from the sensor */
    public void getOrientation() {
        try {
            boolean isCalledByWatch = PluginMain.isDeviceInfoMode;
            // The command is recorded before sending and there is no delay; any exception from the
            // send is only printed.
            PluginMain.lastReceivedCommand = Constants.SensorCommand.OREINT;
            BluetoothLeService.instance.sendToSensor(Constants.orientation_command);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void getBattery(){
        try {
            boolean isCalledByWatch = PluginMain.isDeviceInfoMode;
            // The BATTERY command is recorded before the 100 ms sleep, so it is already set even
            // if the sleep is interrupted.
            PluginMain.lastReceivedCommand = Constants.SensorCommand.BATTERY;
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.battery_command);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    public void startPowerMode() {
        try {
            // The power command has no lastReceivedCommand update, unlike calibration or exit.
            if (PluginMain.CONNECTED_DEVICE.equals( PluginMain.WATCH_DEVICE)) {
                return;
            }
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.power_command);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void startCalibrationMode() {
        try {
            if (PluginMain.CONNECTED_DEVICE.equals( PluginMain.WATCH_DEVICE)) {
                return;
            }
            // CALIBRATE is recorded only after the watch check, so a watch connection leaves
            // lastReceivedCommand unchanged.
            PluginMain.lastReceivedCommand = Constants.SensorCommand.CALIBRATE;
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.calibration_command);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     *  Send byte-cmd to stop sending frames from Sensor device
     */
    public void stopSendingFrame() {
        try {
            // There is no watch check or delay, and any exception is caught and printed.
            BluetoothLeService.instance.sendToSensor(Constants.stopshot_command);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * stop data transferring mode and make the state to ready status
     */
    public void stopApp() {
        boolean isCalledByWatch = PluginMain.isDeviceInfoMode;

        // The arc-angle flag is cleared before the watch check, so it is reset even when no
        // command is sent.
        MessageHandler.isArcAngle = false;

        try {
            if (PluginMain.CONNECTED_DEVICE.equals( PluginMain.WATCH_DEVICE)) {
                return;
            }
            PluginMain.lastReceivedCommand = Constants.SensorCommand.STOP_RAW_DATA;
            Thread.sleep(100);
            BluetoothLeService ble = BluetoothLeService.instance;

            // When mConnectionState is 5, the method returns without writing, although
            // STOP_RAW_DATA has already been recorded and the delay has passed.
            if(ble.mConnectionState == 5) {
                return;
            }
            ble.sendToSensor(Constants.stopapp_command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * stop data transferring mode and make the state to ready status
     */
    public void stopAppWithoutDelay() {
        try {
            // Sends the same stop command as stopApp but skips the watch check, the state update
            // and the delay.
            BluetoothLeService.instance.sendToSensor(Constants.stopapp_command);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Send byte-cmd to exit app and wait for Sensor process is killed
     */
    public void exitApp() {
        try {
            if (PluginMain.CONNECTED_DEVICE.equals( PluginMain.WATCH_DEVICE)) {
                return;
            }
            // The method sleeps both before and after the exit write, so a caller is held for
            // about 200 ms in total.
            PluginMain.lastReceivedCommand = Constants.SensorCommand.POWER_OFF;
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(Constants.exit_command);
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void initAnalyzer() {
        boolean isCalledByWatch = PluginMain.isDeviceInfoMode;
        // Resets the MessageHandler counters and flags; isEndOfSwing is set true while the other
        // flags are set false.
        MessageHandler.cntrOrnt = 0;
        MessageHandler.isReady = false;
        MessageHandler.isArcAngle = false;
        MessageHandler.isEndOfSwing = true;
        MessageHandler.isSentStopApp = false;
        MessageHandler.cntrImpc = 0;
        MessageHandler.cntrImpc_Code = 0;
        MessageHandler.cntrImpc_Limt = 0;
        MessageHandler.cntrFnsh = 0;
        MessageHandler.cntrFnsh_Code = 0;
        MessageHandler.cntrFnsh_Limt = 0;
        MessageHandler.state_DataLoad_ = 0;

        // The analyzer object may not exist yet, so frames are cleared only when it does.
        if (PluginMain.swingAnalyzerObj != null) {
            PluginMain.swingAnalyzerObj.clearFrames();
        }

        PluginMain.state_Analyser_=	Constants.AnalyzerType.STATE_LOAD_DATA_;
        PluginMain.finish_buf_cntr = 0;
        // Zeroes 480*2 = 960 entries, so finish_data_buf must hold at least 960 bytes or this loop
        // throws.
        for(int j=0;j<480*2;j++){
            PluginMain.finish_data_buf[j]=0x00;
        }
        SwingAnalyzer.setStateOfAnalyser((short)0);
    }

    /**
     * @param mode : "PT" sets interval 5, otherwise 10
     */
    public void setInterval(String mode) {
        // This is the Constants array itself rather than a copy, so the byte written at index 3
        // stays for every later send of this command.
        byte[] setinterval_command = Constants.setinterval_command;
        // "PT" gives 0x05, and any other mode gives 0x0A (10); a null mode throws at equals.
        if(mode.equals("PT")){
            setinterval_command[3] = 0x05;
        } else {
            setinterval_command[3] = 0x0A;
        }
        try {
            Thread.sleep(100);
            BluetoothLeService.instance.sendToSensor(setinterval_command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ready-phase -> Play-phase
     * 1. change to start state of motion analyzer
     * 2. send byte-cmd for Sensor app to start
     */
    public void startPlayMode(String mode) {
        // The mode and play flags are set and the analyzer is reset before the watch check, so a
        // watch connection still enters play state locally.
        PluginMain.DEVICE_MODE = "MOTION_MODE";
        MessageHandler.isPlay = true;
        initAnalyzer();
        byte[] play_command = Constants.play_command;
        // Byte 3 of the shared play command becomes 0x00 for "PT" and 0x01 otherwise, and it keeps
        // that value for later sends.
        if(mode.equals("PT")){
            play_command[3] = 0x00;
        } else {
            play_command[3] = 0x01;
        }
        try {
            Thread.sleep(100);
            if (PluginMain.CONNECTED_DEVICE.equals( PluginMain.WATCH_DEVICE)) {
                return;
            }
            BluetoothLeService.instance.sendToSensor(play_command);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Send the button mode command to the sensor
     */
    public void startButtonMode() {
        try {
        	// Here the sleep comes before the watch check, so a watch connection still waits 100
        	// ms.
        	Thread.sleep(100);
            if (PluginMain.CONNECTED_DEVICE.equals( PluginMain.WATCH_DEVICE)) {
                return;
            }
            BluetoothLeService.instance.sendToSensor(Constants.buttonmode_command);
    	}catch (Exception e){
    		e.printStackTrace();
    	}
    }
    public void wakeupSensor() {
        try {
            if (PluginMain.CONNECTED_DEVICE.equals( PluginMain.WATCH_DEVICE)) {
                return;
            }
            // WAKE_UP is recorded only after the watch check, and the command is written with no
            // delay.
            PluginMain.lastReceivedCommand = Constants.SensorCommand.WAKE_UP;
            BluetoothLeService.instance.sendToSensor(Constants.wakeup_command);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
