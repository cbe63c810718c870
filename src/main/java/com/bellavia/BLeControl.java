/*
 * Runs one BLE device slot, index 0 of the static SharedBLe.bLeDeviceArray, for a Unity plugin.
 * initInstance binds an Activity, then startAgent creates the location helper, the device object
 * and the NativeLib object, resets the slot's state and registers a broadcast receiver. The
 * receiver turns per-device intent actions into an enum. Connection actions update the shared slot
 * flags, notify Main when _UPGRADE_ is set and send tagged status strings through PluginMain; data
 * actions pass the raw bytes on. Commands go out only while the slot's connected flag is true, and
 * connectBLeDevice needs the mBLeLocation that startAgent creates.
 */
package com.bellavia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.lanvazo.golfinunityplugin.PluginMain;
import com.plugin.EventID;
import com.plugin.EventType;
import com.plugin.Main;
import com.plugin.NativeLib;
import com.plugin.Shared;
import com.plugin.SharedBLe;
import com.plugin.SharedData;

/**
 * Instance methods hold only the Activity-derived handles, the location helper and the battery
 * timer; all per-device state is read from and written to SharedBLe.bLeDeviceArray, which other
 * classes share.
 */
public class BLeControl {
	// Properties
	private BLeControl		mInstance			= null;
	/**
	 * mActivity, mContext and mPackageMngr are set together by setActivity and tested together by
	 * checkActivity.
	 */
	private PackageManager	mPackageMngr		= null;
	private Activity		mActivity			= null;
	private Context			mContext			= null;

	/**
	 * Created lazily by startAgent and used without a null test by connectBLeDevice, so startAgent
	 * must run first.
	 */
	private BLeLocation		mBLeLocation		= null;
	/**
	 * At most one live timer: a CONNECTED action cancels and replaces it, and a DISCONNECTED
	 * action cancels it and sets it to null.
	 */
	private CountDownTimer	mBatteryTimer		= null;

