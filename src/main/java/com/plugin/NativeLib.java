/*
 * Declares the JNI entry points of a native library and holds static state: the log tag used
 * across the plugin and an application context that Main sets before its native startup calls. The
 * static block loads the library when the class is first initialized, so the first construction in
 * Main.initInstance loads it before any native method is invoked.
 */
package com.plugin;

import android.content.Context;

public class NativeLib
{

//-----------------------------------------------------------------------------
	public static  String TAG     = "(API)_JAVA";
	public static  String CLS     = "NativeLib";
	public static Context context  = null;
	public String BLe_DeviceName  = "";
	public int    BLe_DeviceIndx  = 0;


//-----------------------------------------------------------------------------
 	public NativeLib(int idx, String name)
 	{
 		BLe_DeviceIndx = idx;
 		BLe_DeviceName = name;
 	}


//-----------------------------------------------------------------------------
	public native void startPlugin(String st1, String st2, String st3);
	public native void getLibraryVersion();
	public native void getUUIDBLeString();

	public native void evntBcst2Lib(int eventType, int eventID, String st1, String st2);

	public native void cmdConnectBLe();
	public native void cmdDisconnectBLe();
	public native void cmdStop();
	public native void cmdOrientation();

	public native void cmdStartPlay(String inStr);

	public native void loadRawData(byte[] rawData, int rawLen);


//-----------------------------------------------------------------------------
	static
	{
		System.loadLibrary("philibgolf");
	}

}
