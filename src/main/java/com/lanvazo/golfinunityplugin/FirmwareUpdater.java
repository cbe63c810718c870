/*
 * Runs an over-the-air firmware update of a BLE sensor. It reads the newest image ID from a server
 * version file and compares it with the ID parsed from the sensor's version string, then either
 * reports a status code or downloads the new image into arrayFwImage. writeFirmwareImageNext
 * streams the image body to the sensor in 32-byte packets at rising addresses, then writes a
 * 12-byte image header and sends the reboot command. The image comes from a bundled asset when
 * IS_INIT_FW is set, and otherwise from the stream getNewFwSize builds out of the downloaded
 * bytes. State is shared through static fields and PluginMain statics, so processDeviceFirmware
 * returns 0 for any accepted board until the server check has completed.
 */
package com.lanvazo.golfinunityplugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.shared.Constants;
import com.plugin.EventID;
import com.plugin.EventType;
import com.plugin.Main;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;

public class FirmwareUpdater {
    public static final String TAG = Constants.APP_TYPE+"_FWUpdt";

    /**
     * Asset names opened by initializeFirmware, writeFirmwareImageHeader and
     * writeFirmwareImageNext; the asset is chosen from BluetoothLeService.DEVICE_NAME, not from
     * remote_device.
     */
    public static final String TruMini_filename = "TruMini_device_v8.img";
    public static final String Lanvazo_filename = "Lanvazo_device_v8.img";

    public static String newFileName;
    public static File newFolderPath;

    /**
     * Image ID parsed from the sensor's version string by processDeviceFirmware or
     * processUpdateFirmware, and compared against min_fw_image_id and new_fw_image_id.
     */
    public static int	installed_image_id  = 0;

    /**
     * When true, the update writes the bundled asset and ends by writing its header at both 0x8000
     * and 0x13000; writeFirmwareImageNext clears it after that final header write, whatever the
     * result.
     */
    public static boolean	IS_INIT_FW		    = false;
    /**
     * Lowest image ID the sensor may run. processDeviceFirmware resets it for each remote_device,
     * using -1 for an unrecognised device so that no installed ID is below it.
     */
    public static int	min_fw_image_id			= 8;

    /**
     * Downloaded image bytes, filled by DownloadThread on its own thread and copied into
     * newFwStream by getNewFwSize.
     */
    public static List<Byte> arrayFwImage       = new ArrayList<>();

    DownloadThread dThread              = null;
    DownloadThreadTuner dThreadTuner    = null;

    File SaveFwPath;
    String SaveFileName;
    /**
     * Image URL, the text after the first '|' in the server's version line. It stays null until
     * onPostExecute succeeds; in that case downloadNewFirmwareStream catches the resulting
     * exception and returns false.
     */
    String downloadPath;
    Context mContext                    = null;
    /**
     * Current image source for the write methods. It is replaced by an asset stream or by
     * getNewFwSize's ByteArrayInputStream, and its read position marks how far the body write has
     * got.
     */
    InputStream newFwStream;
    AssetManager assetManager;
    /**
     * Server's newest image ID; -1 means no version has been parsed, and the processing methods
     * report that as a server error.
     */
    static int new_fw_image_id                  = -1;
    /**
     * Set by onPostExecute once the server version is parsed; until then processDeviceFirmware
     * returns 0 after its board check.
     */
    public static boolean isReadyFwCheck        = false;

    public URL url;
    /**
     * When non-zero, doInBackground does not assign url for one CONTENT_TYPE value and reads
     * whatever url already holds.
     */
    public int fw_update_mode = 0;
    public FirmwareUpdater(Context context){
        this.mContext = context;
    }

    /**
     * Flash address of the slot being written. The body starts 64 bytes past it, and in the
     * downloaded path the final header is written at it.
     */
    int base_address        = 0;
    /**
     * Address of the next body packet, advanced by the number of bytes actually read after each
     * packet.
     */
    int target_body_address = 0;
    int target_header_address = 0;

