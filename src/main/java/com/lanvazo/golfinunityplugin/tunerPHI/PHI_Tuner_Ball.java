/*
 * Fetches ball parameters as JSON, passes each one to SwingAnalyzer.setParamBall and keeps a copy
 * in a local SQLite table. checkTuner chooses the server file, then runs getNewTuner on the tuner
 * instance held by PluginMain. With a network, that instance downloads the file on a worker thread
 * and waits for it; without one, or on any failure, it falls back to the stored table through
 * loadDB2Param. That fallback uses the table only if it holds at least paramCounter rows, and
 * otherwise parses a bundled asset file. Every parse applies the parameters first and then upserts
 * them into the database through updateDBParam.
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

public class PHI_Tuner_Ball {


    public static final String TAG = Constants.APP_TYPE + "_" + "ParamPHI";

    public static final String TUNER__NAME = "PHI";
    public static final String PARTNER_API = "LANVAZO";
    public static final String SERVER_PATH = "https://tuner.example/param_tuner/v03/";
    public static final String TUNER_EXT_P = "_param_BALL.json";
    public static final String TUNER_EXT_T = "_param_test.json";
    /**
     * Full download path, set by checkTuner from the base path, the tuner name and either the
     * normal or the test extension.
     */
    String serverPath = "";

    /**
     * Result of the last download: checkTuner resets it to 0, the worker sets it to -1 as soon as
     * it starts, and it returns to 0 only when parsing succeeds.
     */
    int tunerState = 0;
    /**
     * Minimum number of stored rows needed for loadDB2Param to trust the database; with the
     * default of 0, any existing table passes.
     */
    int paramCounter = 0;

    /**
     * Reused by both parse paths and cleared at the start of each parse, so it holds only the
     * entries of the latest file.
     */
    ArrayList<ParamConfig> listOfEntries = new ArrayList<ParamConfig>();
    Object tunerObject = null;
    /**
     * Held as Object and cast at each use; init_DBmngr replaces the helper that init_TunerObj
     * copies from PluginMain.
     */
    Object dbManager = null;

    /**
     * The context argument is not kept; database and asset access go through
     * PluginMain.mUnityContext.
     */
    public PHI_Tuner_Ball(Context unityContext) {

    }

    public void init_TunerObj() {

        // get_NewTunerObj later runs getNewTuner on this shared instance, which need not be the
        // object whose checkTuner was called.
        tunerObject = (PHI_Tuner_Ball)PluginMain.mPHI_Tuner_Ball;

        dbManager = PluginMain.PHI_dbHelper;
    }

    public void get_NewTunerObj() {

        PHI_Tuner_Ball ptuner = (PHI_Tuner_Ball)tunerObject;

        ptuner.getNewTuner();

    }

    public void init_DBmngr(){

        // Opens the database named PHI, then sets the table name to tbParamBall; because
        // TABLE_PARAM is static, every PHI_DbHelper uses that table from here on.
        dbManager = (PHI_DbHelper)new PHI_DbHelper(PluginMain.mUnityContext, "PHI");

        ((PHI_DbHelper)dbManager).TABLE_PARAM = "tbParamBall";


    }

    public void init_TbParam(){

        ((PHI_DbHelper)dbManager).initTbParam();
    }

    public void add_AllParam(ArrayList<ParamConfig> param){

        ((PHI_DbHelper)dbManager).addAllParamConfig(param);
    }

    public void update_AllParam(ArrayList<ParamConfig> param){

        ((PHI_DbHelper)dbManager).updateParamConfig(param);
    }

    public ArrayList<ParamConfig> get_AllParam(){

        return ((PHI_DbHelper)dbManager).getAllParamConfig();
    }

    public int count_DBParam(){

        return ((PHI_DbHelper)dbManager).countTbParam();
    }

    public void close_DBmngr(){

        ((PHI_DbHelper)dbManager).close();
    }

    public void setAPIParam(ParamConfig param){

        String isDebugMode = PluginMain.isDeviceInfoMode?"T":"F";

        SwingAnalyzer.setParamBall(param.club__, param.id____, param.value_, param.desc__);
    }


    public void checkTuner() {

        checkTuner(TUNER__NAME, paramCounter);
    }
    /**
     * pCount becomes paramCounter for the later database check, and tunerState is reset before the
     * download is attempted.
     */
    public void checkTuner(String tunerName, int pCount) {

        init_TunerObj();

        if(!PluginMain.isTestingTuner) {
            serverPath = SERVER_PATH + TUNER__NAME + TUNER_EXT_P;
        } else {
            serverPath = SERVER_PATH + TUNER__NAME + TUNER_EXT_T;
        }

        paramCounter = pCount;
        tunerState = 0;
        get_NewTunerObj();


    }

    /**
     * Opens a fresh helper, upserts the parsed list and closes the helper; the counts are only
     * logged. The first count_DBParam creates the table if it is missing, so the upsert never
     * targets an absent table.
     */
    public void updateDBParam(String version, int paramCount, ArrayList<ParamConfig> listOfEntries){


        init_DBmngr();
        Log.i(TAG, "@>> (BASE) 1. Number of params in DB (READ) "+
                ("(count = "+count_DBParam()+")"));

        update_AllParam(listOfEntries);
        Log.i(TAG, "@>> (BASE) 3. Number of params in DB (UPDATED) " +
                ("(count = " + count_DBParam() + ")"));

        close_DBmngr();
        Log.i(TAG, "@>> (BASE) Ball params updated successfully. ("+version+" : "+paramCount+")");

    }

    /**
     * Falls back in stages. A missing or empty table is first filled from the asset file; then the
     * table is applied only if it holds at least paramCounter rows, and otherwise the asset is
     * parsed again. For example, with paramCounter 40 and 25 stored rows, the asset is loaded
     * instead. When the table had to be filled first, the same values reach SwingAnalyzer twice.
     * Any exception also ends in the asset path.
     */
    public int loadDB2Param() {

        try{

            init_DBmngr();
            Log.i(TAG, "@>> (BASE) LOADING PARAMS FROM DB: ");
            Log.i(TAG, "@>> (BASE) 1. Number of params in DB (READ) "+
                    ("(count = "+count_DBParam()+")"));

            if(count_DBParam() == 0) {

                close_DBmngr();

                updateLocal2Param(); //테이블이 없거나 빈 테이블일때 로컬 로딩으로  DB를 생성한다.
            }

            if(count_DBParam() >= paramCounter) {
                ArrayList<ParamConfig> params = (ArrayList<ParamConfig>) get_AllParam();

                int cnt = 0;
                for (int idx=0 ; idx<params.size() ; idx++) {
                    setAPIParam(params.get(idx));
                    cnt++;
                }

                close_DBmngr();
                Log.i(TAG, "@>> (BASE) Parameter config loaded from DB successfully."+("(" + cnt + ")"));

            } else {

                //=> 비상시에 local 시트를 이용해서 DB 및 세팅 로딩
                close_DBmngr();
                updateLocal2Param();
            }

        }catch (Exception e){

            try {
                close_DBmngr();
            } catch (Exception ce) {
            }

            updateLocal2Param();

            e.printStackTrace();

            Log.i(TAG, "@>> (BASE) ERROR: Loading local config.");
        }

        return 0;
    }

    /**
     * A parse failure after a complete download also makes downloadTunerStream return false, so
     * that case falls back to the database too.
     */
    public void getNewTuner() {

        if(Constants.CONTENT_TYPE == "TruMini") return;

        Log.i(TAG, "@>> (BASE) getNewTuner(...)");

        if(!isConnected()){

             Log.e(TAG, "@>> (BASE) Server connection failure for checking config parameter! Please check internet connection.");
             loadDB2Param();
             return;
        }

        Log.i(TAG, "@>> (BASE) Checking config parameter on Server... ("+TUNER_EXT_P+")");

        if(!downloadTunerStream(TUNER__NAME))
        {
            loadDB2Param();
        }

    }

    /**
     * Runs the transfer on a new thread and blocks the caller on the latch until that thread
     * finishes; the latch also makes the worker's write to tunerState visible here. Returns true
     * only when tunerState ends at 0.
     */
    boolean downloadTunerStream(String tunerName) {

        try{

            if(!isConnected()) {
                Log.i(TAG, "@>> (BASE) Server connection failure for checking config!");
                return false;
            }

            String srvPath = serverPath;
            CountDownLatch latch = new CountDownLatch(1);

            // run is overridden, so this thread runs the body once and never starts a message
            // loop.
            new HandlerThread("UIHandler") {
                @Override
                public void run() {

                    tunerState = -1;

                    HttpURLConnection urlConnection = null;
                    InputStream input = null;
                    try {
                        urlConnection = (HttpURLConnection)new URL(srvPath).openConnection();

                        // getContentLength connects and returns -1 when the server sends no
                        // length; that counts as a failure, so a reply without a length is never
                        // read.
                        int fileLength = urlConnection.getContentLength(); // connect

                        if(fileLength < 0) {
                            Log.e(TAG, "@>> (BASE) Parameter config loading error from SERVER!!!");
                            tunerState = -1;
                        } else {

                            Log.i(TAG, "@>> (BASE) Size of a parameter config to download: "+fileLength);

                            // allData is sized from the announced length. If more bytes arrive,
                            // arraycopy throws an exception that neither catch handles, and the
                            // thread ends through finally with tunerState still -1.
                            byte[] data = new byte[fileLength];
                            byte[] allData = new byte[fileLength];
                            input = urlConnection.getInputStream();

                            int total = 0;
                            int count = 0;
                            // read returns -1 at end of stream. With a length of 0 the buffer is
                            // empty, read returns 0 and the loop stops with total 0, which equals
                            // fileLength; the empty string then fails to parse, which gives -1.
                            while((count = input.read(data)) > 0){
                                System.arraycopy(data, 0, allData, total, count);
                                total += count;
                            }

                            input.close();
                            urlConnection.disconnect();

                            // A short read, such as 900 of 1000 bytes, is rejected without
                            // parsing.
                            if(fileLength == total) {
                                Log.i(TAG, "@>> (BASE) Parameter config downloaded from SERVER successfully. "+
                                        total+" bytes of "+fileLength);

                                String allString = new String(allData, "UTF-8");
                                tunerState = updateServer2Param(allString);
                            } else {
                                Log.i(TAG, "@>> (BASE) Parameter config download error from SERVER. "+
                                        total+" bytes of "+fileLength);
                                tunerState = -1;
                            }
                        }

                    } catch (MalformedURLException e) {
                        Log.e(TAG, "@>> (BASE) ERROR1: " + e.getMessage());
                        tunerState = -1;
                    } catch (IOException e) {
                        Log.e(TAG, "@>> (BASE) ERROR2: " + e.getMessage());
                        tunerState = -1;
                        e.printStackTrace();
                    } finally {

                        Log.i(TAG, "@>> (BASE) Tuner tread completed.");

                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException ce) {
                            }
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }

                        // Counting down in finally releases the waiting caller even after an
                        // exception.
                        latch.countDown();
                    }
                }
            }.start();
            latch.await();

        }catch (Exception e){
            e.printStackTrace();
        }

        if(tunerState == 0) {
            if(!PluginMain.isTestingTuner)
                Log.i(TAG, "@>> (BASE) tuner_State__ = " + tunerState);
            else
                Log.i(TAG, "@>> (BASE) tuner_State__ = " + tunerState + " " + serverPath);

            return true;
        } else {
            Log.e(TAG, "@>> (BASE) tuner_State__ = " + tunerState);

            return false;
        }
    }

    /**
     * Expects an object with a date string and a data array of clubs, each holding a param array
     * of id, value and description. Each entry goes to SwingAnalyzer as soon as it is parsed, so a
     * JSONException part way leaves the earlier entries applied but nothing written to the
     * database. Returns -1 in that case, and 0 after a full parse and database update.
     */
    public int updateServer2Param(String allString){

        try
        {
            Log.i(TAG, "@>> (BASE) UPDATING & LOADING PARAMS FROM SERVER: ");

            listOfEntries.clear();

            JSONObject jsonObject = new JSONObject(allString);

            String version = jsonObject.getString("date");

            JSONArray clubArray = jsonObject.getJSONArray("data");

            String jClub = "";
            JSONArray jParamArray;
            JSONObject aParam;

            int paramCount = 0;
            for(int i=0 ; i<clubArray.length() ; i++) {

                JSONObject subObject = clubArray.getJSONObject(i);

                jClub = subObject.getString("club");

                // 각 클럽의 파라미터를 한줄씩 추출
                jParamArray = subObject.getJSONArray("param");

                // 해당 클럽의 스윙정보로 파라미터를 업데이트한다.

                for(int j=0 ; j<jParamArray.length() ; j++) {

                    aParam = jParamArray.getJSONObject(j);
                    int id = aParam.getInt("id");
                    float value = (float)aParam.getDouble("value");
                    String desc = aParam.getString("description");

                    ParamConfig newParam = new ParamConfig(jClub, id, value, desc);

                    setAPIParam(newParam);

                    listOfEntries.add(newParam);

                    paramCount++;
                }
            }

            updateDBParam(version, paramCount, listOfEntries);

        } catch (JSONException e) {
            Log.e(TAG, "@>> (BASE) ERROR: Loading local JSON config. (JSONException)");
            return -1;
        }

        return 0;
    }

    /**
     * Parses the bundled asset the same way as updateServer2Param; errors are only logged, so the
     * result is always 0.
     */
    public int updateLocal2Param() {


        BufferedReader reader = null;

        try {

            reader = new BufferedReader(
                    new InputStreamReader(PluginMain.mUnityContext.getAssets().open("local_PHI_param_BALL.json")));

            String jsonString = new String();
            // Lines are joined without their line breaks, which JSON does not need between tokens.
            while(true){
                String buffer = reader.readLine();
                if(buffer == null)
                    break;

                jsonString += buffer;
            }

            Log.i(TAG, "@>> (BASE) UPDATING & LOADING PARAMS FROM LOCAL: ");

            listOfEntries.clear();

            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                String version = jsonObject.getString("date");

                JSONArray clubArray = jsonObject.getJSONArray("data");

                String jClub = "";
                JSONArray jParamArray;
                JSONObject aParam;

                int paramCount = 0;
                for(int i=0 ; i<clubArray.length() ; i++) {

                    JSONObject subObject = clubArray.getJSONObject(i);

                    jClub = subObject.getString("club");

                    // 각 클럽의 파라미터를 한줄씩 추출
                    jParamArray = subObject.getJSONArray("param");

                    // 해당 클럽의 스윙정보로 파라미터를 업데이트한다.

                    for(int j=0 ; j<jParamArray.length() ; j++) {

                        aParam = jParamArray.getJSONObject(j);

                        int id = aParam.getInt("id");
                        float value = (float)aParam.getDouble("value");
                        String desc = aParam.getString("description");

                        ParamConfig newParam = new ParamConfig(jClub, id, value, desc);

                        setAPIParam(newParam);

                        listOfEntries.add(newParam);

                        paramCount++;
                    }


                }

                updateDBParam(version, paramCount, listOfEntries);

            } catch (JSONException jex) {
                jex.printStackTrace();
                Log.i(TAG, "@>> (BASE) ERROR: Loading local JSON config. (JSONException)");
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            Log.i(TAG, "@>> (BASE) ERROR: Loading local ASSET config.");
        } finally {
            // The reader is closed on every path, and a failure while closing it is ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return 0;
    }

    /**
     * True only when an active network is reported as both available and connected; any exception
     * counts as offline.
     */
    public boolean isConnected()
    {
        boolean isConn = false;
        ConnectivityManager conMan;
        try{
            conMan = (ConnectivityManager) PluginMain.mUnityContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
            if (networkInfo != null
                    && networkInfo.isAvailable()
                    && networkInfo.isConnected()) {
                isConn = true;
            } else {
                isConn = false;
            }
        }catch (Exception ex)
        {
            Log.e(TAG, "@>> (BASE) Connectivity Exception: " + ex.getMessage());
            isConn = false;
        }

        return isConn;
    }
}
