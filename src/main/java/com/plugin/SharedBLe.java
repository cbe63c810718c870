/*
 * Holds a static per-device state table and dispatch helpers that route each Bluetooth LE
 * operation to one of two service classes by index: 0 selects BLeService0, 1 selects BLeService1,
 * and any other value falls back to BLeService0. Each helper that takes a Service or binder casts
 * it to the chosen class, so the index and the object must agree or a ClassCastException follows.
 * newGattServiceIntent builds the Intent for a service class, and bindBLeService and setBLeService
 * unwrap its LocalBinder. The paired set and get helpers store and read the GATT service and the
 * RX, TX and flow-control characteristics on that service object.
 */
package com.plugin;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.bellavia.BLeDevice;
import com.bellavia.BLeService0;
import com.bellavia.BLeService1;
import com.plugin.SharedData.BLeSensorMode;
import com.plugin.SharedData.BLeState;

import java.util.ArrayList;
import java.util.List;

public class SharedBLe
{

//-----------------------------------------------------------------------------
	public static class BLeDeviceClass
	{
		public int											indx = 0;
		public String										bLeDeviceName = null;
		public BLeDevice 									bLeDeviceObj = null;
		public BLeState 									bLeDeviceState = BLeState.ENUM_STATE_Idle;
		public boolean										isBLeScanning = false;
		public boolean										isBLeConnected = false;
		public String										bLeFwVersion = "";
		public String										bLeMacAddress = "";
		/**
		 * listBLeByteRaw holds single boxed bytes while listBLePcktRaw holds whole byte arrays;
		 * both start empty for each slot.
		 */
		public List<Byte> 									listBLeByteRaw = new ArrayList<>();
		public List<byte[]>									listBLePcktRaw = new ArrayList<>();
		public NativeLib									nativeLibObj = null;
		public BLeSensorMode								bLeSensorMode = BLeSensorMode.ENUM_SENSOR_Idle;
		public int											cntrStart = 0;
		/*-------------------------------------------------------------------*/
		public BLeDeviceClass(int dvIndx)
		{
			indx = dvIndx;
		}
	}

	/**
	 * One slot only. Main's receiver writes state into index 0, and getArrayDeviceName with any
	 * other index throws ArrayIndexOutOfBoundsException.
	 */
	public static BLeDeviceClass[] bLeDeviceArray =
	{
		new BLeDeviceClass(0),
	};

