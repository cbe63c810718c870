/*
 * Bridges a Unity-hosted app to a native library and a BLE controller through one shared Main
 * instance. startPlugin calls initInstance, which fills in any missing parts of the singleton: the
 * raw-data list, a NativeLib for device slot 0, the broadcast receiver, the native startup calls
 * and, on first success only, a BLeControl agent. The cmd and data methods forward to the native
 * library through mInstance. The receiver takes intents back: SEND_TO_APP updates device 0's
 * state, SEND_TO_DEV forwards a byte command to BLeControl, and SEND_TO_BLe stores UUID strings or
 * triggers connect and disconnect. initInstance must run first, since every other method
 * dereferences mInstance's fields.
 */
package com.plugin;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.bellavia.BLeControl;
import com.plugin.SharedData.ENUM_IntentStr;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class Main extends Fragment
{
	/**
	 * Single shared instance. The instance methods below read fields through this reference rather
	 * than through this, so they act on the singleton whichever object they are called on.
	 */
	public static Main mInstance = null;
	public static boolean _UPGRADE_ = false;

	public NativeLib mNativeLib = null;
	public BLeControl mBLeControl = null;

	public List<byte[]> list_RawDataBuff = null;

	/**
	 * Set once registration has run, which makes setBcstReceiver return early on later
	 * initInstance calls.
	 */
	private BroadcastReceiver mBcstReceiver = null;


//-----------------------------------------------------------------------------
	@RequiresApi(api = Build.VERSION_CODES.M)
	public static Main startPlugin()
	{
		Main obj = null;

		try
		{
			// initInstance catches its own exceptions, so this method returns mInstance even when
			// setup stopped partway; the result is null only if the singleton was never created.
			initInstance();
			obj = mInstance;
		}
		catch(Exception e)
		{
			Log.e(NativeLib.TAG, Shared._func_("Main") + "ERROR TO INITIALIZE PLUGIN!");
		}

		return obj;
	}
	

//-----------------------------------------------------------------------------
	@RequiresApi(api = Build.VERSION_CODES.M)
	public static void initInstance()
	{
		try
		{
			// Each piece is created only while still null, so a repeated call reuses the list,
			// NativeLib, receiver and BLeControl from an earlier call.
			if(mInstance == null)
				mInstance = new Main();

			mInstance.list_RawDataBuff = (mInstance.list_RawDataBuff == null) ? new ArrayList<>() : mInstance.list_RawDataBuff;

			// Constructing NativeLib runs its static block, which loads the native library before
			// any native method below is called; the device name comes from the first SharedData
			// device entry.
			mInstance.mNativeLib = (mInstance.mNativeLib == null) ? new NativeLib(0, SharedData.bLeDeviceInfo[0].name) : mInstance.mNativeLib;

			/** Make sure the application context is available. */
			 if(UnityPlayer.currentActivity.getApplicationContext() == null)
			 {
				Log.e(NativeLib.TAG, Shared._func_("Main") + "Activity context NULL ERROR!");
				// Returning here leaves the receiver and BLeControl unset, so a later call that
				// does find a context will still create them.
				return;
			 }
		  
			 Log.v(NativeLib.TAG, Shared._func_("Main") + "Activity context Okay.");

			 // The receiver is registered before the native startup calls. Those three native
			 // calls run again on every initInstance call that gets this far, unlike BLeControl,
			 // which is guarded.
			 mInstance.setBcstReceiver();
			 // NativeLib.context is static, so this application context is shared by every
			 // NativeLib user.
			 NativeLib.context = UnityPlayer.currentActivity.getApplicationContext();
			 mInstance.mNativeLib.startPlugin("testParam1", "testParam2", "testParam3");
			 mInstance.mNativeLib.getLibraryVersion();
			 mInstance.mNativeLib.getUUIDBLeString();

			/** Do not execute BLeControl.initInstance() more than once. */
			if(mInstance.mBLeControl == null)
			{
				// Both debug flags are switched on just before the agent is first created, and
				// only then.
				SharedData.setDebugPlugin(true);
				SharedData.setDebugAgent(true);
				
				mInstance.mBLeControl = BLeControl.initInstance(UnityPlayer.currentActivity);
				mInstance.mBLeControl.startAgent(mInstance.mBLeControl);
			}
		}
		catch (Exception e)
		{
			// Any exception, including a null current activity, ends setup here with a short log
			// line; whatever was already set up stays in place.
			Log.e(NativeLib.TAG, Shared._func_("Main") + " A");
		}

		return;
	}


//-----------------------------------------------------------------------------
	public void cmdConnectBLe()
	{
		try
		{
			// If initInstance never ran, mInstance is null and the exception is caught and logged
			// with its message; the other cmd methods behave the same way.
			mInstance.mNativeLib.cmdConnectBLe();
		}
		catch(Exception e)
		{
			Log.e(NativeLib.TAG, Shared._func_("Main") + e.getMessage());
		}
	}

	public void cmdDisconnectBLe()
	{
		try
		{
			mInstance.mNativeLib.cmdDisconnectBLe();
		}
		catch(Exception e)
		{
			Log.e(NativeLib.TAG, Shared._func_("Main") + e.getMessage());
		}
	}

	public void cmdStop()
	{
		try
		{
			mInstance.mNativeLib.cmdStop();
		}
		catch(Exception e)
		{
			Log.e(NativeLib.TAG, Shared._func_("Main") + e.getMessage());
		}
	}

	public void cmdOrientation()
	{
		try
		{
			mInstance.mNativeLib.cmdOrientation();
		}
		catch(Exception e)
		{
			Log.e(NativeLib.TAG, Shared._func_("Main") + e.getMessage());
		}
	}

	public void cmdStartPlay(String inStr)
	{
		try
		{
			// inStr is passed to the native layer unchanged, including null.
			mInstance.mNativeLib.cmdStartPlay(inStr);
		}
		catch(Exception e)
		{
			Log.e(NativeLib.TAG, Shared._func_("Main") + e.getMessage());
		}
	}

//-----------------------------------------------------------------------------
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private void handleConnect(String str[])
	{
		try
		{
			// The split fields in str are not read; the device index comes from the first
			// SharedData device entry.
			mInstance.mBLeControl.connectBLeDevice(SharedData.bLeDeviceInfo[0].indx);
		} 
		catch(Exception e)
		{
			Log.e(NativeLib.TAG, Shared._func_("Main") + "B123 " + e.getMessage());
		}

		return;
	}


//-----------------------------------------------------------------------------
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private void handleDisconnect(String str[])
	{
		try
		{
			// Mirrors handleConnect, using the same slot-0 index.
			mInstance.mBLeControl.disconnectBLeDevice(SharedData.bLeDeviceInfo[0].indx);
		} 
		catch(Exception e)
		{
			Log.e(NativeLib.TAG, Shared._func_("Main") + "B123 " + e.getMessage());
		}

		return;
	}


//-----------------------------------------------------------------------------
	public void loadRawData(byte[] in, int len)
	{
		try
		{
		    // clone copies the bytes, so the native call gets its own array and later writes by
		    // the caller into in do not reach it. len is passed on without being checked against
		    // the array length, and a null in is only logged.
		    byte[] tmp = in.clone();
			mInstance.mNativeLib.loadRawData(tmp, len);
		}
		catch (Exception e)
		{
			Log.e(NativeLib.TAG, Shared._func_("Main") + e.getMessage());
		}
	}


//-----------------------------------------------------------------------------
	public void evntBcst2Lib(EventType eventType, EventID eventID, String st1, String st2)
	{
		try
		{
			// Unlike the cmd methods, this one checks NativeLib explicitly; a null mInstance still
			// throws and lands in the catch.
			if(mInstance.mNativeLib == null)
			{
				Log.e(NativeLib.TAG, Shared._func_("Main") + " ERROR !!! (mInstance.obj__NativeLib__ == null) ");
				return;
			}

			// The enum arguments are turned into ints with getValue before crossing into native
			// code.
			mInstance.mNativeLib.evntBcst2Lib(eventType.getValue(), eventID.getValue(), st1, st2);
		}
		catch (Exception e)
		{
			Log.e(NativeLib.TAG, Shared._func_("Main") + "B123 " + e.getMessage());
		}

		return;
	}


//-----------------------------------------------------------------------------
	@RequiresApi(api = Build.VERSION_CODES.M)
	private void setBcstReceiver()
	{
		try
		{
			// Early return keeps a second initInstance call from registering another receiver.
			if(mBcstReceiver != null)
				return;

			Log.v(NativeLib.TAG, Shared._func_("Main") + "Registering broadcast receiver for  Native Lib...");

			BroadcastReceiver br = null;
			IntentFilter intentFilter = new IntentFilter();

			intentFilter.addAction("SEND_TO_APP");
			intentFilter.addAction("SEND_TO_DEV");
			intentFilter.addAction("SEND_TO_BLe");

			// Ten per-device action strings are added for every entry in SharedBLe.bLeDeviceArray.
			// onReceive has branches only for the three fixed actions, so these other actions are
			// delivered but match none of them.
			for(SharedBLe.BLeDeviceClass bldc : SharedBLe.bLeDeviceArray)
			{
				intentFilter.addAction(SharedData.getIntentStr( bldc.bLeDeviceName, ENUM_IntentStr.ENUM_ACTN_____SCANNING));
				intentFilter.addAction(SharedData.getIntentStr( bldc.bLeDeviceName, ENUM_IntentStr.ENUM_ACTN__IN_SCANNING));
				intentFilter.addAction(SharedData.getIntentStr( bldc.bLeDeviceName, ENUM_IntentStr.ENUM_ACTN________FOUND));
				intentFilter.addAction(SharedData.getIntentStr( bldc.bLeDeviceName, ENUM_IntentStr.ENUM_ACTN____NOT_FOUND));
				intentFilter.addAction(SharedData.getIntentStr( bldc.bLeDeviceName, ENUM_IntentStr.ENUM_ACTN___CONNECTING));
				intentFilter.addAction(SharedData.getIntentStr( bldc.bLeDeviceName, ENUM_IntentStr.ENUM_ACTN____CONNECTED));
				intentFilter.addAction(SharedData.getIntentStr( bldc.bLeDeviceName, ENUM_IntentStr.ENUM_ACTN_IN_CONNECTED));
				intentFilter.addAction(SharedData.getIntentStr( bldc.bLeDeviceName, ENUM_IntentStr.ENUM_ACTN_DISCONNECTED));
				intentFilter.addAction(SharedData.getIntentStr( bldc.bLeDeviceName, ENUM_IntentStr.ENUM_ACTN___DISCOVERED));
				intentFilter.addAction(SharedData.getIntentStr( bldc.bLeDeviceName, ENUM_IntentStr.ENUM_ACTN_________DATA));
			}

			br = new BroadcastReceiver()
			{
				@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					// Content is the text payload; the SEND_TO_APP and SEND_TO_BLe branches split
					// it on '|' into fields.
					String content = intent.getStringExtra("Content");
					// Appends the action and the current milliseconds to each log line.
					String __time__ = " (" + action + " - " + System.currentTimeMillis() + ")";

					if(action.equals("SEND_TO_APP"))
					{
						Log.v(NativeLib.TAG, Shared._func_("Main") + content + __time__);
						// Example: '<BTST>|LINK_DISCONNECTED' gives str[0] '<BTST>' and str[1]
						// 'LINK_DISCONNECTED'. That marks slot 0 as disconnected, because both
						// checks are substring matches.
						String str[] = content.split("\\|");

						if((str[0].contains("<BTST>")) && (str[1].contains("_DISCONNECTED")))
						{
							SharedBLe.bLeDeviceArray[ 0].bLeDeviceState = SharedData.BLeState.ENUM_STATE_Disconnected;
							SharedBLe.bLeDeviceArray[ 0].isBLeConnected = false;
						}
					}
					else
					if(action.equals("SEND_TO_DEV"))
					{
						// Len defaults to 0 and only bounds the hex dump below; the whole Cmd
						// array is passed to sendCommand for device 0.
						byte Cmd[] = intent.getByteArrayExtra("Command");
						int  Len   = intent.getIntExtra("Length", 0);
						String s = "";

						// Example: Len 3 with bytes 01 0A FF gives ' [01 0A FF] '. With Len 1 only
						// the first-byte branch runs, giving ' [01' with no closing bracket, and
						// Len 0 leaves s empty.
						for(int i=0; i<Len; i++)
						{
							if(i == 0)
								s += String.format(" [%02X",   Cmd[i]);
							else
							if(i == (Len - 1))
								s += String.format(" %02X] ",  Cmd[i]);
							else
								s += String.format(" %02X",    Cmd[i]);
						}

						Log.v(NativeLib.TAG, Shared._func_("Main") + content + s + __time__);
						mInstance.mBLeControl.sendCommand(0, Cmd);
					}
					else
					if(action.equals("SEND_TO_BLe"))
					{
						// Fields follow '<TAG>|NAME|value'. '<UUID>' lines go to updateUUID.
						// '<CMD>' lines compare against CONNECT and DISCONNECT with equals, so a
						// second field such as 'CONNECT_NOW' is ignored, while UNDEFINED is a
						// substring match.
						String str[] = content.split("\\|");
						Log.v(NativeLib.TAG, Shared._func_("Main") + content + __time__);

						if(str[0].contains("<UUID>"))
						{
							updateUUID(str);
						}
						else
						if(str[0].contains("<CMD>"))
						{
							if(str[1].contains("UNDEFINED"))
							{
								Log.v(NativeLib.TAG, Shared._func_("Main") + content + __time__ + "!!!!");
							}
							else
							if(str[1].equals("CONNECT"))
							{
								handleConnect(str);
							}
							else
							if(str[1].equals("DISCONNECT"))
							{
								handleDisconnect(str);
							}
						}
					}
				}
			};

			// registerReceiver catches its own exceptions, so mBcstReceiver is assigned whenever
			// this line returns.
			registerReceiver(br, intentFilter);
			mBcstReceiver = br;
		}
		catch (Exception e)
		{
			Log.e(NativeLib.TAG, Shared._func_("Main") + "B123 " + e.getMessage());
		}

		return;
	}

	

