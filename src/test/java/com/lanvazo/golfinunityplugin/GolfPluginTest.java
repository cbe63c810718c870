/*
 * Checks jobs on the sensor from setUp as Unity would drive them: start-up reports, connect and
 * disconnect, refused connects, LED and wake commands, orientation, the button, calibration, and
 * how notifications are cut into frames. The base class has already started the plugin, so the
 * tests call PluginMain entry points, advance the looper, then compare Unity messages and written
 * frames.
 */
package com.lanvazo.golfinunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** Golf-sensor jobs driven from Unity's calls, with the sensor stand-in at the other end. */
public class GolfPluginTest extends GolfTestBase {
    @Test
    public void startPluginReportsApiAndMemory() {
        // The first two messages come from the start in setUp: the API version, then two memory
        // figures.
        List<String> got = unity();
        assertEquals("<API_INFO>|1.0.13.2|</API_INFO>", got.get(0));
        assertTrue(got.get(1).matches("<MEM_INFO>\\|\\d+\\|\\d+\\|</MEM_INFO>"));
    }

    @Test
    public void connectsReadsDeviceAndDisconnects() {
        unity();
        PluginMain.Instance.connectDevice();
        // 25 s of looper time covers scanning (reported twice), connection, firmware checks, auth,
        // device info and the battery of 85 set in setUp.
        idle(25000);
        assertEquals(Arrays.asList("<BTST>|LANVAZO_SCANNING|</BTST>", "<BTST>|LANVAZO_SCANNING|</BTST>",
                "<BTST>|LANVAZO_FOUND|</BTST>", "<BTST>|LANVAZO_CONNECTING|</BTST>",
                "<BTST>|LANVAZO_CONNECTED|LANVAZO|</BTST>",
                "<FW_MINIMUM_REQUIRED>|v_1.0.0.008|</FW_MINIMUM_REQUIRED>",
                "<FW_DEVICE_INSTALLED>|v_1.0.0.008|</FW_DEVICE_INSTALLED>",
                "<REPLY_AUTH>|LANVAZO|00000001|</REPLY_AUTH>",
                "<REPLY_DEVICE_INFO>|v_1.0.0.008|11:22:33:44:55:66|</REPLY_DEVICE_INFO>",
                "<REPLY_BATTERY>|85|</REPLY_BATTERY>"), unity());
        assertEquals("11:22:33:44:55:66", PluginMain.Instance.getMacAddress());

        sensor.battery = 60;
        PluginMain.Instance.getBatteryLevel();
        idle(100);
        assertEquals(Arrays.asList("<REPLY_BATTERY>|60|</REPLY_BATTERY>"), unity());
        PluginMain.Instance.getDeviceState();
        // The state reply arrives within 3.5 s of looper time, both while connected and after
        // disconnect.
        idle(3500);
        assertEquals(Arrays.asList("<REPLY_STATE>|STATE_CONNECTED|</REPLY_STATE>"), unity());

        PluginMain.Instance.disconnectDevice();
        idle(100);
        assertEquals(Arrays.asList("<BTST>|LANVAZO_DISCONNECTED|</BTST>"), unity());
        PluginMain.Instance.getDeviceState();
        idle(3500);
        assertEquals(Arrays.asList("<REPLY_STATE>|STATE_DISCONNECTED|</REPLY_STATE>"), unity());
    }

    @Test
    public void linkLostDuringChargingCheck() {
        unity();
        PluginMain.Instance.connectDevice();
        // The link drops 21 s in, after CONNECTING but before CONNECTED is reported, so the next
        // thing Unity sees is DISCONNECTED.
        idle(21000);
        sensor.drop();
        idle(4000);
        assertEquals(Arrays.asList("<BTST>|LANVAZO_SCANNING|</BTST>", "<BTST>|LANVAZO_SCANNING|</BTST>",
                "<BTST>|LANVAZO_FOUND|</BTST>", "<BTST>|LANVAZO_CONNECTING|</BTST>",
                "<BTST>|LANVAZO_DISCONNECTED|</BTST>"), unity());
    }

    @Test
    public void connectRefusals() {
        unity();
        // Each refusal is undone before the next attempt, so the three calls give three distinct
        // replies in order: Bluetooth off, GPS off, then the scan permission denied.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        PluginMain.Instance.connectDevice();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        PluginMain.Instance.connectDevice();
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        PluginMain.Instance.connectDevice();
        idle(25000);
        assertEquals(Arrays.asList("<REPLY_STATE>|BLUETOOTH_DISABLED|</REPLY_STATE>",
                "<REPLY_STATE>|LOCATION_DISABLED|</REPLY_STATE>",
                "<BTST>|LANVAZO_PERMISSION_REQUIRED|</BTST>"), unity());
    }