	// ========================= BLe Control ========================= //
	//	[START] INSTANCE
	public static BLeControl initInstance(Activity activity) {
		// Any exception, such as a null activity failing at getApplicationContext inside
		// setActivity, is logged and turns into a null return.
		try{                                                 				
			Log.v("(API)_JAVA", Shared._func_("BLeControl") + "Initiating BLe control instance...");

			BLeControl i = new BLeControl();
			i.setActivity(activity);
			// Self-reference; startAgent overwrites it with the instance the caller passes.
			i.mInstance = i;	
			
			if (SharedData.debugAgent) {
				Log.v("(API)_JAVA", Shared._func_("BLeControl") + "Initiated Agent instance. (" + i.mInstance.toString() + ")");
			}
			return i;		
		}     
		catch (Exception e) {
			Log.e("(API)_JAVA", Shared._func_("BLeControl") + e.getMessage());
			return null;
		}
	}
	public void startAgent(BLeControl self) { 

		try {  		
			// A failed activity check is only logged; setup continues below either way.
			if (checkActivity() != 0) {
				Log.e("(API)_JAVA", Shared._func_("BLeControl") + "ERROR!");
			}
			else if (SharedData.debugPlugin) {
				Log.v("(API)_JAVA", Shared._func_("BLeControl") + "OK. mActivity   : " + getActivity().toString());
				Log.v("(API)_JAVA", Shared._func_("BLeControl") + "OK. mContext    : " + getContext().toString());
				Log.v("(API)_JAVA", Shared._func_("BLeControl") + "OK. mPackageMngr: " + getPackageManager().toString());
			}

			this.mInstance = self;

			// > Initial BLe Location 
			if (mBLeLocation == null) {
				// Kept across repeated startAgent calls; only the first call creates it.
				mBLeLocation = BLeLocation.initInstance(mActivity);
			}

			Log.e("(API)_JAVA", SharedData.__func__() + "startAgent -------------------------------------- 1");
			
			// > Initial BLe Device 
			if (SharedBLe.bLeDeviceArray[0].bLeDeviceObj == null) {
				// Only slot 0 is built here, with its index and name taken from
				// SharedData.bLeDeviceInfo[0].
				SharedBLe.bLeDeviceArray[0].bLeDeviceObj = new BLeDevice(SharedData.bLeDeviceInfo[0].indx, SharedData.bLeDeviceInfo[0].name);				
			}

			// > Initial BLe State
			SharedBLe.bLeDeviceArray[0].bLeDeviceName = SharedData.bLeDeviceInfo[0].name;
			// The flags are reset even when the device object already existed, so a restart always
			// begins from Idle, not scanning and not connected.
			SharedBLe.bLeDeviceArray[0].bLeDeviceState = SharedData.BLeState.ENUM_STATE_Idle;
			SharedBLe.bLeDeviceArray[0].isBLeScanning = false;
			SharedBLe.bLeDeviceArray[0].isBLeConnected = false;
			SharedBLe.bLeDeviceArray[0].bLeFwVersion = "";
			SharedBLe.bLeDeviceArray[0].bLeMacAddress = "";		
			
			// > Apply initialized BLe information
			SharedBLe.bLeDeviceArray[0].bLeDeviceObj.initInstance(mActivity, SharedBLe.bLeDeviceArray[0].bLeDeviceObj, SharedBLe.bLeDeviceArray[0].bLeDeviceName);

			// > Initial NativeLib 
			if (SharedBLe.bLeDeviceArray[0].nativeLibObj == null) {
				// The existing NativeLib is kept, but the next two lines overwrite its name and
				// index every time.
				SharedBLe.bLeDeviceArray[0].nativeLibObj = new NativeLib(0, SharedData.bLeDeviceInfo[0].name);
			}
			// The slot name must be set before setBroadcastReceiver runs, because the receiver's
			// action strings are built from bLeDeviceName.
			SharedBLe.bLeDeviceArray[0].nativeLibObj.BLe_DeviceName = SharedData.bLeDeviceInfo[0].name;
			SharedBLe.bLeDeviceArray[0].nativeLibObj.BLe_DeviceIndx = SharedData.bLeDeviceInfo[0].indx;
			
			Log.e("(API)_JAVA", SharedData.__func__() + "startAgent -------------------------------------- 2");

			// > Initial Receiver 
			setBroadcastReceiver();			
		} 
		catch (Exception e) {
			// If an earlier step throws, the later steps are skipped, including receiver
			// registration, and the caller gets no signal beyond this log.
			Log.e("(API)_JAVA", Shared._func_("BLeControl") + e.getMessage());
		}
	}
	//	[RESET]	BLe device information
	public void clearDeviceInfo(String name) {

		// The position found by name is used for both SharedBLe.bLeDeviceArray and
		// SharedData.bLeDeviceInfo, so the two arrays must list devices in the same order.
		int bLePostionInArray = SharedBLe.getArrayDeviceIndx(name);		

		// > Create BLe device object if missing
		if (SharedBLe.bLeDeviceArray[bLePostionInArray].bLeDeviceObj == null) {
			SharedBLe.bLeDeviceArray[bLePostionInArray].bLeDeviceObj = new BLeDevice(SharedData.bLeDeviceInfo[bLePostionInArray].indx, SharedData.bLeDeviceInfo[bLePostionInArray].name);
		}

		// > Initial BLe 
		SharedBLe.bLeDeviceArray[bLePostionInArray].bLeDeviceName = SharedData.bLeDeviceInfo[bLePostionInArray].name;
		// Resets the same fields as startAgent, but leaves the device object's initInstance and
		// the NativeLib untouched.
		SharedBLe.bLeDeviceArray[bLePostionInArray].bLeDeviceState = SharedData.BLeState.ENUM_STATE_Idle;
		SharedBLe.bLeDeviceArray[bLePostionInArray].isBLeScanning = false;
		SharedBLe.bLeDeviceArray[bLePostionInArray].isBLeConnected = false;
		SharedBLe.bLeDeviceArray[bLePostionInArray].bLeFwVersion = "";
		SharedBLe.bLeDeviceArray[bLePostionInArray].bLeMacAddress = "";	

	}
	//	[START]	BLe Device Connection
	public void connectBLeDevice(int bLeIdx) {

		
		// The checks run in order: this slot scanning, any slot scanning, already connected,
		// activity handles missing, BLE or location off. The device start is reached only when
		// every check passes.
		if (isBLeScanning(bLeIdx)) {
			SharedData.warningMessage(mContext, bLeIdx, "WARNING! Scanning BLe device in process. Please wait.");
		}
		else if (isBLeScanning()) {
			// The bound of 1 means only slot 0 is inspected, as in isBLeScanning().
			for (int i = 0; i < 1; i++) {
				if (SharedBLe.bLeDeviceArray[i].isBLeScanning) {
					SharedData.warningMessage(mContext, getDeviceName(i), "WARNING! Scanning BLe device in process. Please wait.");
					break;
				}
			}			
		}
		else if (isBLeConnected(bLeIdx)) {
			// A connected slot must be cleared by a DISCONNECTED broadcast before a new start is
			// allowed.
			SharedData.warningMessage(mContext, bLeIdx, "WARNING! BLe device already connected. Please disconnect first.");
		}
		else if (checkActivity() == -1) {
			// Activity, context or package manager missing; checkActivity() already logged it
		}		
		else if (mBLeLocation.checkDeviceState(bLeIdx) != -1) {		

			if (SharedData.debugPlugin) {
				SharedData.debugMessage("(API)_JAVA", bLeIdx, "OK. Device BLe & Location service enabled.");
			}

			// > BLe device process
			if (SharedData.debugPlugin) {
				SharedData.debugMessage("(API)_JAVA", bLeIdx, "BLeDevice.start(...) RUNNING...");
			}
			// > Request permissions
			mBLeLocation.askPermission();

			// The permission result is read right after askPermission; any value other than -1
			// counts as granted.
			if (mBLeLocation.checkAppPermissions() != -1) {					
				// The state is set to Idle just before start so the broadcasts that follow move it
				// on from Idle.
				setBLeState(bLeIdx, SharedData.BLeState.ENUM_STATE_Idle);
				SharedBLe.bLeDeviceArray[bLeIdx].bLeDeviceObj.start();	
			}
			else {
				// The permission-denied path leaves the state and flags untouched.
				SharedData.errorMessage(mContext, bLeIdx, "ERROR! Permission for application is denied.", true);
			}
		}
		else {
			// Reached when checkDeviceState returns -1.
			SharedData.errorMessage(mContext, bLeIdx, "ERROR! Device BLe or Location not enabled.", true);
		}
	}
	//	[STOP]	BLe Device Connection
	public void disconnectBLeDevice(int bLeIdx) {

		// The stop command goes through sendCommand. When the slot is not connected it returns -1,
		// the error has already been reported, and disconnect is skipped.
		if (cmdBLeStopMotion(bLeIdx) != 0) {
			return;
		}

		// The connected flag is read again after the pause rather than reusing the earlier result
		// from sendCommand.
		SharedData.delayProcess(500);
		if (isBLeConnected(bLeIdx)) {
			SharedBLe.bLeDeviceArray[bLeIdx].bLeDeviceObj.disconnect();
		}
		else {
			// Reached only if the connected flag changed to false during the pause.
			SharedData.errorMessage(mContext, bLeIdx, "-", true);
		}
		
		
	}
	//	[GET] 	PackageManager
	public PackageManager getPackageManager() {
		return mPackageMngr;
	}
	//	[GET]	Context
	public Context getContext() {		
		return mContext;
	}