    boolean isCompletedUpdate = false;
    /**
     * Both arrays get the same first 12 bytes of the downloaded image's 64-byte header when
     * writeFirmwareImageNext starts. The second array is the one writeFirmwareImageHeader sends
     * outside the bundled path.
     */
    byte[] image_header         = new byte[12];
    byte[] image_header_Lanvazo2         = new byte[12];
    /**
     * Folder under public external storage used by both download methods.
     */
    String Save_folder            = "/LanvaZo";
    /**
     * Switches the sensor into update mode after a finished download: it stops play, sends the
     * stop command, then sends the mode command and an image-ID request. The sleeps block the
     * calling thread for about 1.2 seconds, and DownloadThread is that thread when it makes the
     * call.
     */
    public void enterUpdateFirmwareMode(){
        Log.i(TAG,"@>> enterUpdateFirmwareMode...");
        Log.e(TAG,"FIRMWARE UPDATE : $ enterUpdateFirmwareMode() $");
        try{

            // For a watch connection nothing is sent; each method here that sends to the sensor
            // makes this same check before sending.
            if(PluginMain.CONNECTED_DEVICE.equals(PluginMain.WATCH_DEVICE)) return ;

            PluginMain.Instance.stopPlay();
            BluetoothLeService.instance.sendToSensor(Constants.stopapp_command);
            // Waits one second after the stop command before the mode command is sent.
            Thread.sleep(1000);

            // SEND FIRMWARE UPDATE MODE COMMAND
            Log.e(TAG,"FIRMWARE UPDATE C: $ initializeFirmware(...) $"+PluginMain.remote_device);
            // One remote_device value uses its own mode command, and the other three recognised
            // values share fwmode_command. Any other value only logs an error and sends nothing,
            // but the method still goes on to the image-ID step.
            if(PluginMain.remote_device.equals("LANVAZO")){
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command);
            }else if(PluginMain.remote_device.equals("GOLFIN")){
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command);
            }else if(PluginMain.remote_device.equals("LANVAZO2")){
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command_lanvazo2);
            }else if(PluginMain.remote_device.equals("TruMini")){
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command);
            }else{
                Log.e(TAG,"FIRMWARE UPDATE ERROR!!! COMMAND CODE UNDEFINED (cmd_update_fw_mode)");
            }

            Thread.sleep(100);

            // REQUEST FIRMWARE IMAGE ID
            Log.e(TAG,"FIRMWARE UPDATE D: $ initializeFirmware(...) $"+PluginMain.remote_device);
            // The image-ID request follows the same per-device choice as the mode command above.
            if(PluginMain.remote_device.equals("LANVAZO")){
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command);
            }else if(PluginMain.remote_device.equals("GOLFIN")){
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command);
            }else if(PluginMain.remote_device.equals("LANVAZO2")){
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command_lanvazo2);
            }else if(PluginMain.remote_device.equals("TruMini")){
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command);
            }else{
                Log.e(TAG,"FIRMWARE UPDATE ERROR!!! COMMAND CODE UNDEFINED (cmd_get_image_id)");
            }

            Thread.sleep(100);

        }catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /* 펌웨어 업데이트 : 1. 펌웨어 초기화 */
    public void initializeFirmware(){
        // Prepares an update from the bundled asset. It sends the mode and image-ID commands one
        // second apart, resets base_address to 0x8000, opens the asset matching DEVICE_NAME and
        // records its size in PluginMain.new_image_filesize. Any exception is only logged.
        Log.i(TAG, "@>> enterUpdateFirmwareMode...");
        Log.d(TAG, "DEVICE_NAME: "+BluetoothLeService.DEVICE_NAME);

        try{

            Thread.sleep(500);

            if(PluginMain.CONNECTED_DEVICE.equals(PluginMain.WATCH_DEVICE)) return ;

            Log.e(TAG,"FIRMWARE UPDATE A: $ initializeFirmware(...) $"+PluginMain.remote_device);
            if(PluginMain.remote_device.equals("LANVAZO")){
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command);
            }else if(PluginMain.remote_device.equals("GOLFIN")){
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command);
            }else if(PluginMain.remote_device.equals("LANVAZO2")){
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command_lanvazo2);
            }else if(PluginMain.remote_device.equals("TruMini")){
                BluetoothLeService.instance.sendToSensor(Constants.fwmode_command);
            }else{
                Log.e(TAG,"FIRMWARE UPDATE ERROR!!! COMMAND CODE UNDEFINED (cmd_update_fw_mode)");
            }

            Thread.sleep(1000);

            Log.e(TAG,"FIRMWARE UPDATE B: $ initializeFirmware(...) $"+PluginMain.remote_device);
            if(PluginMain.remote_device.equals("LANVAZO")){
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command);
            }else if(PluginMain.remote_device.equals("GOLFIN")){
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command);
            }else if(PluginMain.remote_device.equals("LANVAZO2")){
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command_lanvazo2);
            }else if(PluginMain.remote_device.equals("TruMini")) {
                BluetoothLeService.instance.sendToSensor(Constants.fw_imageID_command);
            }else{
                Log.e(TAG,"FIRMWARE UPDATE ERROR!!! COMMAND CODE UNDEFINED (cmd_get_image_id)");
            }

            Thread.sleep(1000);

            base_address	= 0x8000;

            if(assetManager  != null){
                assetManager = null;
                newFwStream = null;
            }
            assetManager = mContext.getAssets();
            String fileName = "";
            // Two DEVICE_NAME values open the same asset; the fourth case opens a separately named
            // asset.
            if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_LANVAZO)){
                fileName = Lanvazo_filename;
                newFwStream = assetManager.open(fileName);
            }else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_GOLFIN)){
                fileName = Lanvazo_filename;
                newFwStream = assetManager.open(fileName);
            }else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_TRUMINI)){
                fileName = TruMini_filename;
                newFwStream = assetManager.open(fileName);
            }else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_SITAX)){
                newFwStream = assetManager.open("sitaxfirmwareurlpath");
            }

            // Records the image size and sets progress to 0 before any body packet is sent.
            PluginMain.new_image_filesize	= newFwStream.available();	/// total file size
            Log.e(TAG,"FIRMWARE UPDATE: $ "+newFwStream.toString()+ " $");

            PluginMain.updatingRate = 0;
        }   catch (Exception e) {
            Log.e(TAG,"FIRMWARE UPDATE ERROR: $ initializeFirmware(...) $");
            e.printStackTrace();
        }
    }

    /* 펌웨어 업데이트 : 2. 펌웨어 버전 확인 */
    public void checkFirmware(){

        // Starts the server version check through the shared PluginMain.mFirmwareUpdater and
        // returns before it ends; the result arrives later in SendPostRequest.onPostExecute.
        PluginMain.mFirmwareUpdater.getNewFwVersionId();
        Log.i(TAG,"@>> Checking firmware version on Device...");

        isCompletedUpdate = false;

    }

    /**
     * Asks the sensor for its firmware version string after a 100 ms pause. Nothing is sent when
     * the service's mConnectionState is 5, and the reply is not returned here.
     */
    public void getDeviceFwVersion(){

        try
        {
            if(PluginMain.CONNECTED_DEVICE.equals(PluginMain.WATCH_DEVICE)) return ;

            Log.i(TAG, PluginMain.msgStrt+String.format("%-32s", "API: getDeviceFwVersion")+PluginMain.msgFnsh);

            Thread.sleep(100);

            if(BluetoothLeService.instance.mConnectionState == 5)  return;
            BluetoothLeService.instance.sendToSensor(Constants.fwversion_command);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Same pattern as getDeviceFwVersion, but sends the MAC address request.
     */
    public void getDeviceMACAddress(){

        try
        {
            if(PluginMain.CONNECTED_DEVICE.equals(PluginMain.WATCH_DEVICE)) return ;

            Thread.sleep(100);

            if(BluetoothLeService.instance.mConnectionState == 5)  return;
            BluetoothLeService.instance.sendToSensor(Constants.macaddr_command);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Parses the sensor's version string, stores it and its image ID, sets the minimum ID for the
     * connected device and returns a status. It returns -2 when the third character is '0', and 0
     * when the check is not ready or no update applies. It returns -1 for a missing server
     * version, a parse failure or an unmatched content type. It returns 9 or 10 when the sensor is
     * below the minimum, and 10 or 11 when only the server has a newer image.
     */
    public int processDeviceFirmware(String device_firmware){
        try{

            Log.i(TAG, "processDeviceFirmware(...): "+device_firmware);
            int cnt_image_id = 0;
            // Strips NUL characters before storing, so PluginMain.DEVICE_FIRMWARE holds the
            // trimmed text that processUpdateFirmware later reparses.
            device_firmware = device_firmware.replaceAll("\\x00","");

            PluginMain.DEVICE_FIRMWARE = device_firmware;

            if(device_firmware.substring(2, 3).equals("0")) {
                Log.i(TAG, device_firmware + " : It's old pcb can not support SOUTA ");
                return -2;
            }

            device_firmware = device_firmware.replace(".", "");
            device_firmware = device_firmware.replace("_", "");
            device_firmware = device_firmware.replace("V", "");
            device_firmware = device_firmware.replace("v", "");
            device_firmware = device_firmware.replace(" ", "");
            device_firmware = device_firmware.substring(0,6);
            cnt_image_id 		= Integer.parseInt(device_firmware.substring(3,6));
            installed_image_id = cnt_image_id;

            // min_fw_image_id becomes 1 for one remote_device value, 8 for the other three
            // recognised values and -1 otherwise.
            if(PluginMain.remote_device.equals("LANVAZO")){
                min_fw_image_id = 8;
            }else if(PluginMain.remote_device.equals("GOLFIN")){
                min_fw_image_id = 8;
            }else if(PluginMain.remote_device.equals("LANVAZO2")){
                min_fw_image_id = 1;
            }else if(PluginMain.remote_device.equals("TruMini")){
                min_fw_image_id = 8;
            }else{
                min_fw_image_id = -1;
            }

            if(min_fw_image_id <= 9 ) {
                PluginMain.MINIMUM_FIRMWARE = "v_1.0.0.00"+min_fw_image_id;
            }else{
                if(new_fw_image_id <= 99) {
                    PluginMain.MINIMUM_FIRMWARE = "v_1.0.0.0"+ min_fw_image_id;
                }else if(new_fw_image_id >= 100){
                    PluginMain.MINIMUM_FIRMWARE = "v_1.0.0."+min_fw_image_id;
                }
            }

            Log.i(TAG, "@>>A. FW version -> Device = V" + installed_image_id + ",  Server = V" + new_fw_image_id + ",  Minimum = V" + min_fw_image_id);

            // Being below the minimum is checked before a newer server image. With installed 5,
            // minimum 8 and server 12 the result is 9, or 10 for one device. With installed 9 and
            // server 12 it is 10 or 11 by CONTENT_TYPE. With installed 12 it is 0.
            if (!isReadyFwCheck) {
                return 0;
            } else if (installed_image_id < min_fw_image_id) {
                if (new_fw_image_id <= -1) {
                    Log.i(TAG, "@>> Server connection error to download new firmware! Please check network & reconnect device.");
                    return -1;
                } else {

                    if (PluginMain.remote_device.equals("LANVAZO2")) {
                        Log.i(TAG, "@>> Device firmware update required!!!");
                        return 10;
                    } else {
                        Log.i(TAG, "@>> Device firmware update required!!!");
                        return 9;
                    }
                }
            } else if (installed_image_id < new_fw_image_id) {
                if (new_fw_image_id <= -1) {
                    Log.i(TAG, "@>> Server connection error to download new firmware! Please check network & reconnect device.");
                    return -1;
                } else {
                    if (Constants.CONTENT_TYPE.equals("Lanvazo")) {
                        Log.i(TAG, "@>> Device firmware update released!");
                        return 10;
                    } else if (Constants.CONTENT_TYPE.equals("TruMini")) {
                        Log.i(TAG, "@>> Device firmware update released!");
                        return 11;
                    } else {
                        return -1;
                    }
                }
            } else {
                return 0;
            }


        }catch (Exception e){
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Reparses the stored DEVICE_FIRMWARE as processDeviceFirmware does, without resetting
     * min_fw_image_id, and starts the image download when the sensor is below the minimum or
     * behind the server. It returns 1 when the download thread started or none was needed, and -1
     * on failure, disconnecting first when no server version exists. It returns -2 for the
     * old-board case and 0 when the sensor is already current.
     */
    public int processUpdateFirmware()
    {
        try{
            String device_firmware = PluginMain.DEVICE_FIRMWARE;

            if(device_firmware.substring(2, 3).equals("0")) {
                Log.i(TAG, device_firmware + " : It's old pcb can not support SOUTA ");
                return -2;
            }

            device_firmware = device_firmware.replace(".", "");
            device_firmware = device_firmware.replace("_", "");
            device_firmware = device_firmware.replace("V", "");
            device_firmware = device_firmware.replace("v", "");
            device_firmware = device_firmware.replace(" ", "");
            device_firmware = device_firmware.substring(0,6);
            installed_image_id 		= Integer.parseInt(device_firmware.substring(3,6));

            Log.i(TAG, "@>>B. FW version -> Device = V" + installed_image_id + ",  Server = V" + new_fw_image_id + ",  Minimum = V" + min_fw_image_id);

            if(installed_image_id < min_fw_image_id){
                if(new_fw_image_id <= -1){
                    Log.i(TAG, "@>> Server connection error to download new firmware! Please check network & reconnect device.");
                    BluetoothLeService.instance.disconnect();
                    return -1;
                }else{
                    if(downloadNewFirmwareStream(installed_image_id))
                        return 1;
                    else
                        return -1;
                }
            }else if(installed_image_id < new_fw_image_id){

                if(new_fw_image_id <= -1){
                    Log.i(TAG, "@>> Server connection error to download new firmware! Please check network & reconnect device.");
                    BluetoothLeService.instance.disconnect();
                    return -1;
                }else{
                    if(downloadNewFirmwareStream(installed_image_id))
                        return 1;
                    else
                        return -1;
                }

            }else{
                // In this class only this up-to-date path and DownloadThread's failure path clear
                // MessageHandler.isFwUpdating.
                MessageHandler.isFwUpdating = false;
                return 0;
            }
        }catch (Exception e){
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Starts writing the downloaded image. It loads arrayFwImage into newFwStream through
     * getNewFwSize, picks the slot from the two IDs and sends the first body packet. IDs 5 and 3
     * pick 0x13000, IDs 3 and 5 pick 0x8000, and equal IDs take the first branch. Both branches
     * return true whether or not that packet was sent.
     */
    public boolean isNewFwVersion(int image_id1, int image_id2){
        Log.i(TAG, "@>> firmware version image #1 : "+image_id1+", image #2 :"+image_id2);
        Log.e(TAG,"FIRMWARE UPDATE: $ isNewFwVersion(...)  $");
        Log.e(TAG,"FIRMWARE UPDATE: $ image_id1 = "+image_id1+" $");
        Log.e(TAG,"FIRMWARE UPDATE: $ image_id2 = "+image_id2+" $");

        PluginMain.new_image_filesize	= getNewFwSize();
        PluginMain.updatingRate        = 0;
        if(image_id1 >= image_id2){
            // update image #2
            base_address	= 0x13000;
            writeFirmwareImageNext(true);

            return true;
        }else if(image_id2 >= image_id1){
            base_address	= 0x8000;
            writeFirmwareImageNext(true);
            return true;
        }

        return false;
    }

    /**
     * Starts DownloadThread for downloadPath and returns at once. True means the thread started or
     * the server image is not newer than currentversion; false means there is no server version or
     * setup threw. The thread handles the download result itself.
     */
    boolean downloadNewFirmwareStream(int currentversion){
        Log.i(TAG,"@>> downloadNewTunerStream(...)");

        dThread = null;
        if(new_fw_image_id == -1 ){
            Log.i(TAG,"@>> There is no new firmware file = "+new_fw_image_id);
            return false;
        }else if(new_fw_image_id <= currentversion){
            Log.i(TAG,"@>> update FW and connectionCompleted...");
            return true;
        }

        try{

            // The file name is the last '/'-separated segment, so "a/b/fw_12.img" gives
            // "fw_12.img".
            String[] dpath = downloadPath.split("\\/");
            SaveFileName = dpath[dpath.length - 1];
            // SaveFwPath is refreshed only while external storage is mounted; otherwise it keeps
            // its previous value, which may be null.
            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                SaveFwPath = Environment.getExternalStoragePublicDirectory(Save_folder+"/");
            }

            dThread = null;
            dThread = new DownloadThread(downloadPath, SaveFwPath, SaveFileName);
            dThread.start();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Fetches a parameter file into conf_param.json in the save folder on a background thread. It
     * returns false only when isConnected() is false, and true on every other path, including when
     * setup throws. DownloadThreadTuner reports its own errors only to the log.
     */
    boolean downloadNewTunerStream(String conf_file_name){
        try{

            if(!isConnected()){
                Log.i(TAG,"@>> Server connection failure for checking ParamConfig config!");

                return false;
            }

            if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                SaveFwPath = Environment.getExternalStoragePublicDirectory(Save_folder+"/");
            }

            dThreadTuner = null;
            dThreadTuner = new DownloadThreadTuner("https://www.vendor.example/tuner/", SaveFwPath, "conf_param.json");
            dThreadTuner.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Sends one 19-byte header packet for address. Byte 0 is 0xF7 and byte 1 the per-device
     * command byte. Byte 2 is 0x10, equal to the 16 bytes after it, followed by the 3-byte address
     * with its low byte first, then the length 12 and then 12 header bytes. Returns 0 on a
     * successful send or for a watch connection, -1 otherwise.
     */
    private int writeFirmwareImageHeader(int address){
        Log.i(TAG,"@>> writeFirmwareImageHeader...");

        try{

            if(PluginMain.CONNECTED_DEVICE.equals(PluginMain.WATCH_DEVICE)) return 0;

            // IS_INIT_FW only selects where the 12 header bytes come from: they are reread from
            // the bundled asset, or taken from the copy saved from the downloaded image. The
            // packet layout is the same in both cases.
            if(IS_INIT_FW){
                byte[] image_header_packet = new byte[19];
                byte[] address_arr	= new byte[3];
                image_header_packet[0]	= (byte) 0xF7;

                Log.e(TAG,"FIRMWARE UPDATE E: $ initializeFirmware(...) $"+PluginMain.remote_device);
                if(PluginMain.remote_device.equals("LANVAZO")){
                    image_header_packet[1]	= (byte) 0x75;
                }else if(PluginMain.remote_device.equals("GOLFIN")){
                    image_header_packet[1]	= (byte) 0x75;
                }else if(PluginMain.remote_device.equals("LANVAZO2")){
                    image_header_packet[1]	= (byte) 0xB5;
                }else if(PluginMain.remote_device.equals("TruMini")){
                    image_header_packet[1]	= (byte) 0x75;
                }else{
                    Log.e(TAG,"FIRMWARE UPDATE ERROR!!! COMMAND CODE UNDEFINED (cmd_write_image_data)");
                    // An unrecognised remote_device returns -1 before anything is sent, so
                    // writeFirmwareImageNext does not reboot.
                    return -1;
                }
                image_header_packet[2]	=  0x10;
                // Little-endian 24-bit address: 0x13000 gives 0x00, 0x30, 0x01, and any bits above
                // 23 are dropped.
                address_arr[0]	= (byte) (address >> 0);
                address_arr[1]	= (byte) (address >> 8);
                address_arr[2]	= (byte) (address >> 16);
                image_header_packet[3]	= address_arr[0];
                image_header_packet[4]	= address_arr[1];
                image_header_packet[5]	= address_arr[2];
                image_header_packet[6]	= 12;

                // the header is taken from the start of the bundled image
                byte[] temp_img_header			= new byte[12];
                // The asset is reopened from its start because the body writes have used up the
                // earlier stream, and the header must be its first 12 bytes.
                if(newFwStream != null) newFwStream.close();
                if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_LANVAZO)){
                    newFwStream = assetManager.open(Lanvazo_filename);
                }else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_GOLFIN)){
                    newFwStream = assetManager.open(Lanvazo_filename);
                }else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_TRUMINI)){
                    newFwStream = assetManager.open(TruMini_filename);
                }else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_SITAX)){
                    newFwStream = assetManager.open("sitaxfirmwareurlpath");
                }

                newFwStream.read(temp_img_header);
                System.arraycopy(temp_img_header, 0, image_header_packet, 7, 12);
                // One-second pause before each header send; the bundled path sends two headers, so
                // it waits about two seconds.
                Thread.sleep(1000);
                if(BluetoothLeService.instance.sendToSensor(image_header_packet)){
                    return 0;
                }
            }else{
                // Outside the bundled path the header is the copy captured from the downloaded
                // image when writing started.
                byte[] image_header_packet = new byte[19];
                byte[] address_arr	= new byte[3];
                image_header_packet[0]	= (byte) 0xF7;

                Log.e(TAG,"FIRMWARE UPDATE F: $ initializeFirmware(...) $"+PluginMain.remote_device);
                if(PluginMain.remote_device.equals("LANVAZO")){
                    image_header_packet[1]	= (byte) 0x75;
                }else if(PluginMain.remote_device.equals("GOLFIN")){
                    image_header_packet[1]	= (byte) 0x75;
                }else if(PluginMain.remote_device.equals("LANVAZO2")){
                    image_header_packet[1]	= (byte) 0xB5;
                }else if(PluginMain.remote_device.equals("TruMini")){
                    image_header_packet[1]	= (byte) 0x75;
                }else{
                    Log.e(TAG,"FIRMWARE UPDATE ERROR!!! COMMAND CODE UNDEFINED (cmd_write_image_data)");
                    return -1;
                }
                image_header_packet[2]	=  0x10;
                address_arr[0]	= (byte) (address >> 0);
                address_arr[1]	= (byte) (address >> 8);
                address_arr[2]	= (byte) (address >> 16);
                image_header_packet[3]	= address_arr[0];
                image_header_packet[4]	= address_arr[1];
                image_header_packet[5]	= address_arr[2];
                image_header_packet[6]	= 12;
                System.arraycopy(image_header_Lanvazo2, 0, image_header_packet, 7, 12);
                Thread.sleep(1000);
                if(BluetoothLeService.instance.sendToSensor(image_header_packet)){
                    return 0;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Wraps up to 32 image bytes in a 39-byte packet. It holds 0xF7, the per-device command byte,
     * 0x24 (the 36 bytes after it), the 3-byte little-endian target_body_address, the length and
     * then the data from offset 7. A short final chunk leaves the remaining bytes zero, and the
     * packet is still 39 bytes long. Returns 0 on a successful send or for a watch connection, -1
     * otherwise.
     */
    private int writeFirmwareImageBody(byte[] data, int len){

        int sz					= len;
        byte[] firmware_image_write 		= new byte[39];
        byte[] address_arr				= new byte[3];
        firmware_image_write[0]		= (byte) 0xF7;

        if(PluginMain.CONNECTED_DEVICE.equals(PluginMain.WATCH_DEVICE)) return 0;

        if(PluginMain.remote_device.equals("LANVAZO")){
            firmware_image_write[1]	= (byte) 0x75;
        }else if(PluginMain.remote_device.equals("GOLFIN")){
            firmware_image_write[1]	= (byte) 0x75;
        }else if(PluginMain.remote_device.equals("LANVAZO2")){
            firmware_image_write[1]	= (byte) 0xB5;
        }else if(PluginMain.remote_device.equals("TruMini")){
            firmware_image_write[1]	= (byte) 0x75;
        }else{
            Log.e(TAG,"FIRMWARE UPDATE ERROR!!! COMMAND CODE UNDEFINED (cmd_write_image_data)");
            return -1;
        }

        firmware_image_write[2]		= (byte) 0x24;

        address_arr[0]			= (byte) (target_body_address >> 0);
        address_arr[1]			= (byte) (target_body_address >> 8);
        address_arr[2]			= (byte) (target_body_address >> 16);

        firmware_image_write[3]		= address_arr[0];
        firmware_image_write[4]		= address_arr[1];
        firmware_image_write[5]		= address_arr[2];
        // Precondition: len must be between 0 and 32, since the copy into the 39-byte packet
        // starts at offset 7.
        firmware_image_write[6]		= (byte) sz;

        System.arraycopy(
                data,
                0,
                firmware_image_write,
                7,
                sz
        );
        try{
            if(BluetoothLeService.instance.sendToSensor(firmware_image_write)){
                return 0;
            }
        }catch(Exception e){
            System.out.println(e);
            return -1;
        }

        return -1;
    }

    /**
     * Performs one step of the write per call. With start true it prepares the source and sets
     * target_body_address to base_address + 64; each call then reads up to 32 bytes and sends them
     * as one body packet. When the stream is exhausted it writes the header, reboots the sensor
     * and returns 9. Returns 0 after a sent packet and -1 on failure, so a full write takes one
     * call per chunk plus a final call.
     */
    public int writeFirmwareImageNext(boolean start){
        try{

            if(start){
                // The bundled path reopens the asset from its start, so earlier reads, such as in
                // initializeFirmware, do not shift the body offset.
                if(IS_INIT_FW){
                    String fileName		= Lanvazo_filename;
                    if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_LANVAZO)){
                        fileName = Lanvazo_filename;
                        newFwStream = assetManager.open(fileName);
                    }else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_GOLFIN)){
                        fileName = Lanvazo_filename;
                        newFwStream = assetManager.open(fileName);
                    }else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_TRUMINI)){
                        fileName = TruMini_filename;
                        newFwStream = assetManager.open(fileName);
                    }else if(BluetoothLeService.DEVICE_NAME.equals(BluetoothLeService.SENSOR_DEVICE_SITAX)){
                        newFwStream = assetManager.open("sitaxfirmwareurlpath");
                    }


                    PluginMain.new_image_filesize	= newFwStream.available();	/// total file size
                    PluginMain.updatingRate		= 0;

                    // skip the 64-byte image header
                    newFwStream.skip(64);

                    target_body_address	= base_address + 64;
                }else{
                    // For the downloaded image, the 64-byte header block is consumed here and its
                    // first 12 bytes are kept for the final header write.
                    byte[] temp_img_header			= new byte[64];
                    newFwStream.read(temp_img_header);
                    System.arraycopy(temp_img_header, 0, image_header, 0, 12);
                    System.arraycopy(temp_img_header, 0, image_header_Lanvazo2, 0, 12);
                    target_body_address	= base_address + 64;
                }
            }

            byte[] tmp_img			= new byte[32];	// read 32 bytes
            // read may return fewer than 32 bytes, so rdsz, not the buffer size, sets the packet
            // length and the address step. For example, starting at 0x8040, three full chunks move
            // the address to 0x80A0.
            int rdsz				= newFwStream.read(tmp_img);

            if(rdsz != -1){
                int rc				= writeFirmwareImageBody(tmp_img, rdsz);
                target_body_address	= target_body_address + rdsz;

                return rc;
            }else{
                // At end of stream the bundled path writes the header at both 0x8000 and 0x13000
                // and clears IS_INIT_FW, while the downloaded path writes it only at base_address.
                // Either path reboots only when every header write returned 0.
                if(IS_INIT_FW){
                    int rc			= writeFirmwareImageHeader(0x8000);
                    int rc1			= writeFirmwareImageHeader(0x13000);
                    IS_INIT_FW = false;
                    if(rc == 0 && rc1 == 0){
                        Log.i(TAG,"rebootDevice 1 !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        rebootDevice();
                        return 9;
                    }
                }else{
                    int rc			= writeFirmwareImageHeader(base_address);
                    target_body_address	= target_body_address + rdsz;
                    if(rc == 0){
                        Log.i(TAG,"rebootDevice 2 !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        rebootDevice();
                        return 9;
                    }
                }

                return -1;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Fetches the image at ServerUrl into arrayFwImage in memory, then switches the sensor into
     * update mode. On a malformed URL or an IO error it clears PluginMain.isImageFileExisted,
     * sends FW_IMAGE_NOT_FOUND to the app and clears isFwUpdating.
     */
    class DownloadThread extends Thread{
        String ServerUrl;
        File FolderPath;
        String FileName;

        DownloadThread(String serverPath, File path, String fileName){
            this.ServerUrl = serverPath;
            this.FolderPath = path;
            this.FileName = fileName;
        }

        public void run(){
            try {
                URL imgurl = new URL(ServerUrl);
                HttpURLConnection conn= (HttpURLConnection)imgurl.openConnection();
                try {
                    Log.e(TAG,"FIRMWARE UPDATE URL: $ "+ServerUrl+ " $");
                    int file_fw_len = conn.getContentLength();
                    // The buffer is the full Content-Length when the server sends one, otherwise
                    // 1024 bytes; getContentLength returns -1 when the length is unknown.
                    byte[] temp_byte = new byte[file_fw_len > 0 ? file_fw_len : 1024];
                    InputStream is = conn.getInputStream();
                    try {
                        int read = 0;
                        // The list is cleared first, so a repeated download replaces the previous
                        // image instead of adding to it. Reading stops at the first read that
                        // returns 0 or -1.
                        arrayFwImage.clear();
                        while(true){
                            if((read = is.read(temp_byte)) <= 0) break;
                            for(int ii=0; ii < read; ii++){
                                arrayFwImage.add(temp_byte[ii]);
                            }
                        }
                    } finally {
                        is.close();
                    }
                } finally {
                    conn.disconnect();
                }

                // Reached only after the stream has been fully read; the sleeps in
                // enterUpdateFirmwareMode then run on this download thread.
                enterUpdateFirmwareMode();
                return;

            } catch (MalformedURLException e) {
                PluginMain.isImageFileExisted = false;
                Log.e(TAG, "ERROR1: " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "ERROR2: " + e.getMessage());
                PluginMain.isImageFileExisted = false;
                e.printStackTrace();
            }
            if(!PluginMain.isImageFileExisted ){
                PluginMain.SendMsgToApp("<FW_UPDATE_INFO>|FW_IMAGE_NOT_FOUND|</FW_UPDATE_INFO>");
                MessageHandler.isFwUpdating = false;
            }else{
                enterUpdateFirmwareMode();
            }
        }
    }

    /**
     * Streams the file at ServerUrl to FolderPath/FileName, creating the folder and file if they
     * are missing. A null folder, left when no mounted storage was seen, is turned into an
     * IOException, and every error is only logged.
     */
    class DownloadThreadTuner extends Thread{
        String ServerUrl;
        File FolderPath;
        String FileName;

        DownloadThreadTuner(String serverPath, File path, String fileName){
            this.ServerUrl = serverPath;
            this.FolderPath = path;
            this.FileName = fileName;
        }

        public void run(){
            try {
                if(FolderPath == null){
                    throw new IOException("Save folder is not available");
                }
                URL imgurl = new URL(ServerUrl);
                HttpURLConnection conn= (HttpURLConnection)imgurl.openConnection();
                try {
                    int len = conn.getContentLength();
                    byte[] tmpByte = new byte[len > 0 ? len : 1024];
                    InputStream is = conn.getInputStream();
                    try {
                        File file = new File(FolderPath, FileName);
                        if(!FolderPath.exists()){
                            FolderPath.mkdir();
                        }
                        if(!file.exists()){
                            file.createNewFile();
                        }

                        // FileOutputStream truncates an existing file, so each download replaces
                        // the earlier content completely.
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            int read = 0;
                            while(true){
                                if((read = is.read(tmpByte)) <= 0) break;
                                fos.write(tmpByte, 0, read);
                            }
                        } finally {
                            fos.close();
                        }
                    } finally {
                        is.close();
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (MalformedURLException e) {
                Log.e("ERROR1", e.getMessage());
            } catch (IOException e) {
                Log.e("ERROR2", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the no-argument overload, this starts the server query without checking connectivity
     * first.
     */
    public void getNewFwVersionId(Context context){

        Log.i(TAG,"@>> getNewFwVersionId...");

        new SendPostRequest().execute();

    }

    /**
     * Queries the server for the newest image ID. When offline it still asks the sensor for its
     * version and MAC address and, if Main._UPGRADE_ is set, reports "V-1" as the server version.
     * Online, onPostExecute sends the same sensor queries later, so the sensor is asked in both
     * cases.
     */
    public void getNewFwVersionId(){
        if(!isConnected()){
            Log.e(TAG,"@>> Server connection failure for checking firmware version! Please check internet connection.");
            try {
                Thread.sleep(10);
                getDeviceFwVersion();
                Thread.sleep(10);
                getDeviceMACAddress();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if(Main._UPGRADE_){
                Main.mInstance.evntBcst2Lib(EventType._EVNT_____PLUGIN, EventID._INFO__SRV_FIRMW, "", "V-1");
            }

            return;
        }

        Log.i(TAG,"@>> Checking firmware version on Server...");
        new SendPostRequest().execute();

    }

    /**
     * AsyncTask that reads the first line of a version file on a background thread and parses it
     * in onPostExecute on the UI thread. The request is a plain GET through URL.openStream.
     * doInBackground returns the line, SRV_FIRMWARE_NOT_FOUND, or "Exception: " followed by the
     * message.
     */
    public class SendPostRequest extends AsyncTask<String, Void, String> {
        protected void onPreExecute(){}
        protected String doInBackground(String... arg0) {
            try {

                // Choosing the URL: one CONTENT_TYPE value picks it by remote_device, returning
                // SRV_FIRMWARE_NOT_FOUND for an unknown device and keeping the old url when
                // fw_update_mode is non-zero. Two spellings of another content type share one URL,
                // and any other value uses a default URL.
                if (Constants.CONTENT_TYPE.equals("Lanvazo")) {
                    if (fw_update_mode == 0) {
                        if (PluginMain.remote_device.equals("LANVAZO")) {
                            url = new URL("https://files.vendor.example/admin/firmware/versioninfo.txt");
                        } else if (PluginMain.remote_device.equals("GOLFIN")) {
                            url = new URL("https://files.vendor.example/admin/firmware/versioninfo.txt");
                        } else if (PluginMain.remote_device.equals("LANVAZO2")) {
                            url = new URL("https://files.vendor.example/admin/firmware/Device2/device2_fw_version_A.txt");
                        } else if (PluginMain.remote_device.equals("SITA-X")) {
                            url = new URL("https://files.vendor.example/admin/firmware/Device3/device3_version.txt");
                        } else {
                            return "SRV_FIRMWARE_NOT_FOUND";
                        }
                    } else {
                        Log.i(TAG, "---------------- LANVAZO2 Firmware update is running in DEVELOPER MODE ----------------");
                    }
                } else if (Constants.CONTENT_TYPE.equals("TruMini")) {
                    url = new URL("https://files.vendor.example/admin/firmware/Device4/device4_version.txt");
                }else if(Constants.CONTENT_TYPE.equals("TRUMINI")){
                    url = new URL("https://files.vendor.example/admin/firmware/Device4/device4_version.txt");
                } else {
                    url = new URL("https://www.vendor.example/img/admin/firmware/versioninfo.asp?customer=vendor");
                }

                JSONObject postDataParams = new JSONObject();

                if (Constants.CONTENT_TYPE.equals("Lanvazo")) {
                    postDataParams.put("customer", "lanvazo");

                } else if (Constants.CONTENT_TYPE.equals("TruMini")) {
                    postDataParams.put("customer", "trumini");
                } else {
                    postDataParams.put("customer", "lanvazo");
                }

                Log.e("params", postDataParams.toString());

                Log.i(TAG, "NEW FIRMWARE: CONNECTING TO SERVER ");

                try {
                    // Only the first line is read. An empty file returns an empty string, which
                    // makes parseInt in onPostExecute throw and take its catch path.
                    Scanner inStream = new Scanner(url.openStream());
                    try {
                        String versionInfoLine = "";

                        if (inStream.hasNextLine()) {
                            versionInfoLine = inStream.nextLine();  // newFwVersion
                            Log.i(TAG, "NEW FIRMWARE: READY TO DOWNLOAD FW IMAGE ");
                        }
                        return versionInfoLine;
                    } finally {
                        inStream.close();
                    }
                } catch (IOException e) {
                    Log.i(TAG, "NEW FIRMWARE: ERROR ON SERVER CONNECTION! ");
                    e.printStackTrace();
                    return new String("Exception: " + e.getMessage());
                }

            } catch (Exception e) {
                return new String("Exception: " + e.getMessage());
            }
        }

        @Override
        protected void onPostExecute(String result) {

            try {

                Log.i(TAG, "!!!!!!!!!!!!!!!!!!!! START FIRMWARE VERSION CHECK !!!!!!!!!!!!!!!!!!!!");
                int	newFwVersion    = -1;

                // result format: <version>|<download path>
                String[] newVer     = result.split("\\|");
                String newFwString	= newVer[0];

                if(Main._UPGRADE_){
                    // The raw first field, still carrying any 'V', is broadcast before parsing, so
                    // the library receives error texts too.
                    Main.mInstance.evntBcst2Lib(EventType._EVNT_____PLUGIN, EventID._INFO__SRV_FIRMW, "", newFwString);
                }

                newFwString 		= newFwString.replace("V", "");
                newFwVersion		= Integer.parseInt(newFwString);
                new_fw_image_id = newFwVersion;
                if(newFwVersion <= 9 ) {
                    PluginMain.DEVICE_NEW_FIRMWARE = "v_1.0.0.00"+ new_fw_image_id;
                }else{
                    if(newFwVersion <= 99) {
                        PluginMain.DEVICE_NEW_FIRMWARE = "v_1.0.0.0"+ new_fw_image_id;
                    }else if(newFwVersion >= 100){
                        PluginMain.DEVICE_NEW_FIRMWARE = "v_1.0.0."+new_fw_image_id;
                    }
                }

                downloadPath = newVer[1];
                isReadyFwCheck= true; // check is done for server and device firmware

                try {
                    Thread.sleep(10);
                    getDeviceFwVersion();

                    Thread.sleep(10);
                    getDeviceMACAddress();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }catch (Exception e){
                e.printStackTrace();
                getDeviceFwVersion();
                getDeviceMACAddress();
            }
        }
    }

    /**
     * True only when an active network exists and reports itself both available and connected. Any
     * exception is logged and gives false.
     */
    public boolean isConnected(){
        try{
            ConnectivityManager cm = (ConnectivityManager) PluginMain.mUnityContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            @SuppressLint("MissingPermission") NetworkInfo networkInfo = null;
            networkInfo = cm.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
        }catch (Exception e){
            Log.e("Connectivity Exception", e.getMessage());
        }
        return false;
    }

    /**
     * Waits 1.5 seconds, blocking the caller, then sends the reboot command;
     * writeFirmwareImageNext calls it after its final header writes succeed.
     */
    public void rebootDevice(){
        try{
            if(PluginMain.CONNECTED_DEVICE.equals(PluginMain.WATCH_DEVICE)) return ;
            Thread.sleep(1500);
            BluetoothLeService.instance.sendToSensor(Constants.reboot_command);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    public int processDeviceTuner(String device_firmware){
        return 0;
    }

    public boolean downloadFwFailed(){
        return false;
    }

    /**
     * Copies arrayFwImage into a new ByteArrayInputStream held in newFwStream and returns the byte
     * count. A 40,000-byte download gives 40000, which is 1,250 full 32-byte body packets. An
     * empty list gives 0 and a stream whose first read returns -1.
     */
    public int getNewFwSize(){
        Log.i(TAG,"@>> getNewFwSize...");
        try{
            newFwStream = null;
            int nSize = arrayFwImage.size();
            byte[] temp_byte = new byte[nSize];
            for(int ii = 0; ii < arrayFwImage.size(); ii++){
                temp_byte[ii] = arrayFwImage.get(ii);
            }
            newFwStream = new ByteArrayInputStream(temp_byte);
            return nSize;
        }catch(Exception e){

            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds a URL-encoded form string from the JSON object's keys in iteration order, joined with
     * '&'. {"k":"a b"} gives "k=a+b", and an empty object gives an empty string.
     */
    public String getPostDataString(JSONObject params) throws Exception {

        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

}
