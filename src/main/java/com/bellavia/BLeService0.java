/*
 * Bound Android service that keeps one GATT connection to a BLE device identified by an index and
 * a name tag, and relays its traffic as broadcasts. A client binds, obtains the instance through
 * LocalBinder, then calls initialize and connect. From there mGattCallback drives the flow: on
 * connect it broadcasts and starts service discovery, and on discovery it enables notifications on
 * the TX characteristic. Each read or notification is rebroadcast with its bytes, the device tag
 * and the index. Writes go through writeValue into gattCharacRXData. Unbinding closes the GATT
 * handle.
 */
package com.bellavia;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.plugin.SharedBLe;
import com.plugin.SharedData;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BLeService0 extends Service {
	
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	/**
	 * The address is recorded when a connection comes up. The name is recorded only when the
	 * BLUETOOTH permission is held.
	 */
	private String mBluetoothDeviceAddress;
	private String mBluetoothDeviceName;
	
	/**
	 * Set by initialize and used in every broadcast and UUID lookup; they stay "" and -1 until
	 * initialize runs.
	 */
	private String TAG_DEVICE = "";
	private int TAG_INDX = -1;
	
	private String TAG = "";

	
	/**
	 * These public fields are never assigned in this class. writeValue refuses to write until
	 * gattService and gattCharacRXData have been set from outside.
	 */
	public BluetoothGattService gattService = null;
	
	public BluetoothGattCharacteristic gattCharacRXData = null;		// Писать сюда
	public BluetoothGattCharacteristic gattCharacTXData = null;		// Читать отсюда
	public BluetoothGattCharacteristic gattCharacFlowCt = null;
	
	/**
	 * The standard Bluetooth Client Characteristic Configuration descriptor; writing to it tells
	 * the peripheral to start sending notifications.
	 */
	public String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
	
	private BluetoothGattCharacteristic mNotifyCharacteristic = null;
	
	public BLeService0() {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * The address is stored before the permission check, so getDeviceAddress works even without
	 * permission. Without the BLUETOOTH permission, no broadcast is sent and discovery never
	 * starts. discoverServices only queues the request, and its outcome arrives in
	 * onServicesDiscovered through the handle stored by connect.
	 */
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void actionBLeConnected(final BluetoothGatt gatt) {

		mBluetoothDeviceAddress = (gatt.getDevice()).getAddress();

		// Проверка разрешений
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
			return;

		mBluetoothDeviceName = (gatt.getDevice()).getName();
		
		broadcastUpdate(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN____CONNECTED);

		Log.i("(API)_JAVA", "Connected to GATT server.");
		// Attempts to discover services after successful connection.
		Log.i("(API)_JAVA", "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());
	}

	/**
	 * Only broadcasts; the GATT handle stays open until close runs from onUnbind or from the next
	 * connect.
	 */
	private void actionBLeDisconnected() {
		Log.i("(API)_JAVA", "Disconnected from GATT server.");
		
		broadcastUpdate(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN_DISCONNECTED);
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED)
				actionBLeConnected(gatt);
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
				actionBLeDisconnected();
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			
			// On a failed discovery the status is only logged and no broadcast is sent.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				
				broadcastUpdate(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN___DISCOVERED);
				
				// The service and characteristic UUIDs are looked up per device index, so
				// different devices can use different UUID sets.
				final BluetoothGattService gattService = gatt.getService(UUID.fromString(SharedData.getBLeUUID(TAG_INDX, SharedData.ENUM_UUID.ENUM_UUID_ServiceGen)));
				if (gattService != null) {
					mNotifyCharacteristic = gattService.getCharacteristic(UUID.fromString(SharedData.getBLeUUID(TAG_INDX, SharedData.ENUM_UUID.ENUM_UUID_Charac_TXData)));
				}
				
				if (mNotifyCharacteristic != null)
					setCharacteristicNotification(mNotifyCharacteristic,true);
			} else {
				Log.i("(API)_JAVA", "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// The action string is built from the device tag, so each receiver can filter for
				// its own device.
				broadcastUpdate(TAG_DEVICE, SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN_________DATA), characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt gatt,final BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(TAG_DEVICE, SharedData.getIntentStr(TAG_DEVICE, SharedData.ENUM_IntentStr.ENUM_ACTN_________DATA), characteristic);
		}
	};
	
	/**
	 * Used for state events, which carry only the device name and index without data.
	 */
	private void broadcastUpdate(final String deviceTag, SharedData.ENUM_IntentStr action) {
		final Intent intent = new Intent(SharedData.getIntentStr(deviceTag, action));
		intent.putExtra("CONTENT_DEVICE_NAME", deviceTag);
		intent.putExtra("CONTENT_DEVICE_INDX", TAG_INDX);
		sendBroadcast(intent);
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void broadcastUpdate(final String deviceTag, final String action, final BluetoothGattCharacteristic characteristic) {
		final Intent intent = new Intent(action);

		final byte[] data = characteristic.getValue();
		if (data != null && data.length > 0) {
			
			if (SharedData.getDebugMode(deviceTag, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeService)) {
				final StringBuilder stringBuilder = new StringBuilder(data.length);
				for (byte byteChar : data)
					stringBuilder.append(String.format(Locale.ENGLISH, "%02X ", byteChar));

				stringBuilder.append(String.format(Locale.ENGLISH, "(len = %d) ", data.length));

				final Calendar cal = Calendar.getInstance();
				final Date currentLocalTime = cal.getTime();
				
				Log.d(TAG, "Cached value -> " + stringBuilder + " (" + currentLocalTime.getTime() + ")");
			}
			
			intent.putExtra("CONTENT_DEVICE_NAME", deviceTag);
			intent.putExtra("CONTENT_DEVICE_INDX", TAG_INDX);
			intent.putExtra(SharedData.getIntentStr(deviceTag, SharedData.ENUM_IntentStr.ENUM_ACTN___EXTRA_DATA), data);
			sendBroadcast(intent);
		}
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Works only for clients in the same process, which receive this service instance directly.
	 */
	public class LocalBinder extends Binder {
		public BLeService0 getService() {
			return BLeService0.this;
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public boolean onUnbind(final Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean initialize(final int deviceIndx, final String deviceTag) {
		
		TAG_DEVICE = deviceTag;
		TAG_INDX = deviceIndx;
		
		TAG = "(APIdbg)_BLeService" + getDeviceIndx(deviceTag);

		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e("(API)_JAVA", "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e("(API)_JAVA", "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean connect(final String address) {
		
		if (mBluetoothAdapter == null || address == null) {
			Log.i("(API)_JAVA", "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);

		// Проверка разрешений
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
			return false;

		int connectionState = mBluetoothManager.getConnectionState(device, BluetoothProfile.GATT);

		if (device == null) {
			Log.i("(API)_JAVA", "Device not found.  Unable to connect.");
			return false;
		} else if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
			if (mBluetoothGatt != null)
				mBluetoothGatt.close();
			mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
			Log.i("(API)_JAVA", "Trying to create a new connection.");
			return true;
		} else if (connectionState == BluetoothProfile.STATE_CONNECTED) {
			Log.d(TAG, "Device is already connected. Send Broadcast if needed");
			return true;
		}

		return true;
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void disconnect() {
		
		if (SharedData.getDebugMode(TAG_DEVICE, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeService)) {
			if (mBluetoothAdapter == null)
				Log.e(TAG, "disconnect() -> mBluetoothAdapter = NULL");

			if (mBluetoothGatt == null)
				Log.e(TAG, "disconnect() -> mBluetoothGatt = NULL");
		}
		
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.e("(API)_JAVA", "BluetoothAdapter not initialized");
			return;
		}

		Log.i("(API)_JAVA", "Disconnecting from Ble " + TAG_DEVICE + "...");
		
		// Проверка разрешений
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
			return;
		
		mBluetoothGatt.disconnect();
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void close() {
		
		if (mBluetoothGatt == null)
			return;
		
		// Проверка разрешений
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
			return;
		
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic, final boolean enabled) {
		
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.i("(API)_JAVA", "BluetoothAdapter not initialized");
			return;
		}
		
		// Проверка разрешений
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
			return;
		
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		
		if (enabled) {
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public List<BluetoothGattService> getSupportedGattServices() {
		
		if (mBluetoothGatt == null)
			return null;

		return mBluetoothGatt.getServices();
	}
	
	@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
	public BluetoothDevice device() {
		return mBluetoothGatt.getDevice();
	}
	
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public boolean sendCharacteristicData(final BluetoothGattCharacteristic ch, final byte[] data) {

		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.i("(API)_JAVA", "BluetoothAdapter not initialized");
			return false;
		}

		if (SharedData.getDebugMode(TAG_DEVICE, SharedData.ENUM_DebugMode.ENUM_DEBUG_BLeService)) {
			final StringBuilder stringBuilder = new StringBuilder();

			for (byte byteChar : data)
				stringBuilder.append(String.format(" %02X", byteChar));
			
			final Calendar calendar = Calendar.getInstance();
			final Date currentLocalTime = calendar.getTime();

			Log.d(TAG, "SENT DATA -> " + stringBuilder + " (" + "len = " + data.length + ") (" + currentLocalTime.getTime() + ")");
		}

		ch.setValue(data);
		
		// Проверка разрешений
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
			return false;

		return mBluetoothGatt.writeCharacteristic(ch);
	}
	
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public boolean writeValue(final byte[] value) {
		
		try {
			if (gattService == null || gattCharacRXData == null) {
				Log.d(TAG, "ERROR!!!!! " + TAG_DEVICE);
				return false;
			}

			return sendCharacteristicData(gattCharacRXData, value);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	private int getDeviceIndx(String deviceTag) {
		
		for (SharedBLe.BLeDeviceClass obj : SharedBLe.bLeDeviceArray) {
            if (obj.bLeDeviceName.equals(deviceTag))
                return obj.indx;
        }
		
		return -1;
	}
	
	public String getDeviceName() {
		
		if (mBluetoothGatt == null)
			return "";

		return mBluetoothDeviceName;
	}
	
	public String getDeviceAddress() {
		
		if (mBluetoothGatt == null)
			return "";
		return mBluetoothDeviceAddress;
	}
}