	// ============================ Commands ========================= //
	//	Command battery from device
	public int cmdBLeBattery(int bLeIdx) {
		// Returns sendCommand's result: 0 when the bytes were handed to the device object, -1 when
		// not connected.
		return sendCommand(bLeIdx, SharedData.cmd__Battery_Lvl);
	}

	/**
	 * Used by disconnectBLeDevice as a gate: a non-zero result aborts the disconnect.
	 */
	public int cmdBLeStopMotion(int bLeIdx) {
		return sendCommand(bLeIdx, SharedData.cmd____Stop_Snsr);
	}


	// ================== Handling BLe packets of data =============== //
	// ------------ 		BLe Device Connection State 	 ----------- //
	//	RX actions from BLe Device Connection State	
	private void actionBLeConnectionState(Intent intent, SharedData.ENUM_IntentStr actnENUM) {

		// Works in two passes. The first updates the shared slot state and Main events. The
		// second, an else-if chain, sends one PluginMain status string and manages the battery
		// timer. IN_SCANNING and IN_CONNECTED match no branch in either pass.
		String bLeDeviceName = "";
		bLeDeviceName = intent.getStringExtra("CONTENT_DEVICE_NAME");
		SharedData.getIntentStrMsg(bLeDeviceName, actnENUM);
		
		SharedData.getPcktHeader(bLeDeviceName, SharedData.ENUM_MessageHeader.ENUM_Head______BLE);
		SharedData.getMessageFooter(SharedData.ENUM_MessageHeader.ENUM_Head______BLE);		

		// --- SCANNING STATE
		// ---------------------------------------------------------------- //
		if ((actnENUM == SharedData.ENUM_IntentStr.ENUM_ACTN_____SCANNING) &&
			(!isBLeScanning(bLeDeviceName))) {
			
			// The scanning flag and the Main event fire only on the first SCANNING action;
			// repeated ones only refresh the state below.
			if (Main._UPGRADE_) {
				Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe____SCANNING, "", "");	
			}
            setBLeScanning(bLeDeviceName, true);
		}
		// The state is set to Scanning on every SCANNING action, whether or not the flag was
		// already set.
		if (actnENUM == SharedData.ENUM_IntentStr.ENUM_ACTN_____SCANNING) {
			setBLeState(bLeDeviceName, SharedData.BLeState.ENUM_STATE_Scanning);			
		}
		// --- FOUND STATE
		// ---------------------------------------------------------------- //
		if (actnENUM == SharedData.ENUM_IntentStr.ENUM_ACTN________FOUND) {
			
			if (Main._UPGRADE_) {
				Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe_______FOUND, "", "");	
			}
			setBLeState(bLeDeviceName, SharedData.BLeState.ENUM_STATE_Found);    		
		}
		// --- 	NOT FOUND STATE
		// ---------------------------------------------------------------- //
		if (actnENUM == SharedData.ENUM_IntentStr.ENUM_ACTN____NOT_FOUND) {
			
			if (Main._UPGRADE_) {
				Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___NOT_FOUND, "", "");
			}
			Log.e("(API)_JAVA", "- (" + bLeDeviceName + ")");
			// clearDeviceInfo sets the state to Idle and clears both flags, and the next line
			// overrides the state, so the slot ends as NotFound, not scanning and not connected.
			clearDeviceInfo(bLeDeviceName);
			setBLeState(bLeDeviceName, SharedData.BLeState.ENUM_STATE_NotFound);     		
		}
		// --- CONNECTING STATE
		// ---------------------------------------------------------------- //
		if (actnENUM == SharedData.ENUM_IntentStr.ENUM_ACTN___CONNECTING) {
			
			if (Main._UPGRADE_) {
				Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe__CONNECTING, "", "");	
			}
			setBLeState(bLeDeviceName, SharedData.BLeState.ENUM_STATE_Connecting); 
		}
		// --- CONNECTED STATE
		// ---------------------------------------------------------------- //
		if (actnENUM == SharedData.ENUM_IntentStr.ENUM_ACTN____CONNECTED) {               

			// The name comes from the BLeDevice object, not the shared slot's bLeDeviceName, and
			// it is the one passed to Main's CONNECTED event.
			String deviceName =  getDeviceName(bLeDeviceName);					
			getDeviceAddress(bLeDeviceName);					

			if (Main._UPGRADE_) {
				Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___CONNECTED, "", deviceName);	
            } 		
			setBLeState(bLeDeviceName, SharedData.BLeState.ENUM_STATE_Connected);                    
			// sendCommand and the battery timer depend on this flag, so it must be set before
			// commands are accepted.
			setBLeConnected(bLeDeviceName, true);

			if (SharedData.debugAgent) {
				Log.d("(API)_JAVA", SharedData.__func__() + " Return value (CODE:00001) -> 0");
			}
			Log.i("(API)_JAVA", "Connected device Name    -> " + getDeviceName(bLeDeviceName));
			Log.i("(API)_JAVA", "Connected device Address -> " + getDeviceAddress(bLeDeviceName));	

		}
		// --- DISCONNECTED STATE
		// ---------------------------------------------------------------- //
		if (actnENUM == SharedData.ENUM_IntentStr.ENUM_ACTN_DISCONNECTED) {				
			
			if (Main._UPGRADE_) {
				Main.mInstance.evntBcst2Lib(EventType._EVNT__BLUETOOTH, EventID._BLe___DISCONNED, "", "");
			}
			setBLeState(bLeDeviceName, SharedData.BLeState.ENUM_STATE_Disconnected);                                                
			// The first pass does not clear the scanning flag here; the second pass clears it for
			// slot 0 only.
			setBLeConnected(bLeDeviceName, false);
		} 


		// Second pass: exactly one status string per action, and the chain order matches the first
		// pass.
		if (actnENUM == SharedData.ENUM_IntentStr.ENUM_ACTN_____SCANNING) {
			PluginMain.SendMsgToApp("<BTST>|LANVAZO_EX_SCANNING|</BTST>");
		}
		// --- FOUND STATE
		// ---------------------------------------------------------------- //
		else if (actnENUM == SharedData.ENUM_IntentStr.ENUM_ACTN________FOUND) {
			PluginMain.SendMsgToApp("<BTST>|LANVAZO_EX_FOUND|</BTST>");
		} 
		// --- NOT FOUND STATE
		// ---------------------------------------------------------------- //		
		else if (actnENUM == SharedData.ENUM_IntentStr.ENUM_ACTN____NOT_FOUND) {
			PluginMain.SendMsgToApp("<BTST>|LANVAZO_EX_NOT_FOUND|</BTST>");
		} 
		// --- CONNECTING STATE
		// ---------------------------------------------------------------- //
		else if (actnENUM == SharedData.ENUM_IntentStr.ENUM_ACTN___CONNECTING) {
			PluginMain.SendMsgToApp("<BTST>|LANVAZO_EX_CONNECTING|</BTST>");
		} 
		// --- CONNECTED STATE
		// ---------------------------------------------------------------- //
		else if (actnENUM == SharedData.ENUM_IntentStr.ENUM_ACTN____CONNECTED) {

			// The CONNECTED message has an extra field, unlike the other status strings.
			PluginMain.SendMsgToApp("<BTST>|LANVAZO_EX_CONNECTED"+ "|" + "LANVAZO_EX" + "|</BTST>");
			final int[] min = {0};

			// Request the battery level every minute, restarting until disconnected
			if (mBatteryTimer != null) {
				// Cancelling first keeps repeated CONNECTED actions from stacking several battery
				// timers.
				mBatteryTimer.cancel();
			}
			// Covers 120000 ms in steps of 60000 ms, so it asks for battery about once a minute.
			// onFinish restarts it, so the requests repeat until a DISCONNECTED action cancels it.
			mBatteryTimer = new CountDownTimer(2*60000, 60000) {
				public void onTick(long millisUntilFinished) {
					min[0]+=1;
					// Goes through PluginMain.Instance.mBLeControl and fixed slot 0 rather than
					// the device named in the intent.
					PluginMain.Instance.mBLeControl.cmdBLeBattery(0);

				}
				public void onFinish() {
					// Re-arms this same timer object, so mBatteryTimer still points at the running
					// timer and can be cancelled.
					start();
					min[0] = 0;

				}
			}.start();
		}
		// --- DISCONNECTED STATE
		// ---------------------------------------------------------------- //
		else if (actnENUM == SharedData.ENUM_IntentStr.ENUM_ACTN_DISCONNECTED) { 
			// Clears slot 0's scanning flag whatever device name the intent carried.
			SharedBLe.bLeDeviceArray[0].isBLeScanning = false;
			if (mBatteryTimer != null) {
				mBatteryTimer.cancel();
				// Set to null so the next CONNECTED action builds a new timer.
				mBatteryTimer = null;
			}
			PluginMain.SendMsgToApp("<BTST>|LANVAZO_EX_DISCONNECTED|</BTST>");
		}		

	}   
	//	RX command data from BLe Device Data Available
	private void actionBLeDataAvailable(Intent intent) {

		byte[] data = null;						

		// The data extra's key is not fixed: it is the per-device EXTRA_DATA action string built
		// from this name.
		String name = intent.getStringExtra("CONTENT_DEVICE_NAME");
		String action = SharedData.getIntentStr(name, SharedData.ENUM_IntentStr.ENUM_ACTN___EXTRA_DATA);	

		// The byte array must be present; the upgrade path reads data.length.
		data = intent.getByteArrayExtra(action);	

		// Unity plugin
		PluginMain.parseReceivedDataEx(data);

		// Java Library (Upgrade)
		if (Main._UPGRADE_) {
    		// The same buffer goes to both consumers, the Unity parser first and then Main.
    		Main.mInstance.loadRawData(data, data.length);
		}
	}



	// ============================= Controllers ===================== //
	// --- SEND COMMAND TO REMOTE BLE DEVICE
	// --------------------------------------------------------------------
	public int sendCommand(int bLeIdx, byte[] command) {

		// Relies only on the connected flag kept by the broadcast handler; there is no separate
		// link check.
		if (isBLeConnected(bLeIdx)) {
			
			// A return of 0 means the bytes were passed to sendToDevice, not that the device
			// acknowledged them.
			SharedBLe.bLeDeviceArray[bLeIdx].bLeDeviceObj.sendToDevice(command);
			return 0;
		}
		else {	
			//-- request send callback -> disconnected status
			String deviceName = SharedBLe.getArrayDeviceName(bLeIdx);
			SharedData.errorMessage(mContext, deviceName, "-", true);			
			SharedData.getIntentStrMsg(deviceName, SharedData.ENUM_IntentStr.ENUM_ACTN_DISCONNECTED);
			SharedData.getPcktHeader(deviceName, SharedData.ENUM_MessageHeader.ENUM_Head______BLE);
			SharedData.getMessageFooter(SharedData.ENUM_MessageHeader.ENUM_Head______BLE);
			return -1;
		}

	}


	// =============================== [ Set Parameter ] ============= //
	//	[SET]	Activity
	private void setActivity(Activity activity) {

		// A null activity throws here, which initInstance catches.
		mActivity = activity;
		// The receiver is later registered on this application context rather than on the Activity
		// itself.
		mContext = mActivity.getApplicationContext();
		mPackageMngr = mActivity.getApplicationContext().getPackageManager();
	}
	//	[SET]	Broadcast Receiver
	private void setBroadcastReceiver() {

		String action = null;
		// Collects ten actions per slot, each built from the slot's bLeDeviceName, for every entry
		// of the array, not just slot 0.
		IntentFilter intentFilter = new IntentFilter();

		// > Register the actions of every BLe device
		for (SharedBLe.BLeDeviceClass arr : SharedBLe.bLeDeviceArray) {

			action = SharedData.getIntentStr(arr.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN_____SCANNING);            
			intentFilter.addAction(action);
			action = SharedData.getIntentStr(arr.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN__IN_SCANNING);            
			intentFilter.addAction(action);            
			action = SharedData.getIntentStr(arr.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN________FOUND);            
			intentFilter.addAction(action);
			action = SharedData.getIntentStr(arr.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN____NOT_FOUND);            
			intentFilter.addAction(action);
			action = SharedData.getIntentStr(arr.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN___CONNECTING);            
			intentFilter.addAction(action);
			action = SharedData.getIntentStr(arr.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN____CONNECTED);            
			intentFilter.addAction(action);
			action = SharedData.getIntentStr(arr.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN_IN_CONNECTED);            
			intentFilter.addAction(action);
			action = SharedData.getIntentStr(arr.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN_DISCONNECTED);            
			intentFilter.addAction(action);
			action = SharedData.getIntentStr(arr.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN___DISCOVERED);            
			intentFilter.addAction(action);
			action = SharedData.getIntentStr(arr.bLeDeviceName, SharedData.ENUM_IntentStr.ENUM_ACTN_________DATA);            
			intentFilter.addAction(action);
		}	

		// DISCOVERED is registered in the filter but falls to the default case and is ignored.
		BroadcastReceiver r = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();							
				String bLeDeviceName = intent.getStringExtra("CONTENT_DEVICE_NAME");						
				// Maps the device name and action string back to the enum; the switch below routes
				// on it.
				SharedData.ENUM_IntentStr actnENUM = SharedData.getIntentENUM(bLeDeviceName, action);                

				switch (actnENUM) { 
					case ENUM_ACTN_____SCANNING:
					case ENUM_ACTN__IN_SCANNING:

					case ENUM_ACTN________FOUND:
					case ENUM_ACTN____NOT_FOUND:

					case ENUM_ACTN___CONNECTING:
					case ENUM_ACTN____CONNECTED:
					case ENUM_ACTN_IN_CONNECTED:
					case ENUM_ACTN_DISCONNECTED:

						// All connection-state cases share one handler, which branches on actnENUM
						// itself.
						actionBLeConnectionState(intent, actnENUM);
						break;

					case ENUM_ACTN_________DATA:						
						actionBLeDataAvailable(intent);
						break;

					default:
						break;            
				}

			}

		};

		// Every startAgent call reaching here registers another receiver on the application
		// context.
		registerReceiver(r, intentFilter);        
	}
	//	[SET]	BLe Device State
	private void setBLeState(String name, SharedData.BLeState BLeState) {

		// Name-based variant: looks up the position first, then writes the state there.
		int position = SharedBLe.getArrayDeviceIndx(name);
		SharedBLe.bLeDeviceArray[position].bLeDeviceState = BLeState;

	}
	//	[SET]	BLe Device State
	private void setBLeState(int index, SharedData.BLeState BLeState) {
		// Index-based variant: writes without any lookup, so the index must be within the array.
		SharedBLe.bLeDeviceArray[index].bLeDeviceState = BLeState;
	}
	//	[SET]	BLe Device "Scanning" 
	private void setBLeScanning(String deviceName, boolean Scanning) {

		// Used only when the first SCANNING action arrives; stop paths write the flag directly or
		// through clearDeviceInfo.
		int BLePositionInArray = SharedBLe.getArrayDeviceIndx(deviceName);
		SharedBLe.bLeDeviceArray[BLePositionInArray].isBLeScanning = Scanning;
	}
	//	[SET]	BLe Device "Connected" 
	private void setBLeConnected(String deviceName, boolean Connected) {
		// Written only by the CONNECTED and DISCONNECTED branches of the connection-state handler.
		int BLePositionInArray = SharedBLe.getArrayDeviceIndx(deviceName);
		SharedBLe.bLeDeviceArray[BLePositionInArray].isBLeConnected = Connected;
	}



	// ================================ [ Get Parameter ] ============ //
	//	[GET] 	Activity
	private Activity getActivity() {			
		return mActivity;
	}
	//	[GET] 	BLe device Object
	private BLeDevice getBLeDeviceObj(String deviceName) {


		int BLePositionInArray = SharedBLe.getArrayDeviceIndx(deviceName);
		// May return null if the slot's object was never created; callers dereference it directly.
		return (SharedBLe.bLeDeviceArray[BLePositionInArray].bLeDeviceObj);
	}
	//	[GET] 	BLe device name	
	private String getDeviceName(String deviceName) {	 

		BLeDevice bLeDevice = getBLeDeviceObj(deviceName);
		// Reads the name from the device object, which can differ from the slot's configured
		// bLeDeviceName.
		String name = bLeDevice.getDeviceName();
		return name;
	}
	//	[GET] 	BLe device address
	private String getDeviceAddress(String deviceName) {

		BLeDevice bLeDevice = getBLeDeviceObj(deviceName);
		String addr = bLeDevice.getDeviceAddress();
		return addr;
	}
	//	[GET] 	BLe device name (position in array)
	private String getDeviceName(int index) {
		// Reads the configured slot name directly, without touching the device object.
		return SharedBLe.bLeDeviceArray[index].bLeDeviceName;
	}
	//	[GET] 	BLe device "Scanning"
	private boolean isBLeScanning(String deviceName) {

		int BLePositionInArray = SharedBLe.getArrayDeviceIndx(deviceName);
		return SharedBLe.bLeDeviceArray[BLePositionInArray].isBLeScanning;
	}
	//	[GET] 	BLe device "Scanning"
	private boolean isBLeScanning(int bLePositionInArray) {
		return SharedBLe.bLeDeviceArray[bLePositionInArray].isBLeScanning;
	}
	//	[GET] 	BLe device "Scanning"
	private boolean isBLeScanning() {

		// Bound of 1: only slot 0 is checked, so this equals isBLeScanning(0).
		for (int i=0; i < 1; i++) {

			boolean isScanning = SharedBLe.bLeDeviceArray[i].isBLeScanning;

			if (isScanning) {
				return (isScanning);
			}

		}			
		return false;
	}
	//	[GET] 	BLe device "Connected"
	private boolean isBLeConnected(int index) {
		return SharedBLe.bLeDeviceArray[index].isBLeConnected;
	}
	/**
	 * Returns -1 if any of the three handles is null, otherwise 0, and logs either way.
	 */
	private int checkActivity() {

		String param = "";

		// Builds a status for each handle; for example an unset activity gives "Activity is NULL,
		// ".
		param = ((mActivity == null) ? "Activity is NULL, " : "Activity is OK, ");
		param += ((mContext == null) ? "Context is NULL, " : "Context is OK, ");
		param += ((mPackageMngr == null) ? "Package Manager is NULL, " : "Package Manager is OK, ");

		if ((mActivity == null) || (mContext == null) || (mPackageMngr == null)) {
			Log.e("(API)_JAVA", "ERROR! " + param);
		}
		else {
			Log.i("(API)_JAVA", "OK. Activity, Context ,and Package Manager is OK.");
		}
		return ((mActivity == null) || (mContext == null) || (mPackageMngr == null)) ? -1 : 0;
	}



	// ============================== Receiver registration ===========================//
	// --- REGISTER BROADCAST RECEIVER
	// --------------------------------------------------------------------
    private void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
    	// From API 33 the platform overload with RECEIVER_NOT_EXPORTED is used; older versions go
    	// through ContextCompat with its own NOT_EXPORTED flag. Both paths register a receiver
    	// that is not exported.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    		mContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    	}
    	else {
    		ContextCompat.registerReceiver(mContext, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    	}
    }

    

}
