/*
 * Drives the plugin against extra devices: a second sensor reached through the Ex calls, an M2ME
 * sensor, a keypad, a watch whose packets arrive as broadcasts, and the mode that Main._UPGRADE_
 * switches on. The tests call plugin entry points and advance the main looper with idle, so scans,
 * timers and replies run. They then compare what unity() collected and the frames that written()
 * drained from a sensor. Both helpers clear what they return, so each assertion sees only output
 * produced since the previous call.
 */
package com.lanvazo.golfinunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;

import com.plugin.Main;

import host.GolfSensor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Golf jobs: second device, M2ME sensor, keypad, smart watch, and the upgrade path. */
public class GolfDevicesTest extends GolfTestBase {
    GolfSensor second() {
        return new GolfSensor("GOLFIN", "18:9B:A5:00:00:01", 70, "v_1.0.0.008").on(app);
    }

    /** The smart-watch app sends n motion packets: acceleration (g) and rate (deg/s), int16 LE from byte 3. */
    void watchMove(float ax, float ay, float az, float gx, float gy, float gz, int n) {
        float[] v = {ax, ay, az, gx, gy, gz};
        byte[] packet = new byte[15];
        for (int i = 0; i < 6; i++) {
            // Acceleration is scaled to thousandths of g, while rates stay whole. For example, az
            // 1 gives 1000, written low byte first as 0xE8 then 0x03 at bytes 7 and 8. Likewise gz
            // -120 gives 0x88 then 0xFF at bytes 13 and 14. Bytes 0 to 2 stay zero.
            int raw = Math.round(v[i] * (i < 3 ? 1000 : 1));
            packet[3 + 2 * i] = (byte) raw;
            packet[4 + 2 * i] = (byte) (raw >> 8);
        }
        for (; n > 0; n--) {
            Intent data = new Intent("com.lanvazo.WATCH_DATA_AVAILABLE");
            data.putExtra("packet", packet);
            app.sendBroadcast(data);
        }
        idle(10);
    }

    @After
    public void tearDown() {
        // Puts back the upgrade flag and the platform level that tests here change, so the next
        // test starts from the values setUp expects.
        Main._UPGRADE_ = false;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
    }

    @Test
    public void secondDeviceConnectsStreamsAndDisconnects() {
        GolfSensor ex = second();
        unity();
        PluginMain.Instance.connectDeviceEx();
        idle(12000);
        assertEquals(Arrays.asList("<BTST>|LANVAZO_EX_SCANNING|</BTST>", "<BTST>|LANVAZO_EX_FOUND|</BTST>",
                "<BTST>|LANVAZO_EX_CONNECTING|</BTST>", "<BTST>|LANVAZO_EX_CONNECTED|LANVAZO_EX|</BTST>"), unity());
        PluginMain.Instance.stopOrientation();
        // In the PEDO play mode with streaming on, three packets at 1 g followed by three at 1.5 g
        // make one step, reported as an extreme reply starting 1|0|.
        PluginMain.Instance.startPlayEx("PEDO", "N", "T");
        ex.streaming = true;
        ex.move(0, 0, 1, 0, 0, 0, 3);
        ex.move(0, 0, 1.5f, 0, 0, 0, 3);
        assertTrue(unity().get(0).startsWith("<REPLY_EXTREME>|1|0|"));
        PluginMain.Instance.disconnectDeviceEx();
        idle(1000);
        assertEquals(Arrays.asList("<BTST>|LANVAZO_EX_DISCONNECTED|</BTST>"), unity());
        // The last frame written on disconnect is F7420100, the same frame the play tests see
        // written once the finish buffer fills.
        assertTrue(written(ex).endsWith("F7420100"));
    }

