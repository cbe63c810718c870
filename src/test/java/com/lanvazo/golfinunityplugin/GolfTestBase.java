package com.lanvazo.golfinunityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.plugin.Main;
import com.unity3d.player.UnityPlayer;

import host.GolfSensor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Unity's side for the golf-plugin tests: the plugin started, a sensor switched on near the phone. */
@RunWith(RobolectricTestRunner.class)
public abstract class GolfTestBase {
    static final String TO_UNITY = "SwingManager.onReceivedBluetoothMessage: ";
    Application app;
    GolfSensor sensor;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        app = activity.getApplication();
        // a fresh process: nothing left registered or latched by an earlier test
        Main._UPGRADE_ = false;
        PluginMain.foundBleReceiver = null;
        PluginMain.CONNECTED_DEVICE = "LANVAZO";
        PluginMain.club_id = "D1";
        PluginMain.isDeviceInfoMode = false;
        Main.mInstance = null;
        BluetoothLeService.mBluetoothGatt = null;
        BluetoothLeService.mBluetoothGatt_new = null;
        new SwingAnalyzer().clearFrames();
        GolfSensor.phone(app);
        sensor = new GolfSensor("LANVAZO", "11:22:33:44:55:66", 85, "v_1.0.0.008").on(app);
        PluginMain.startPlugin("SwingManager", "onReceivedBluetoothMessage");
        idle(2500);
    }

    void connect() {
        PluginMain.Instance.connectDevice();
        idle(25000);
        UnityPlayer.messages.clear();
    }

    /** Lets background threads run while the main looper keeps up. */
    static void pump(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            idle(50);
        }
    }

    /** A swing: address, back swing, down swing, impact, then n packets of follow-through. */
    static void swing(GolfSensor s, int followThrough) {
        s.move(0, 0, 1, 0, 0, 0, 40);
        s.move(0, 0, 1, 0, 0, -150, 60);
        s.move(0, 0, 1, 0, 0, 800, 20);
        s.move(6, 0, 1, 0, 0, 1500, 1);
        s.move(0, 0, 1, 0, 0, 400, followThrough);
    }

    /** What Unity received since the last call, without the arc-size stream. */
    static List<String> unityNoArc() {
        List<String> out = unity();
        out.removeIf(m -> m.startsWith("<REPLY_ARC_SIZE>"));
        return out;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** What Unity received since the last call. */
    static List<String> unity() {
        List<String> out = new ArrayList<String>();
        for (String m : UnityPlayer.messages)
            out.add(m.replace(TO_UNITY, ""));
        UnityPlayer.messages.clear();
        return out;
    }

    static String written(GolfSensor s) {
        StringBuilder b = new StringBuilder();
        for (byte[] w : s.written) {
            for (byte x : w) b.append(String.format("%02X", x));
            b.append(' ');
        }
        s.written.clear();
        return b.toString().trim();
    }

}