//-----------------------------------------------------------------------------
	@RequiresApi(api = Build.VERSION_CODES.M)
	private void registerReceiver(BroadcastReceiver br1, IntentFilter br2)
	{
		try
		{
			Context appContext = UnityPlayer.currentActivity.getApplicationContext();

			// At TIRAMISU and above, the platform call takes the export flag directly; below it,
			// ContextCompat is used. RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, so
			// the SEND_TO_* actions must come from this app.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				appContext.registerReceiver(br1, br2, Context.RECEIVER_NOT_EXPORTED);
			else
				ContextCompat.registerReceiver(appContext, br1, br2, ContextCompat.RECEIVER_NOT_EXPORTED);
		}
		catch (Exception e)
		{
			Log.e(NativeLib.TAG, Shared._func_("Main") + "B123 " + e.getMessage());
		}

		return;
	}


//-----------------------------------------------------------------------------
	private void updateUUID(String str[])
	{
		try
		{
			// str[1] picks which UUID field of the first SharedData device entry receives str[2],
			// and the first substring match wins; '<UUID>|GENERIC_SERVICE_UUID|abcd' sets
			// UUID__GenService to 'abcd'. A line with fewer than three fields throws an index
			// exception, which is caught and logged.
			if(str[1].contains("ADVERTISED_SERVICE_UUID"))
			{
				SharedData.bLeDeviceInfo[0].UUID__AdvService =       str[2];
			}
			else
			if(str[1].contains("GENERIC_SERVICE_UUID"))
			{
				SharedData.bLeDeviceInfo[0].UUID__GenService =       str[2];
			}
			else
			if(str[1].contains("CHARACTERISTIC_UUID_SERVER_TX_DATA"))
			{
				SharedData.bLeDeviceInfo[0].ChrUUID_ServerTX =       str[2];
			}
			else
			if(str[1].contains("CHARACTERISTIC_UUID_SERVER_RX_DATA"))
			{
				SharedData.bLeDeviceInfo[0].ChrUUID_ServerRX =       str[2];
			}
			else
			if(str[1].contains("CHARACTERISTIC_UUID_FLOW_CONTROL"))
			{
				SharedData.bLeDeviceInfo[0].ChrUUID_FlowCtrl =       str[2];
			}
		}
		catch (Exception e)
		{
			Log.e(NativeLib.TAG, Shared._func_("Main") + "B123 " + e.getMessage());
		}

		return;
	}

}
