/*
 * Loads club tuning parameters into the native swing analyzer from one of three sources: a JSON
 * file downloaded over HTTPS, a local database, or a JSON asset bundled with the app. checkTuner
 * sets the download path and hands control to getNewTuner on the shared tuner object kept by
 * PluginMain. getNewTuner tries the download and falls back to loadDB2Param when offline or when
 * the download fails, and loadDB2Param in turn falls back to the asset when the database is empty
 * or too small. Each parse pushes every parameter to SwingAnalyzer and then writes the whole set
 * to the database. Progress is reported through PluginMain.stateParam_Club and tuner_State__, and
 * downloads run on a worker thread while the caller blocks on a latch until it ends.
 */
package com.lanvazo.golfinunityplugin.tunerPHI;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.util.Log;

import com.lanvazo.golfinunityplugin.ParamConfig;
import com.lanvazo.golfinunityplugin.PluginMain;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.shared.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PHI_Tuner_Club {

    //I. Global variables
    public static final String SERVER_PATH = "https://www.tuner-host.example/tuner/v03/";
    public static final String TUNER__TYPE = "BASE";
    public static final String TUNER__NAME = "PHI";
    /**
     * Suffix of the normal parameter file; it follows SERVER_PATH and TUNER__NAME for the
     * download, and follows "local_" and TUNER__NAME for the bundled asset.
     */
    public static final String TUNER_EXT_P = "_param_CLUB.json";
    /**
     * Used instead of TUNER_EXT_P for the download when PluginMain.isTestingTuner is true; the
     * asset fallback in updateLocal2Param always uses TUNER_EXT_P.
     */
    public static final String TUNER_EXT_T = "_param_test.json";
    public static final String PARTNER_API = "LANVAZO";
    public static final String TAG = Constants.APP_TYPE+"_Param"+TUNER__NAME;
    /**
     * Full download location, built by checkTuner or downloadParamSrv; it must be set before
     * either download method runs, since an empty string makes new URL throw MalformedURLException
     * and the download is reported as failed.
     */
    String srvr__Path___ = "";
    /**
     * Outcome of the last download and parse: 0 on success, -1 on failure. The worker thread
     * writes it and downloadTunerStream reads it after the latch releases to form its boolean.
     */
    int tuner_State__ = 0x0;
    /**
     * Minimum number of database rows loadDB2Param accepts before it uses the database; with the
     * default 0 any table that survives the empty check passes.
     */
    int param_Cntr___ = 0;
    /**
     * Shared by both JSON parsers and cleared at the start of each parse, so it holds only the set
     * being loaded when it is passed to updateDBParam.
     */
    ArrayList<ParamConfig> listOfEntries = new ArrayList<ParamConfig>(); //List of params
    /**
     * Both references are kept as Object and cast at every use; init_TunerObj fills them from
     * PluginMain, and init_DBmngr replaces the database one with a fresh helper.
     */
    Object tuner_Object_ = null;
    Object tuner_DBmngr_ = null;

    //Tuner Init
    public PHI_Tuner_Club(Context mUnityContext){
    }

    //Initialize tuner object
    public void init_TunerObj(){
        // Takes the instance registered in PluginMain rather than this one; get_NewTunerObj then
        // runs getNewTuner on that instance, so its own srvr__Path___ and param_Cntr___ are the
        // values used.
        tuner_Object_ = PluginMain.mPHI_Tuner_Club;
        tuner_DBmngr_ = PluginMain.PHI_dbHelper;
    }

    //Initialize new tuner object
    public void get_NewTunerObj(){
        ((PHI_Tuner_Club)tuner_Object_).getNewTuner();
    }

    //Init DB Manager
    public void init_DBmngr(){
        // A new helper is opened for each database session; updateDBParam and loadDB2Param open it
        // here and close it through close_DBmngr.
        tuner_DBmngr_ = new PHI_DbHelper(PluginMain.mUnityContext, TUNER__NAME);
        // TABLE_PARAM is static on PHI_DbHelper, so this points every later helper call at the
        // club table until other code sets it again.
        PHI_DbHelper.TABLE_PARAM = "tb" + "Param" + "Club";
    }

    //Init Table Param
    public void init_TbParam(){
        ((PHI_DbHelper)tuner_DBmngr_).initTbParam();
    }

    //Add params
    public void add_AllParam(ArrayList<ParamConfig> list){
        ((PHI_DbHelper)tuner_DBmngr_).addAllParamConfig(list);
    }

    //Update params
    public void update_AllParam(ArrayList<ParamConfig> list){
        ((PHI_DbHelper)tuner_DBmngr_).updateParamConfig(list);
    }

    //Get all params
    public ArrayList<ParamConfig> get_AllParam(){
        return ((PHI_DbHelper)tuner_DBmngr_).getAllParamConfig();
    }

    //Count params
    public int count_DBParam(){
        // Queries the table on each call, so loadDB2Param's repeated checks see rows written in
        // between by updateLocal2Param.
        return ((PHI_DbHelper)tuner_DBmngr_).countTbParam();
    }

    //Close DB manager
    public void close_DBmngr(){
        ((PHI_DbHelper)tuner_DBmngr_).close();
    }

    //0. Setup API parameter
    public void setAPIParam(ParamConfig paramConfig){
        // Pushes one parameter into the native analyzer, keyed by club and id; the parsers call
        // this for each entry before the database is touched, so the analyzer gets new values
        // first.
        SwingAnalyzer.setParamClub(paramConfig.club__,paramConfig.id____,paramConfig.value_,paramConfig.desc__);
    }

    //1. Check tuner Initial
    public void checkTuner(){
        // Uses the stored param_Cntr___, which is 0 unless an earlier call to the two-argument
        // form set it.
        checkTuner(TUNER__NAME, param_Cntr___);
    }

    //1a. Check tuner
    public void checkTuner(String tunerName, int paramcount) {
        init_TunerObj();
        // Picks the test file or the normal file; the asset fallback ignores this choice.
        if (PluginMain.isTestingTuner == false) {
            srvr__Path___ = SERVER_PATH + TUNER__NAME +TUNER_EXT_P;
        }else{
            srvr__Path___ = SERVER_PATH + TUNER__NAME +TUNER_EXT_T;
        }
        param_Cntr___ = paramcount;
        // Resets the outcome and marks the shared state in progress before the download starts, so
        // readers of stateParam_Club see progress rather than a stale result.
        tuner_State__ = 0x00;
        PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_INPROGRESS;

        //Download
        get_NewTunerObj();
    }

    //1b. Download club params from server only
    public Constants.StateParam downloadParamSrv(String tunerName, int paramcount) {
        // Runs the download synchronously without any database or asset fallback; SUCCESS is
        // returned only when the download and the JSON parse both succeed.
        init_TunerObj();
        if (PluginMain.isTestingTuner == false) {
            srvr__Path___ = SERVER_PATH + TUNER__NAME +TUNER_EXT_P;
        }else{
            srvr__Path___ = SERVER_PATH + TUNER__NAME +TUNER_EXT_T;
        }
        param_Cntr___ = paramcount;
        PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_INPROGRESS;
        Log.i(TAG, "@>> (BASE) Checking config parameter on Server... (_param_CLUB.json)");
        if (downloadTunerStream(TUNER__NAME)) {
            return Constants.StateParam.PARAM_DOWNLOAD_SUCCESS;
        } else {
            return Constants.StateParam.PARAM_DOWNLOAD_FAILED;
        }
    }

    //2. Update local DB from params of server
    public void updateDBParam(String date, int count, ArrayList<ParamConfig> paramConfigs){
        //Save PARAM DB ----------------------------------------------------------------
        init_DBmngr(); //1st set db cursor to this club param
        // The counts before and after the write are logged so the effect of updateParamConfig can
        // be compared in the log.
        Log.i(TAG, "@>> (BASE) 1. Number of params in DB (READ) (count = "+ count_DBParam() +")");
        // Hands the whole list parsed from one JSON source to the helper's updateParamConfig in a
        // single call.
        update_AllParam(paramConfigs);
        Log.i(TAG, "@>> (BASE) 3. Number of params in DB (UPDATED) (count = "+ count_DBParam() +")");
        //END Save PARAM DB ------------------------------------------------------------
        close_DBmngr();
        // date is the JSON "date" field, and count is the number of parameters parsed, not the
        // number of rows in the table.
        Log.i(TAG, "@>> (BASE) Club params updated successfully. ("+date+" : "+count+")");
    }

    //2a. Load param to tuner from db (used when the server download is not possible or fails)
    public int loadDB2Param(){
        // If the table is empty, the asset is parsed and written first and the table is then
        // counted again. Example: with param_Cntr___ 30 and 0 rows, the asset is loaded; if it
        // yields 30 rows, those rows are read back and pushed to the analyzer a second time.
        try{
            //Load and restore param if DB exist-------------------------------------------
            init_DBmngr();
            Log.i(TAG, "@>> (BASE) LOADING PARAMS FROM DB: ");
            Log.i(TAG, "@>> (BASE) 1. Number of params in DB (READ) (count = "+ count_DBParam() +")");
            if(count_DBParam() == 0){
                close_DBmngr();
                updateLocal2Param(); //DB is empty, fill it from the local asset
            }
            // A partial table is not used. Example: with param_Cntr___ 30 and 25 rows, the else
            // branch reloads the asset instead of pushing the 25 rows.
            if(count_DBParam() >= param_Cntr___){
                ArrayList<ParamConfig> paramConfigs = get_AllParam();
                int tableCount = 0x00;
                // Every row read is pushed, including rows beyond param_Cntr___, and tableCount
                // ends equal to the list size.
                for(int i = 0; i < paramConfigs.size(); i++){
                    setAPIParam(paramConfigs.get(i));
                    tableCount++;
                }
                close_DBmngr();
                Log.i(TAG, "@>> (BASE) Parameter config loaded from DB successfully." +"("+ tableCount +")");
            }else{
                close_DBmngr();
                updateLocal2Param();
            }
            //END Load and Restore PARAM if reset -----------------------------------------
        }
        catch(Exception e){try{close_DBmngr();}catch(Exception ce){}updateLocal2Param();e.printStackTrace();Log.i(TAG, "@>> (BASE) ERROR: Loading local config.");}
        // Always returns 0, so the caller cannot tell which source supplied the parameters.
        return 0x0;
    }

    //2a. Download Initial Tuner stream
    public void getNewTuner() {
        // For the "TruMini" content type nothing is loaded from any source, and stateParam_Club
        // keeps whatever value checkTuner set.
        if (Constants.CONTENT_TYPE == "TruMini") {
            return;
        }
        Log.i(TAG, "@>> (BASE) getNewTuner(...)");
        //2a. Check network
        if (!isConnected()) {
            Log.e(TAG, "@>> (BASE) Server connection failure for checking config parameter! Please check internet connection.");
            //load local params from ODB
            loadDB2Param();
            return;
        }else{
            //Start Downloading from SERVER ----------------------------------------------------------
            Log.i(TAG, "@>> (BASE) Checking config parameter on Server... (_param_CLUB.json)");
            // downloadTunerStream has already pushed the parameters and written the database when
            // it returns true; on false the database path below runs.
            if (downloadTunerStream(TUNER__NAME)) {
                return;
            }else{
                //if download is failed, load local params from ODB
                loadDB2Param();
            }
        }
    }

    //2b. Download PARAM stream
    public Constants.StateParam downloadParamStream(String tunerName) {
        //2b. Check network
        if (!isConnected()) {
            Log.i(TAG, "@>> (BASE) Server connection failure for checking config!");
            return Constants.StateParam.PARAM_DOWNLOAD_FAILED;
        }

        // Both denied codes stop the download and send the same message to the app; -2 differs
        // only in its log text.
        if (PluginMain.Instance.checkPermissions() == -2){
            Log.e(TAG, "@>> (BASE) Storage services not authorized. Dont’ ask again setting is checked. Please check permissions settings.");
            PluginMain.SendMsgToApp("<BTST>|LANVAZO_PERMISSION_REQUIRED|</BTST>");
            return Constants.StateParam.PARAM_DOWNLOAD_FAILED;
        }else
        if (PluginMain.Instance.checkPermissions() == -1){
            Log.e(TAG, "@>> (BASE) Storage services not authorized. Please check permissions settings.");
            PluginMain.SendMsgToApp("<BTST>|LANVAZO_PERMISSION_REQUIRED|</BTST>");
            return Constants.StateParam.PARAM_DOWNLOAD_FAILED;
        }

        //Start Downloading from SERVER ----------------------------------------------------------
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            //Download thread
            new HandlerThread("UIHandler") {
                @Override
                public void run() {
                    PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_INPROGRESS;
                    try {
                        String str1 = srvr__Path___;
                        //Params download
                        URL url = new URL(str1);
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        // getContentLength returns -1 when the server sends no length, so a
                        // response without Content-Length is treated as a failure.
                        int totalSizeFile = urlConnection.getContentLength();
                        int downloadedSize = 0;
                        if (totalSizeFile < 0) {
                            Log.e(TAG, "@>> (BASE) Parameter config loading error from SERVER!!!");
                            PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_FAILED;
                            urlConnection.disconnect();
                        } else {
                            Log.i(TAG, "@>> (BASE) Size of a parameter config to download: "+totalSizeFile);
                            // Both arrays are sized from the declared length: buffer takes each
                            // read, and bufferSize collects the reads in order. Example: 2048
                            // declared, two reads of 1024 are copied at offsets 0 and 1024, and
                            // downloadedSize ends at 2048.
                            byte[] buffer = new byte[totalSizeFile];
                            byte[] bufferSize = new byte[totalSizeFile];
                            int bufferLength = 0;
                            InputStream inputStream = null;
                            try {
                                inputStream = urlConnection.getInputStream();
                                while ((bufferLength = inputStream.read(buffer)) > 0) {
                                    System.arraycopy(buffer, 0, bufferSize, downloadedSize, bufferLength);
                                    downloadedSize += bufferLength;
                                }
                            } finally {
                                //close the input stream when complete
                                if (inputStream != null) inputStream.close();
                                urlConnection.disconnect();
                            }
                            // Only a body whose length matches the declared length exactly is
                            // parsed; a short body sets the failure state.
                            if (totalSizeFile == downloadedSize) {
                                Log.i(TAG, "@>> (BASE) Parameter config downloaded from SERVER successfully. "+downloadedSize+" bytes of "+totalSizeFile);
                                String jsonStr = new String(bufferSize, "UTF-8");
                                tuner_State__ = updateServer2Param(jsonStr);
                                // On a parse failure tuner_State__ becomes -1 and stateParam_Club
                                // is set to failed.
                                if (tuner_State__ == 0x00)
                                    PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_SUCCESS;
                                else
                                    PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_FAILED;
                            } else {
                                Log.i(TAG, "@>> (BASE) Parameter config download error from SERVER. "+downloadedSize+" bytes of "+totalSizeFile);
                                PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_FAILED;
                                tuner_State__ = -1;
                            }
                        }
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "@>> (BASE) ERROR1: " + e.getMessage());
                        PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_FAILED;
                        tuner_State__ = -1;
                    } catch (IOException e) {
                        Log.e(TAG, "@>> (BASE) ERROR2: " + e.getMessage());
                        PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_FAILED;
                        tuner_State__ = -1;
                        e.printStackTrace();
                    } finally {
                        Log.i(TAG, "@>> (BASE) Tuner tread completed.");
                        latch.countDown();
                    }
                }
            }.start();
            // Blocks the calling thread until the worker counts down, and then the result is read
            // from the shared state.
            latch.await(); // wait for the download thread
        } catch (Exception e) {
            e.printStackTrace();
            PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_FAILED;
        }
        return PluginMain.stateParam_Club;
    }

    //2c. Download Tuner stream
    boolean downloadTunerStream(String tunerName) {
        try {
            //2c. Check network
            if (!isConnected()) {
                Log.i(TAG, "@>> (BASE) Server connection failure for checking config!");
                PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_FAILED;
                return false;
            }
            //Start Downloading from SERVER ----------------------------------------------------------
            final String str1 = srvr__Path___;
            final CountDownLatch latch = new CountDownLatch(1);
            // Preset to failure so that every path that does not reach a successful parse makes
            // the method return false.
            tuner_State__ = -1;
            try {
                //Download thread
                new HandlerThread("UIHandler") {
                    @Override
                    public void run() {
                        PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_INPROGRESS;
                        try {
                            //Params download
                            if (PluginMain.Instance.checkPermissions() == -2){
                                Log.e(TAG, "@>> (BASE) Storage services not authorized. Dont’ ask again setting is checked. Please check permissions settings.");
                                PluginMain.SendMsgToApp("<BTST>|LANVAZO_PERMISSION_REQUIRED|</BTST>");
                                PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_FAILED;
                                tuner_State__ = -1;
                            }else
                            if (PluginMain.Instance.checkPermissions() == -1){
                                Log.e(TAG, "@>> (BASE) Storage services not authorized. Please check permissions settings.");
                                PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_FAILED;
                                tuner_State__ = -1;
                            }else{
                                //Tuner download
                                URL url = new URL(str1);
                                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                int totalSizeFile = urlConnection.getContentLength();
                                if (totalSizeFile < 0) {
                                    Log.e(TAG, "@>> (BASE) Parameter config loading error from SERVER!!!");
                                    PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_FAILED;
                                    tuner_State__ = -1;
                                    urlConnection.disconnect();
                                } else {
                                    Log.i(TAG, "@>> (BASE) Size of a parameter config to download: "+totalSizeFile);
                                    int downloadedSize = 0;
                                    byte[] buffer = new byte[totalSizeFile];
                                    byte[] bufferLenFinal = new byte[totalSizeFile];
                                    int bufferLength = 0;
                                    InputStream inputStream = null;
                                    try {
                                        inputStream = urlConnection.getInputStream();
                                        while ((bufferLength = inputStream.read(buffer)) > 0) {
                                            System.arraycopy(buffer, 0, bufferLenFinal, downloadedSize, bufferLength);
                                            downloadedSize += bufferLength;
                                        }
                                    } finally {
                                        //close the input stream when complete
                                        if (inputStream != null) inputStream.close();
                                        urlConnection.disconnect();
                                    }
                                    if (totalSizeFile == downloadedSize) {
                                        Log.i(TAG, "@>> (BASE) Parameter config downloaded from SERVER successfully. "+downloadedSize+" bytes of "+totalSizeFile);
                                        String jsonStr = new String(bufferLenFinal, "UTF-8");
                                        tuner_State__ = updateServer2Param(jsonStr);
                                        if (tuner_State__ == 0x00)
                                            PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_SUCCESS;
                                    } else {
                                        Log.i(TAG, "@>> (BASE) Parameter config download error from SERVER. "+downloadedSize+" bytes of "+totalSizeFile);
                                        PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_FAILED;
                                        tuner_State__ = -1;
                                    }
                                }
                            }
                        } catch (MalformedURLException e) {
                            Log.e(TAG, "@>> (BASE) ERROR1: " + e.getMessage());
                            PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_FAILED;
                            tuner_State__ = -1;
                        } catch (IOException e) {
                            Log.e(TAG, "@>> (BASE) ERROR2: " + e.getMessage());
                            PluginMain.stateParam_Club = Constants.StateParam.PARAM_DOWNLOAD_FAILED;
                            tuner_State__ = -1;
                            e.printStackTrace();
                        } finally {
                            Log.i(TAG, "@>> (BASE) Tuner tread completed.");
                            latch.countDown();
                        }
                    }
                }.start();
                // Same latch scheme as downloadParamStream: the result below is read only after
                // the worker has ended.
                latch.await(); // wait for the download thread
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // True only when updateServer2Param returned 0 for a body whose length matched exactly.
        return (tuner_State__ == 0x00)?true:false;
    }

    //3. Update server parameter
    public int updateServer2Param(String jsonStr){
        // Expects an object with "date" and a "data" array; each element holds a "club" string and
        // a "param" array of objects with int "id", numeric "value" and "description". Example:
        // two clubs with 3 and 4 params give count 7.
        try{
            int count = 0;
            Log.i(TAG, "@>> (BASE) UPDATING & LOADING PARAMS FROM SERVER: ");
            listOfEntries.clear();
            JSONObject jObject = new JSONObject(jsonStr);
            String date = jObject.getString("date");
            JSONArray jArray = jObject.getJSONArray("data");
            for (int i=0; i < jArray.length(); i++)
            {
                JSONObject oneObject = jArray.getJSONObject(i);
                // Pulling items from the array
                String club = oneObject.getString("club");
                JSONArray jArray2 = oneObject.getJSONArray("param");
                for (int j=0; j < jArray2.length(); j++)
                {
                    JSONObject oneObject2 = jArray2.getJSONObject(j);
                    // Pulling items from the array
                    int id = oneObject2.getInt("id");
                    // The JSON number is read as a double and narrowed to float for ParamConfig.
                    float value = (float)oneObject2.getDouble("value");
                    String desc = oneObject2.getString("description");
                    ParamConfig paramConfig = new ParamConfig(club, id, value, desc);
                    // Applied at once, so a JSONException part way through leaves the earlier
                    // params in the analyzer while the database is left unchanged.
                    setAPIParam(paramConfig);
                    listOfEntries.add(paramConfig);
                    count++;
                }
            }
            // The database is written only after the whole document has parsed without error.
            updateDBParam(date, count,listOfEntries); //update parameters in db
        } catch (JSONException e) {
            Log.e(TAG, "@>> (BASE) ERROR: Loading local JSON config. (JSONException)");
            // -1 makes the callers treat the download as failed; only JSONException is caught
            // here, and other exceptions reach the caller.
            return -1;
        }
        return 0x0;
    }

    //3b. Update local parameter from Internal Assets JSON file
    public int updateLocal2Param(){
        InputStream is;
        BufferedReader reader = null;
        int count = 0;
        try {
            is  = PluginMain.mUnityContext.getAssets().open("local_"+TUNER__NAME +TUNER_EXT_P);
            //open the asset file
            reader = new BufferedReader(new InputStreamReader(is));
            //read the asset file
            String line = "";
            String jsonStr = new String();
            // Lines are joined with their line breaks removed before parsing, since readLine
            // strips them.
            while ((line = reader.readLine()) != null) {
                jsonStr +=line;
            }
            //overwrite PARAM json------------------------------------
            Log.i(TAG, "@>> (BASE) UPDATING & LOADING PARAMS FROM LOCAL: ");
            // Same parse and push as updateServer2Param, but a failure is only logged and never
            // reported to the caller.
            listOfEntries.clear();
            try {
                JSONObject jObject = new JSONObject(jsonStr);
                String date = jObject.getString("date");
                JSONArray jArray = jObject.getJSONArray("data");
                for (int i=0; i < jArray.length(); i++)
                {
                    JSONObject oneObject = jArray.getJSONObject(i);
                    // Pulling items from the array
                    String club = oneObject.getString("club");
                    JSONArray jArray2 = oneObject.getJSONArray("param");
                    for (int j=0; j < jArray2.length(); j++)
                    {
                        JSONObject oneObject2 = jArray2.getJSONObject(j);
                        // Pulling items from the array
                        int id = oneObject2.getInt("id");
                        float value = (float)oneObject2.getDouble("value");
                        String desc = oneObject2.getString("description");
                        ParamConfig paramConfig = new ParamConfig(club, id, value, desc);
                        setAPIParam(paramConfig);
                        listOfEntries.add(paramConfig);
                        count++;
                    }
                }
                updateDBParam(date, count,listOfEntries); //update parameters in db
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i(TAG, "@>> (BASE) ERROR: Loading local JSON config. (JSONException)");
            }
        } //end try
        catch (IOException e) {
            e.printStackTrace();
            Log.i(TAG, "@>> (BASE) ERROR: Loading local ASSET config.");
        } //end catch
        finally {
            // The reader is closed on every path once it was opened; a failure to close is
            // ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        } //end finally
        // Always 0, whether the asset loaded or not; loadDB2Param checks the table count again to
        // see the effect.
        return 0x0;
    }

    //0. Check network
    public boolean isConnected(){
        boolean status = false;
        try{
            ConnectivityManager cm = (ConnectivityManager) PluginMain.mUnityContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // All three conditions are needed: an active network must exist, be available and be
            // connected.
            if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
                status = true;
            }
        }catch(Exception e){
            status = false;
            Log.e(TAG, "@>> (BASE) Connectivity Exception: " + e.getMessage());
        }
        return status;
    }
}