    @Test
    public void m2meSensorKeypadAndWatch() {
        GolfSensor m2me = new GolfSensor("EXT-M2ME", "22:33:44:55:66:77", 70, "v_1.0.0.001").on(app);
        PluginMain.Instance.connectDevice();
        idle(25000);
        assertTrue(unity().contains("<BTST>|EXT-M2ME_CONNECTED|</BTST>"));
        PluginMain.Instance.startExtreme();
        // The single packet sent between startExtreme and stopExtreme (y 0.5 g, z 1 g) gives
        // 0|500|1000, in thousandths of g. The packet sent after stopExtreme adds no reply.
        m2me.move(0, 0.5f, 1, 0, 0, 0, 1);
        PluginMain.Instance.stopExtreme();
        m2me.move(0, 0.5f, 1, 0, 0, 0, 1);
        assertEquals(Arrays.asList("<REPLY_EXTREME>|0|500|1000|</REPLY_EXTREME>"), unity());

        GolfSensor keypad = new GolfSensor("KEYPAD", "33:44:55:66:77:88", 70, "v_1.0.0.001").on(app);
        PluginMain.Instance.connectKeypad();
        idle(100);
        // The keypad's F7 89 01 05 frame is answered with KEY_OK. The nine packets whose z rises
        // to 3 g and falls back then give a single extreme reply.
        keypad.send(new byte[]{(byte) 0xF7, (byte) 0x89, 0x01, 0x05});
        PluginMain.Instance.extMotionStart("START");
        for (float a : new float[]{1, 2, 3, 2, 1, 0.5f, 0.2f, 0.5f, 1})
            keypad.move(0, 0, a, 0, 0, 0, 1);
        PluginMain.Instance.disconnectKeypad();
        idle(10);
        List<String> got = unity();
        assertEquals(Arrays.asList("<BTST>|KEYPAD_SCANNING|</BTST>", "<BTST>|KEYPAD_FOUND|</BTST>",
                "<BTST>|KEYPAD_CONNECTING|</BTST>", "<BTST>|KEYPAD_CONNECTED|</BTST>",
                "<REPLY_KEYPAD>|KEY_OK|</REPLY_KEYPAD>"), got.subList(0, 5));
        assertTrue(got.get(5).startsWith("<REPLY_EXTREME>|1|0|"));
        assertEquals("<BTST>|KEYPAD_DISCONNECTED|</BTST>", got.get(6));

        // The watch connects only through this broadcast, and its node name and id come back in
        // the SMART_WATCH_CONNECTED state.
        Intent watch = new Intent("com.lanvazo.WATCH____CONNECTED");
        watch.putExtra("node_name", "Watch5");
        watch.putExtra("node_id", "n1");
        app.sendBroadcast(watch);
        idle(10);
        PluginMain.Instance.stopOrientation();
        watchMove(0, 0, 1, 0, 0, 0, 30);                          // the watch at rest
        assertEquals(Arrays.asList("<BTST>|SMART_WATCH_CONNECTED|Watch5|n1|</BTST>",
                "<REPLY_READY>|10|0|0|</REPLY_READY>"), unity());
        watchMove(0, 0, 1, 0, 0, -120, 50);                       // the watch's swing: results from its packets
        watchMove(0, 0, 1, 0, 0, 700, 25);
        watchMove(5, 0, 1, 0, 0, 1200, 1);
        assertEquals(Arrays.asList("<REPLY_SHOT>|0|</REPLY_SHOT>"), unityNoArc());
        // 700 deg/s is 12.217 rad/s, which times 1.15 m gives 14.05, the sum of the first two shot
        // fields. Tempo is 50 packets over 25 at 10 ms a packet, 2.0. Key positions follow the
        // counts: the back swing ends at 50 and the down swing at 75. With no packets after
        // impact, the last two positions are both 75.
        double[] shot = PluginMain.Instance.getShotResultData();
        assertEquals(14.05, shot[0] + shot[1], 0.01);        // head speed: 700 deg/s x 1.15 m
        assertEquals(2.0, shot[5], 0.01);                    // tempo: 0.5 s back, 0.25 s down
        assertEquals(1.45 * 14.05, PluginMain.Instance.getBallResultData()[0], 0.05);
        assertEquals(Arrays.toString(new int[]{0, 50, 75, 75}), Arrays.toString(PluginMain.Instance.getKeyPositions()));
    }

    @Test
    public void m2meSensorAloneConnectsDuringScan() {
        // Robolectric's shadow scanner keeps advertised devices in a private scanResults set.
        // Emptying it removes the sensor switched on in setUp, so only the M2ME sensor added next
        // is found, within 1 s.
        Set<?> advertising = ReflectionHelpers.getField(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()), "scanResults");
        advertising.clear();    // the golf sensor is out of range
        new GolfSensor("EXT-M2ME", "22:33:44:55:66:77", 70, "v_1.0.0.001").on(app);
        PluginMain.Instance.connectDevice();
        idle(1000);
        assertTrue(unity().contains("<BTST>|EXT-M2ME_CONNECTED|</BTST>"));
    }

    @Test
    public void upgradePathThroughNativeLibrary() {
        GolfSensor ex = second();
        Main._UPGRADE_ = true;
        Main.startPlugin();
        Main.startPlugin();     // a second start adds no second receiver
        idle(10);
        assertEquals("0783B03E-8535-B5A0-7140-A304D2495CBA", com.plugin.SharedData.bLeDeviceInfo[0].ChrUUID_ServerRX);
        unity();
        PluginMain.Instance.connectDevice();
        idle(12000);
        assertTrue(unity().contains("<BTST>|LANVAZO_EX_CONNECTED|LANVAZO_EX|</BTST>"));
        // Drains the connection-time writes so the prefix checked at the end begins with the first
        // play command.
        written(ex);
        PluginMain.Instance.startPlay("D1", "N", "T");
        idle(10);
        ex.move(0, 0, 1, 0, 0, 0, 5);      // the raw data reaches the plugin (still in orientation mode)
        assertTrue(unity().contains("<REPLY_ORIENTATION>|0|0|0|</REPLY_ORIENTATION>"));
        PluginMain.Instance.stopPlay();
        idle(10);
        PluginMain.Instance.startPlay("PT", "N", "T");      // the putter starts with parameter 00
        idle(10);
        PluginMain.Instance.getOrientation();
        idle(10);
        PluginMain.Instance.disconnectDevice();
        idle(1000);
        // The D1 start writes F7200101 and the putter start writes F7200100, whose last byte is
        // the 00 parameter. F7420100 follows stopPlay, and F7220100 follows getOrientation.
        assertTrue(written(ex).startsWith("F7200101 F7420100 F7200100 F7220100"));
        assertTrue(unity().contains("<BTST>|LANVAZO_EX_DISCONNECTED|</BTST>"));
    }

    @Test
    public void upgradePathTakesNoOtherAppsCommandsBeforeAndroid13() {
        // Sets platform level 32 (S_V2) and grants the app its own permission. The loop then finds
        // the receiver whose filter has SEND_TO_DEV and reads the permission it was registered
        // with; Android delivers nothing to it from senders that lack that permission.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        shadowOf(app).grantPermissions(app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION");    // as the manifest asks
        Main._UPGRADE_ = true;
        Main.startPlugin();
        String permission = null;                            // the one a sender must hold: this app's own
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.intentFilter.hasAction("SEND_TO_DEV"))
                permission = w.broadcastPermission;
        assertEquals(app.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", permission);
    }
}
