/*
 * Checks whether Bluetooth and location are switched on, and whether the app holds each permission
 * in SharedData.REQUIRED_PERMISSION_LIST, reporting any failure as -1. An instance comes from
 * initInstance, which stores the activity and its application context. Every other method reads
 * mContext or mActivity, so setActivity must have run first. checkDeviceState combines the private
 * Bluetooth and location probes and sends one broadcast for each disabled feature. askPermission
 * requests the missing permissions, and checkAppPermissions only sorts and logs the denied ones.
 */
package com.bellavia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.plugin.Shared;
import com.plugin.SharedBLe;
import com.plugin.SharedData;

import java.util.ArrayList;
import java.util.List;

public class BLeLocation {
	
	private Activity mActivity = null;
	private Context mContext = null;
    
    // ==============================================
    // METHODS
    public static BLeLocation initInstance(final Activity activity) {
    	BLeLocation bleLoc = null;

        try {
        	Log.v("(API)_JAVA", Shared._func_("BLePermn") + "Initiating BLe & Location instance...");
        	
        	bleLoc = new BLeLocation();
            bleLoc.setActivity(activity);
        } catch (final Exception e) {
            Log.e("(API)_JAVA", Shared._func_("BLePermn") + e.getMessage());
            return null;
        }
        
        return bleLoc;
    }
    
    public void setActivity(Activity activity) {
    	mActivity = activity;
    	// The application context is used for permission checks, broadcasts and the location
    	// service.
    	mContext = mActivity.getApplicationContext();
    }
    
    // Возвращает -1 если блютуз неактивный или местоположение выключено
	public int checkDeviceState(final int bleIndx) {
		
		String curDevice = SharedBLe.getArrayDeviceName(bleIndx);
		
		int stateBle = checkDeviceBleState();
		int stateLoc = checkDeviceLocaltionState();

		// Проверка блютуза
		if (stateBle != -1) {
			if (SharedData.debugBLeLocation)
				Log.d("(API)_JAVA", "OK. Device bluetooth enabled.");
		}
		else {
			if (SharedData.debugBLeLocation)
				Log.e("(API)_JAVA", "ERROR! Device bluetooth not enabled.");
			
			broadcastUpdate(curDevice, "Dev_ACTN_BLe_DISABLED");
		}
		
		// Проверка локации
		if (stateLoc != -1) {
			if (SharedData.debugBLeLocation)
				Log.d("(API)_JAVA", "OK. Device location service enabled.");
		}
		else {
			if (SharedData.debugBLeLocation)
				Log.e("(API)_JAVA", "ERROR! Device location not enabled.");

			broadcastUpdate(curDevice, "Dev_ACTN_Loc_DISABLED");
		}
		
		if (stateBle == -1 || stateLoc == -1)
			return -1;
		
		return 0;
	}
	
	/**
	 * The raw action string is the intent action, and the device name travels in the "error_dev"
	 * extra, so receivers must register for these exact action strings.
	 */
	private void broadcastUpdate(String curDevice, String action) {
		final Intent intent = new Intent(action);
		intent.putExtra("error_dev", curDevice);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Requests nothing when every listed permission is already granted; the user's answer arrives
	 * asynchronously in the activity with request code 1.
	 */
	public void askPermission() {
		
		// Check permissions
		final List<String> missingList = new ArrayList<>();
		for (String permission : SharedData.REQUIRED_PERMISSION_LIST) {
			// All missing permissions are asked for in one request, using request code 1.
			if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED)
				missingList.add(permission);
		}
		if (!missingList.isEmpty())
			ActivityCompat.requestPermissions(mActivity, missingList.toArray(new String[0]), 1);
	}
	
	/**
	 * Each denied permission goes into one of two lists. From Android M on, a permission for which
	 * the activity would not show a rationale goes into the list logged as never-ask-again, and
	 * the rest go into the plain denied list. Below M every denied permission is plain denied.
	 * Example: two denied permissions, one with a rationale, put one entry in each list and return
	 * -1.
	 */
	public int checkAppPermissions() {
		
		final List<String> appPermDeniedList = new ArrayList<>();
		final List<String> appPermShowAgainList = new ArrayList<>();
		
		int ret = 0;

		for (String permission : SharedData.REQUIRED_PERMISSION_LIST) {
			if (ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_DENIED) {
				
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					
					if (!mActivity.shouldShowRequestPermissionRationale(permission))
						appPermShowAgainList.add(permission);
					else
						appPermDeniedList.add(permission);
				}
				else
					appPermDeniedList.add(permission);

			}
		}
		
		// Debug
		if (!appPermDeniedList.isEmpty()) {
			for (String str : appPermDeniedList)
				Log.e("(API)_JAVA", str + " : PERMISSION DENIED 1");
			
			Log.e("(API)_JAVA", "ERROR! Please make sure that the required permission for application is enabled.");
		}
		
		if (!appPermShowAgainList.isEmpty()) {
			for (String str : appPermShowAgainList)
				Log.e("(API)_JAVA", str + " : PERMISSION DENIED & NEVER ASK AGAIN 2");

			Log.e("(API)_JAVA", "ERROR! Please make sure that the required permission for application is enabled in Android OS Settings.");
		}
		
		if (!appPermDeniedList.isEmpty() || !appPermShowAgainList.isEmpty())
			ret = -1;
		
		return ret;
	}
	
	/**
	 * A null default adapter means the device has no Bluetooth. The adapter must be both enabled
	 * and in STATE_ON, so an adapter that is still turning on counts as -1.
	 */
	private int checkDeviceBleState() {
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
		if (bluetoothAdapter == null)
			return -1;

		return (bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON ? 0 : -1);
	}	
	
	/**
	 * Location counts as on if either the GPS or the network provider is enabled. For example, GPS
	 * false and network true gives 0. A provider query that throws is logged and treated as
	 * disabled for that provider only.
	 */
	private int checkDeviceLocaltionState() {
		
		boolean gpsEnabled = false;
		boolean networkEnabled = false;

		final LocationManager locManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		
		try {
			// Определить включен ли GPS
			gpsEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		catch (Exception e) {
			Log.e("(API)_JAVA", "ERROR! checkDeviceLocaltionState(...) 1");
		}

		try {
			// Определить включена ли сеть
			networkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch (Exception e) {
			Log.e("(API)_JAVA", "ERROR! checkDeviceLocaltionState(...) 2");
		}
		
		return (!gpsEnabled && !networkEnabled ? -1 : 0);
	}
}