    @Test
    public void ledsIndicationsOrientationButtonAndCalibration() {
        connect();
        sensor.written.clear();
        PluginMain.setSensorIdle();
        PluginMain.setSensorReady();
        PluginMain.setSensorSwing();
        PluginMain.Instance.getGyro();
        PluginMain.Instance.wakeupDevice();
        // Idle, ready and swing write F7300100, F7300101 and F7300102, their last byte counting
        // from 0 to 2. The getGyro and wakeupDevice frames follow in call order.
        assertEquals("F7300100 F7300101 F7300102 F7170100 F7940100", written(sensor));

        sensor.send(new byte[]{(byte) 0xF7, (byte) 0x91, 0x01, 0x00});
        idle(10);
        assertEquals(Arrays.asList("<IND_WAKEUP>|</IND_WAKEUP>", "<IND_SLEEP>|</IND_SLEEP>"), unity());

        PluginMain.Instance.getOrientation();
        // x 0.5 g with z 0.866 g is a 30 degree tilt, since asin(0.5) is 30. Ten packets give two
        // replies.
        sensor.move(0.5f, 0, 0.866f, 0, 0, 0, 10);
        assertEquals(Arrays.asList("<REPLY_ORIENTATION>|30|0|0|</REPLY_ORIENTATION>",
                "<REPLY_ORIENTATION>|30|0|0|</REPLY_ORIENTATION>"), unity());
        PluginMain.Instance.stopOrientation();

        PluginMain.Instance.startPlay("D1", "N", "T");
        sensor.send(new byte[]{(byte) 0xF7, (byte) 0x9A, 0x01, 0x00});
        idle(10);
        // Four packets at 100 deg/s, at 10 ms a packet, turn 4 degrees, the angle reported after
        // the click.
        sensor.move(0, 0, 1, 0, 0, 100, 4);
        List<String> got = unity();
        assertEquals("<REPLY_BUTTON_CLICKED>|</REPLY_BUTTON_CLICKED>", got.get(0));
        assertTrue(got.contains("<REPLY_BUTTON_ROTATED_ANGLE>|4|</REPLY_BUTTON_ROTATED_ANGLE>"));
        PluginMain.Instance.stopPlay();
        idle(10);

        sensor.move(0, 0, 1, 0, 0, 0, 1);
        unity();
        // Calibrating after a level packet at 1 g sets the acceleration offset to 0, 0, 1000. The
        // sensor then disconnects and powers off.
        PluginMain.startCalibration();
        idle(500);
        assertEquals(Arrays.asList("<REPLY_CALIBRATION>|FINISH|</REPLY_CALIBRATION>",
                "<BTST>|LANVAZO_DISCONNECTED|</BTST>", "<IND_POWER_OFF>|</IND_POWER_OFF>"), unity());
        assertEquals("0, 0, 1000", PluginMain.offsetACCL);
    }

    @Test
    public void framesAreJoinedSplitAndResynchronised() {
        connect();
        // a battery frame split over two notifications
        sensor.send(new byte[]{(byte) 0xF7, 0x06});
        // 0x30 completes the split battery frame as 48.
        sensor.send(new byte[]{0x01, 0x30});
        // two frames in one notification: MAC address, then wake-up
        sensor.send(new byte[]{(byte) 0xF7, (byte) 0xA1, 0x06, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06,
                (byte) 0xF7, (byte) 0x93, 0x01, 0x00});
        // an unknown frame is skipped; the next good frame is read
        sensor.send(new byte[]{(byte) 0xF7, 0x55, 0x01, 0x00});
        // The stray 0x12 is skipped up to the next F7, and 0x07 gives battery 7. The 0x55 frame
        // above leaves no reply, and the address bytes 01 to 06 come back reversed as
        // 06:05:04:03:02:01.
        sensor.send(new byte[]{0x12, (byte) 0xF7, 0x06, 0x01, 0x07});
        idle(10);
        assertEquals(Arrays.asList("<REPLY_BATTERY>|48|</REPLY_BATTERY>",
                "<REPLY_DEVICE_INFO>|v_1.0.0.008|06:05:04:03:02:01|</REPLY_DEVICE_INFO>",
                "<IND_WAKEUP>|</IND_WAKEUP>", "<REPLY_BATTERY>|7|</REPLY_BATTERY>"), unity());

        PluginMain.isDeviceInfoMode = true;     // the test app's device info mode: only battery replies go on
        // In this mode the wake-up frame is dropped, while both battery frames, 9 and then 8,
        // reach Unity.
        sensor.send(new byte[]{(byte) 0xF7, (byte) 0x93, 0x01, 0x00, (byte) 0xF7, 0x06, 0x01, 0x09});
        sensor.send(new byte[]{(byte) 0xF7, 0x06, 0x01, 0x08});
        idle(10);
        assertEquals(Arrays.asList("<REPLY_BATTERY>|9|</REPLY_BATTERY>", "<REPLY_BATTERY>|8|</REPLY_BATTERY>"), unity());
    }

    @Test
    public void playAfterActivityEntryPoint() {
        PluginMain.startPlugin(UnityPlayer.currentActivity);
        connect();
        // startPlay also returns a status string, checked here after the plugin is started with
        // Unity's current activity.
        assertEquals("@>> startPlay command is sent.", PluginMain.Instance.startPlay("D1", "N", "T"));
    }
}
