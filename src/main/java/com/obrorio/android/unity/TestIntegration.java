/*
 * Static helpers that a Unity test scene calls to drive and inspect the Obrorio SDK: showing a
 * dialog, sending the app home, resetting, reporting state as JSON, and overriding the default
 * config URL through reflection. The two report methods, updateEventsInfo and updateAppList, take
 * a target object name and a method name and answer later through UnityPlayer.UnitySendMessage
 * rather than by a return value. updateEventsInfo starts an availability check for every
 * configured event, then posts a task to ObrorioThread that collects whichever callbacks have
 * finished by then. Several entry points need UnityObrorio.getCurrentActivity() to return a live
 * activity.
 */
package com.obrorio.android.unity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.webkit.WebView;

import com.obrorio.android.Obrorio;
import com.obrorio.android.ObrorioEvent;
import com.obrorio.android.configuration.Configuration;
import com.obrorio.android.internal.ObrorioThread;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class TestIntegration {

	static String TAG = "Obrorio.TestIntegration";
    /**
     * Counts calls to updateEventsInfo; each call copies the value only to tag its log line.
     */
    static int globalRefreshCounter = 0;
	
	public static void showDialog ()
	{
		Log.d(TAG, "showDialog");
		
		// The dialog has to be built on the UI thread, so the work is posted there and this method
		// returns before the dialog appears.
		UnityObrorio.getCurrentActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(UnityObrorio.getCurrentActivity());
				alert.setTitle("Rewards");
				alert.setMessage("No Rewards yet! Try another offer!");
				alert.setCancelable(true);

				// Display the dialog
				alert.show();
				
			}
		});
		
	}

	/** Send unity app to background **/
	public static void pauseApp() 
	{
		Log.d(TAG, "pauseApp");
		
        // An ACTION_MAIN intent in CATEGORY_HOME opens the launcher, which moves this app to the
        // background.
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        UnityObrorio.getCurrentActivity().startActivity(i);
	}
	
	/** Reset the Obrorio SDK **/
	public static void resetApp() 
	{
		Log.d(TAG, "resetApp");
		Obrorio.reset(true);
	}
	

	public static String getStateInfo()
	{
		Log.d(TAG, "getStateInfo");
		
		String returnRes;
		// Age and level are boxed, so a missing value becomes the text "null" through the
		// concatenation below; gender and profile are dereferenced, so a null there throws outside
		// the JSONException catch.
		Integer age = Obrorio.state.getAge(); 
		Integer level = Obrorio.state.getLevel();
		com.obrorio.android.State.Gender gender = Obrorio.state.getGender();
		com.obrorio.android.State.PayerProfile profile = Obrorio.state.getPayerProfile();
        Map<String, String> customs = Obrorio.state.allCustomParams();
		JSONObject statejo = new JSONObject();
		try {
			statejo.put("Age", "" + age);
			statejo.put("Level", "" + level);
			statejo.put("Gender", "" + gender.toString());
			statejo.put("Payer Profile", "" + profile.getValue());
			// The custom map is nested as a JSON object, so the output looks like
			// {"Age":"30",...,"Custom Params":{"k":"v"}}.
			statejo.put("Custom Params",new JSONObject(customs));
            returnRes = statejo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
            // Callers get this fixed text instead of JSON when a put fails, so they cannot assume
            // the result parses.
            returnRes = "Failed generating state string";
		}

        return returnRes;
	}
	
	public static void resetState() 
	{
		Log.d(TAG, "resetState");
	}

    /**
     * Returns the SSID only while the supplicant state maps to CONNECTED or OBTAINING_IPADDR;
     * Wi-Fi off, no connection info or any other state gives "NOT CONNECTED".
     */
    private static String getWifiName(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()){
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if(wifiInfo != null) {
                final NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                if (state == NetworkInfo.DetailedState.CONNECTED || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                    return wifiInfo.getSSID();
                }
            }
        }
        return "NOT CONNECTED";
    }

	public static void updateEventsInfo(final String methodName, final String objName)
	{
        // There is no synchronization here; the counter serves only as a label in the log line
        // below.
        globalRefreshCounter++;
        final int refreshCounter = globalRefreshCounter;
		Log.d(TAG, "updateEventsInfo " + refreshCounter + " " + methodName + " " + objName);

        try {

            Log.d(TAG, "updateEventsInfo inside");
            Set<String> events = UnityObrorio.getConfigEventNames();
            // Filled in event order and later shrunk by the posted task, so whatever is left in it
            // at the end is the events that had not yet answered.
            final ArrayList<IsAvailableCallback2> callbacks = new ArrayList<IsAvailableCallback2>();

            for (String eventName : events) {
                Log.d(TAG, "find availability for event " + eventName);
                // The answer arrives asynchronously in the callback, possibly after the posted
                // task below has already run.
                ObrorioEvent e = Obrorio.createEvent(eventName, null);
                IsAvailableCallback2 cb = new IsAvailableCallback2(e);
                e.isAvailable(cb);
                callbacks.add(cb);
            }

         // A StringBuffer, because it is appended to here and again from the ObrorioThread task.
         final StringBuffer status = new StringBuffer();

         try {
             // If the Wi-Fi lookup fails, the error is printed and the line is left out instead of
             // aborting the report.
             status.append("Wifi:    " + getWifiName(UnityObrorio.getCurrentActivity())+"\n");
         } catch (Exception e) {
             e.printStackTrace();
         }

         try {
             // Build time is taken from the timestamp of classes.dex inside the installed APK and
             // formatted with the default locale; any failure, including a missing entry, silently
             // drops the APP_VER line.
             ApplicationInfo ai = UnityObrorio.getCurrentActivity().getPackageManager().getApplicationInfo(UnityObrorio.getCurrentActivity().getPackageName(), 0);
             ZipFile zf = new ZipFile(ai.sourceDir);
             long time = zf.getEntry("classes.dex").getTime();
             String buildDateStr = SimpleDateFormat.getInstance().format(new Date(time));
             status.append("APP_VER: " + buildDateStr + "\n");
             zf.close();
         } catch (Exception e) {
         }


         status.append("SDK_VER: " + Obrorio.sdkVersion+"\n");
         status.append("APP_KEY: " + Obrorio.getAppKey()+"\n");
         status.append("SID:     " + Obrorio.getSid()+"\n");
         // Writes "null" when the game has no level set; otherwise the level as text.
         status.append("level:   " + new String(Obrorio.game.getLevel() == null ? "null" : Obrorio.game.getLevel() + "") + "\n");

         status.append("=== EVENTS ===\n");

                /*
                 * NOTE: We embed callbacks in another object to make sure
                 * it is not being garbage-collected before fired
                 */
            final ArrayList<IsAvailableCallback2> callbacksCopy = (ArrayList<IsAvailableCallback2>) callbacks.clone();
            // Runs later on the Obrorio thread. A callback that has not answered yet is skipped
            // and counted as missing.
            ObrorioThread.getInstance().post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Iterates the clone because removing from callbacks while iterating
                            // over it would throw ConcurrentModificationException.
                            for (IsAvailableCallback2 cb : callbacksCopy) {
                                if (!cb.done) continue;
                                callbacks.remove(cb);
                                if( !cb.e.getFullName().contains("UNDEFINED") ) { //skip undefined events
                                    status.append(cb.status);
                                }
                            }
                            // What is left in callbacks had not set done when this ran; for
                            // example, 5 events with 3 answered logs "missing 2 events".
                            Log.d(TAG, "events status calculated (missing " + callbacks.size() + " events)");
                            Log.v(TAG, "updateEventsInfo status"+status.toString());
                            // Sends the whole report to the named Unity object's method; events
                            // that answer after this point are not reported by this call.
                            UnityPlayer.UnitySendMessage(objName, methodName, status.toString());
                        }
                    }
            );
        } catch(Exception e){
            e.printStackTrace();
        }

	}


	/**
	 * Records one event's availability answer; done and status are plain fields written by the
	 * callback and read by the posted task.
	 */
	static class IsAvailableCallback2 implements ObrorioEvent.IsAvailableCallback {

		public boolean done;
		public String status;
        private final ObrorioEvent e;

        public IsAvailableCallback2(ObrorioEvent e) {
			this.e = e;
		}

		@Override
		public void isAvailableCallback(boolean isAvailable) {

			status = getEventStatus(e, isAvailable);
			done = true;
		}

        private String getEventStatus(ObrorioEvent e, boolean isAvailable) {
            // For example, an unavailable event whose full name is X gives "X is NOT available\n".
            String status = e.getFullName() + " is " + (isAvailable?"":"NOT ")+"available\n";
            return status;
        }

	}

    public static void setDefaultConfigURL(String default_config_url) {
        Log.d(TAG, "set default config " + default_config_url);

            try {
                // Overwrites the private static DEFAULT_CONFIG_URL of Configuration through
                // reflection; if the field is missing or cannot be set, the exception is printed
                // and the old value stays.
                Field f = Configuration.class.getDeclaredField("DEFAULT_CONFIG_URL");
                f.setAccessible(true);

                f.set(null, default_config_url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        UnityObrorio.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // clearCache(true) also clears the cache files on disk, and a WebView has to be
                // created on the UI thread, which is why this runs through runOnUiThread.
                new WebView(UnityObrorio.getCurrentActivity()).clearCache(true);
            }
        });

    }


    public static void updateAppList(final String methodName, final String objName, final boolean isProduction) {
        Log.d(TAG, "updateAppList");

        // The download runs on a new thread because Android rejects network I/O on the main
        // thread; the result goes back to Unity as a message.
        new Thread(
        new Runnable() {
          public void run() {
        try {
            // The query parameter is env=prod when isProduction is true, otherwise env=dev.
            String url = "http://tools.sdk.example/html/sdk3/app_list.php?env=" + (isProduction ? "prod" : "dev");
            String data = downloadUrl(url);
            Log.d(TAG, data);
            // downloadUrl returns null on failure, and that null is passed on to Unity as the
            // message.
            UnityPlayer.UnitySendMessage(objName, methodName, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

          }
        }).start();
    }

    /**
     * Reads the whole response line by line and joins the lines without separators, so line breaks
     * are lost; returns null on a malformed URL or an I/O error.
     */
    private static String downloadUrl(String myurl) {

        try {
            try {
                URL url = new URL(myurl);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                try {
                String str;
                StringBuffer buff = new StringBuffer();
                while ((str = in.readLine()) != null) {
                    buff.append(str);
                }
                return buff.toString();
                } finally {
                // Closes the reader both after a normal return and when reading throws.
                in.close();
                }
            }
            catch (MalformedURLException e) {
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