	/**
	 * Filled by setBLeService; bLeService1 is written only when the index is exactly 1.
	 */
	public static BLeService0 bLeService0 = null;
	public static BLeService1 bLeService1 = null;


//-----------------------------------------------------------------------------
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static boolean initialize(int inx, String tag, Service obj)
	{
		boolean ret = false;

		if	   (inx == 0)
		{
			// Returns whatever the chosen service's initialize reports. inx is passed through
			// unchanged, so an index of 2 reaches BLeService0.initialize as 2.
			ret = ((BLeService0) obj).initialize(inx, tag);
		}
		else
		if (inx == 1)
		{
			ret = ((BLeService1) obj).initialize(inx, tag);
		}
		else
		{
			ret = ((BLeService0) obj).initialize(inx, tag);
		}

		return ret;
	}


//-----------------------------------------------------------------------------
	public static Intent newGattServiceIntent(int inx, Context context)
	{
		Intent intent = null;

		if	   (inx == 0)
		{
			// Only builds an explicit Intent naming the service class; nothing is started or bound
			// here.
			intent = new Intent(context,  BLeService0.class);
		}
		else
		if (inx == 1)
		{
			intent = new Intent(context,  BLeService1.class);
		}
		else
		{
			intent = new Intent(context,  BLeService0.class);
		}

		return intent;
	}


//-----------------------------------------------------------------------------
	public static void setBLeService(int inx, IBinder binderService)
	{
		if	   (inx == 0)
		{
			// binderService must be the LocalBinder of the matching class; index 2 overwrites
			// bLeService0 just as index 0 does.
			bLeService0 = ((BLeService0.LocalBinder) binderService).getService();
		}
		else
		if (inx == 1)
		{
			bLeService1 = ((BLeService1.LocalBinder) binderService).getService();
		}
		else
		{
			bLeService0 = ((BLeService0.LocalBinder) binderService).getService();
		}
	}


//-----------------------------------------------------------------------------
	public static Service bindBLeService(int inx, IBinder binderService)
	{
		Service obj = null;

		if	   (inx == 0)
		{
			// Same unwrapping as setBLeService, but the service is returned instead of stored in a
			// static field.
			obj = ((BLeService0.LocalBinder) binderService).getService();
		}
		else
		if (inx == 1)
		{
			obj = ((BLeService1.LocalBinder) binderService).getService();
		}
		else
		{
			obj = ((BLeService0.LocalBinder) binderService).getService();
		}

		return obj;
	}


//-----------------------------------------------------------------------------
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static boolean writeValue(int inx, String TAG, Service obj, byte cmd[])
	{
		boolean ret = false;

		// A null service is logged and reported as false without attempting a write.
		if(obj == null)
		{
			Log.e(TAG, "ERROR! mBLeService is NULL, " + TAG + ", " + SharedData.__func__());
			return false;
		}

		if	   (inx == 0)
		{
			ret = ((BLeService0) obj).writeValue(cmd);
		}
		else
		if (inx == 1)
		{
			ret = ((BLeService1) obj).writeValue(cmd);
		}
		else
		{
			ret = ((BLeService0) obj).writeValue(cmd);
		}

		return ret;
	}


//-----------------------------------------------------------------------------
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static boolean connectBLe(int inx, Service obj, String tag)
	{
		boolean ret = false;

		// No null guard here: obj must be non-null, or the call throws NullPointerException after
		// the cast.
		if	   (inx == 0)
		{
			ret = ((BLeService0) obj).connect(tag);
		}
		else
		if (inx == 1)
		{
			ret = ((BLeService1) obj).connect(tag);
		}
		else
		{
			ret = ((BLeService0) obj).connect(tag);
		}

		return ret;
	}


//-----------------------------------------------------------------------------
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static void disconnectBLe(int inx, String TAG, Service obj, String tag)
	{
		// The log tag here is the tag argument, with TAG in the message text, the reverse of
		// writeValue's logging.
		if(obj == null)
		{
			Log.e(tag, "ERROR! mBLeService is NULL, " + TAG + ", " + SharedData.__func__());
			return;
		}

		if	   (inx == 0)
		{
			((BLeService0) obj).disconnect();
		}
		else
		if (inx == 1)
		{
			((BLeService1) obj).disconnect();
		}
		else
		{
			((BLeService0) obj).disconnect();
		}
	}


//-----------------------------------------------------------------------------
	public static void setBLeGattService(int inx, Service obj, BluetoothGattService cGattService)
	{

		// Writes gattService directly on the service object, which getBLeGattService later reads
		// back; obj must be non-null.
		if	   (inx == 0)
		{
			((BLeService0) obj).gattService = cGattService;
		}
		else
		if (inx == 1)
		{
			((BLeService1) obj).gattService = cGattService;
		}
		else
		{
			((BLeService0) obj).gattService = cGattService;
		}
	}


//-----------------------------------------------------------------------------
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static BluetoothDevice getBLeDevice(int inx, Service obj)
	{
		BluetoothDevice device = null;

		if	   (inx == 0)
		{
			// Delegates to the service's device(); obj must be non-null.
			device = ((BLeService0) obj).device();
		}
		else
		if (inx == 1)
		{
			device = ((BLeService1) obj).device();
		}
		else
		{
			device = ((BLeService0) obj).device();
		}

		return device;
	}


//-----------------------------------------------------------------------------
	public static String getBLeDeviceName(int inx, String TAG, Service obj, String tag)
	{
		String ret = null;

		// A null service yields the string "ERROR" rather than null.
		if(obj == null)
		{
			Log.e(tag, "ERROR! mBLeService is NULL, " + TAG + ", " + SharedData.__func__());
			return "ERROR";
		}

		if	   (inx == 0)
		{
			ret = ((BLeService0) obj).getDeviceName();
		}
		else
		if (inx == 1)
		{
			ret = ((BLeService1) obj).getDeviceName();
		}
		else
		{
			ret = ((BLeService0) obj).getDeviceName();
		}

		return ret;
	}


//-----------------------------------------------------------------------------
	public static String getBLeDeviceAddress(int inx, String TAG, Service obj, String tag)
	{
		String ret = null;

		// Same guard as getBLeDeviceName: a null service gives "ERROR".
		if(obj == null)
		{
			Log.e(tag, "ERROR! mBLeService is NULL, " + TAG + ", " + SharedData.__func__());
			return "ERROR";
		}

		if	   (inx == 0)
		{
			ret = ((BLeService0) obj).getDeviceAddress();
		}
		else
		if (inx == 1)
		{
			ret = ((BLeService1) obj).getDeviceAddress();
		}
		else
		{
			ret = ((BLeService0) obj).getDeviceAddress();
		}

		return ret;
	}


//-----------------------------------------------------------------------------
	public static BluetoothGattService getBLeGattService(int inx, Service obj)
	{
		BluetoothGattService ret = null;

		// Returns what setBLeGattService last stored on this same service object, or the field's
		// initial value if nothing was set.
		if	   (inx == 0)
		{
			ret = ((BLeService0) obj).gattService;
		}
		else
		if (inx == 1)
		{
			ret = ((BLeService1) obj).gattService;
		}
		else
		{
			ret = ((BLeService0) obj).gattService;
		}

		return ret;
	}


//-----------------------------------------------------------------------------
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static List<BluetoothGattService> getBLeSupportedGattServices(int inx, Service obj)
	{
		List<BluetoothGattService> ret = null;

		// Lists whatever services the chosen service reports; obj must be non-null.
		if	   (inx == 0)
		{
			ret = ((BLeService0) obj).getSupportedGattServices();
		}
		else
		if (inx == 1)
		{
			ret = ((BLeService1) obj).getSupportedGattServices();
		}
		else
		{
			ret = ((BLeService0) obj).getSupportedGattServices();
		}

		return ret;
	}


//-----------------------------------------------------------------------------
	public static int getArrayDeviceIndx(String tag)
	{
		// Linear search by exact name. A miss returns 0, the same as a match on slot 0: tag 'X'
		// with slot 0 named 'Y' gives 0. A null tag throws NullPointerException, while slots with
		// a null name simply do not match.
		int dvIndx = 0;

		for(BLeDeviceClass bldc : SharedBLe.bLeDeviceArray)
		{
			if(tag.equals(bldc.bLeDeviceName))
			{
				dvIndx = bldc.indx;
				break;
			}
		}

		return dvIndx;
	}


//-----------------------------------------------------------------------------
	public static String getArrayDeviceName(int dvIndx)
	{
		// No bounds check; with the single slot, only dvIndx 0 is valid.
		return bLeDeviceArray[dvIndx].bLeDeviceName;
	}


//-----------------------------------------------------------------------------
	public static void setBLeGattCharacRXData(int inx, Service obj, BluetoothGattCharacteristic data)
	{
		// The RX, TX and flow-control setters and getters all write or read a field directly on
		// the cast service object. A get therefore returns what the matching set stored on that
		// same object.
		if	   (inx == 0)
		{
			((BLeService0) obj).gattCharacRXData = data;
		}
		else
		if (inx == 1)
		{
			((BLeService1) obj).gattCharacRXData = data;
		}
		else
		{
			((BLeService0) obj).gattCharacRXData = data;
		}
	}


//-----------------------------------------------------------------------------
	public static BluetoothGattCharacteristic getBLeGattCharacRXData(int inx, Service obj)
	{
		BluetoothGattCharacteristic ret = null;

		if	   (inx == 0)
		{
			// Reads back the value stored by setBLeGattCharacRXData.
			ret = ((BLeService0) obj).gattCharacRXData;
		}
		else
		if (inx == 1)
		{
			ret = ((BLeService1) obj).gattCharacRXData;
		}
		else
		{
			ret = ((BLeService0) obj).gattCharacRXData;
		}

		return ret;
	}


//-----------------------------------------------------------------------------
	public static void setBLeGattCharacTXData(int inx, Service obj, BluetoothGattCharacteristic data)
	{
		if	   (inx == 0)
		{
			((BLeService0) obj).gattCharacTXData = data;
		}
		else
		if (inx == 1)
		{
			((BLeService1) obj).gattCharacTXData = data;
		}
		else
		{
			((BLeService0) obj).gattCharacTXData = data;
		}
	}


//-----------------------------------------------------------------------------
	public static BluetoothGattCharacteristic getBLeGattCharacTXData(int inx, Service obj)
	{
		BluetoothGattCharacteristic ret = null;

		if	   (inx == 0)
		{
			// Reads back the value stored by setBLeGattCharacTXData.
			ret = ((BLeService0) obj).gattCharacTXData;
		}
		else
		if (inx == 1)
		{
			ret = ((BLeService1) obj).gattCharacTXData;
		}
		else
		{
			ret = ((BLeService0) obj).gattCharacTXData;
		}

		return ret;
	}


//-----------------------------------------------------------------------------
	public static void setBLeGattCharacFlowCt(int inx, Service obj, BluetoothGattCharacteristic data)
	{
		if	   (inx == 0)
		{
			((BLeService0) obj).gattCharacFlowCt = data;
		}
		else
		if (inx == 1)
		{
			((BLeService1) obj).gattCharacFlowCt = data;
		}
		else
		{
			((BLeService0) obj).gattCharacFlowCt = data;
		}
	}


//-----------------------------------------------------------------------------
	public static BluetoothGattCharacteristic getBLeGattCharacFlowCt(int inx, Service obj)
	{
		BluetoothGattCharacteristic ret = null;

		if	   (inx == 0)
		{
			// Reads back the value stored by setBLeGattCharacFlowCt; obj must be non-null here as
			// in the other getters.
			ret = ((BLeService0) obj).gattCharacFlowCt;
		}
		else
		if (inx == 1)
		{
			ret = ((BLeService1) obj).gattCharacFlowCt;
		}
		else
		{
			ret = ((BLeService0) obj).gattCharacFlowCt;
		}

		return ret;
	}
}
