/*
 * Feeds whole swings into the plugin as sensor motion packets, then checks the Unity replies, the
 * frames written back and the result arrays. The firmware tests point setDevMode at a BackendStub
 * serving a version file and image, then pump real time so download threads run alongside the
 * looper. The tuner test reads club and ball parameters through SwingAnalyzer, changes one row of
 * the local SQLite table, then reconnects to read the new value.
 */
package com.lanvazo.golfinunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvazo.golfinunityplugin.jni.SwingAnalyzer;
import com.lanvazo.golfinunityplugin.tunerPHI.PHI_DbHelper;

import host.GolfSensor;
import stub.backend.BackendStub;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Golf jobs: swing play and its results, firmware update, club/ball tuner parameters. */
public class GolfPlayTest extends GolfTestBase {

    @Test
    public void swingGivesShotPositionAndResults() {
        connect();
        PluginMain.Instance.startPlay("D1", "Y", "T", 200f);
        swing(sensor, 78);
        // the finish buffer holds 60 packets after the 20 impact packets: stop is sent on the 79th
        assertFalse(written(sensor).contains("F7420100"));
        assertEquals(Arrays.asList("<REPLY_ADDRESSING>|0|0.0|0|90|</REPLY_ADDRESSING>",
                "<REPLY_READY>|0|0|90|</REPLY_READY>", "<REPLY_READY_RELEASE>|</REPLY_READY_RELEASE>",
                "<REPLY_RECEIVING_DATA>|1.5|</REPLY_RECEIVING_DATA>",
                "<REPLY_RECEIVING_DATA_END>|</REPLY_RECEIVING_DATA_END>", "<REPLY_SHOT>|0|</REPLY_SHOT>"), unityNoArc());
        // This 79th follow-through packet sits at index 160, completing the finish. F7420100 is
        // written then, and the position reply follows.
        sensor.move(0, 0, 1, 0, 0, 400, 1);
        assertTrue(written(sensor).contains("F7420100"));
        assertEquals(Arrays.asList("<REPLY_POSITION>|</REPLY_POSITION>"), unityNoArc());

        double[] shot = PluginMain.Instance.getShotResultData();
        // 800 deg/s is 13.963 rad/s, which times 1.15 m gives 16.06. Tempo is 60 back-swing
        // packets over 20 down-swing packets, 3.0.
        assertEquals(16.06, shot[0] + shot[1], 0.01);        // head speed: 800 deg/s x 1.15 m
        assertEquals(3.0, shot[5], 0.01);                    // tempo: 0.6 s back, 0.2 s down
        assertEquals(2.0, shot[9], 0.0);                     // left-handed
        assertEquals(1.45 * 16.06, PluginMain.Instance.getBallResultData()[0], 0.05);
        // The back swing ends at 60 and impact falls at 80, after 60 and 20 packets. The finish at
        // 160 is 80 plus the 20 impact and 60 finish packets.
        assertEquals(Arrays.toString(new int[]{0, 60, 80, 160}), Arrays.toString(PluginMain.Instance.getKeyPositions()));
        double[] raw = PluginMain.Instance.getRawData();      // a row of 7 per packet of the shot, indexed 0 to 160
        // The last row's first value reads 160, and the array holds 161 rows of 7 doubles.
        assertEquals(Arrays.asList(161, 160), Arrays.asList(raw.length / 7, (int) raw[raw.length - 7]));
    }

    @Test
    public void swingCancelFailureAndInactivity() {
        connect();
        PluginMain.Instance.startPlay("I7", "N");                 // a waggle after ready: cancelled
        sensor.move(0.5f, 0.3f, 0.812f, 0, 0, 0, 40);            // addressed tilted: incline 30, lean 20
        sensor.move(0, 0, 1, 0, 0, 50, 10);
        sensor.move(0, 0, 1, 0, 0, 0, 30);
        List<String> got = unityNoArc();
        // The last addressing field reads 90 for a level address and 60 here, with the 30 degree
        // incline.
        assertEquals("<REPLY_ADDRESSING>|30|0.0|20|60|</REPLY_ADDRESSING>", got.get(0));
        assertEquals("<REPLY_SHOT_CANCEL>|</REPLY_SHOT_CANCEL>", last(got));

        PluginMain.Instance.startPlay("W2", "T", 150f);          // a full swing that hits nothing
        assertEquals("W3", PluginMain.club_id);
        sensor.move(0, 0, 1, 0, 0, 0, 40);
        sensor.move(0, 0, 1, 0, 0, 500, 30);
        // These 30 packets at 500 deg/s have no packet with the 6 g spike that swing() uses for
        // impact, so the shot fails.
        sensor.move(0, 0, 1, 0, 0, 0, 30);
        assertEquals("<REPLY_SHOT_FAILED>|0|</REPLY_SHOT_FAILED>", last(unityNoArc()));

        PluginMain.Instance.startPlay("PW", "N", "R");           // impact with no back swing
        sensor.move(0, 0, 1, 0, 0, 0, 40);
        sensor.move(0, 0, 1, 0, 0, 500, 3);
        // Here the 6 g impact comes after only positive rates. Data end is still reported before
        // the shot fails.
        sensor.move(6, 0, 1, 0, 0, 500, 1);
        sensor.move(0, 0, 1, 0, 0, 400, 30);
        got = unityNoArc();
        assertEquals("<REPLY_SHOT_FAILED>|0|</REPLY_SHOT_FAILED>", last(got));
        assertTrue(got.contains("<REPLY_RECEIVING_DATA_END>|</REPLY_RECEIVING_DATA_END>"));

        PluginMain.Instance.startPlay("D1", "N", "T");           // no follow-through: no positions
        swing(sensor, 0);
        // swing(sensor, 0) stops at impact, so the 90 rest packets bring a shot reply followed by
        // a failed position.
        sensor.move(0, 0, 1, 0, 0, 0, 90);
        got = unityNoArc();
        assertTrue(got.contains("<REPLY_SHOT>|0|</REPLY_SHOT>"));
        assertEquals("<REPLY_POSITION_FAILED>|</REPLY_POSITION_FAILED>", last(got));

        PluginMain.Instance.startPlay("D1", "N", "T");           // the sensor reports no motion
        sensor.move(0, 0, 1, 0, 0, 0, 40);
        // An F7 9B frame arriving during address gives a sleep indication.
        sensor.send(new byte[]{(byte) 0xF7, (byte) 0x9B, 0x01, 0x00});
        idle(10);
        assertEquals("<IND_SLEEP>|</IND_SLEEP>", last(unityNoArc()));

        // Two steps, each of three 1 g and three 1.5 g packets, produce two messages, the second a
        // step reply.
        PluginMain.Instance.startStep();                          // pedometer: one reply per step
        for (int i = 0; i < 2; i++) {
            sensor.move(0, 0, 1, 0, 0, 0, 3);
            sensor.move(0, 0, 1.5f, 0, 0, 0, 3);
        }
        PluginMain.Instance.stopStep();
        got = unityNoArc();
        assertEquals(2, got.size());
        assertTrue(got.get(1).startsWith("<REPLY_EXTREME>|1|0|"));
    }

    static String last(List<String> l) {
        return l.get(l.size() - 1);
    }

    /** The vendor's firmware server on this machine (stubs/firmware: version file V9 and its image). */
    BackendStub firmwareServer() throws Exception {
        BackendStub server = new BackendStub(Paths.get("stubs/firmware"), 0);
        GolfSensor.network(app, true);
        PluginMain.Instance.setDevMode(24, server.baseUrl() + "/version.txt");
        return server;
    }

    @Test
    public void firmwareUpdateFromServerSetting() throws Exception {
        BackendStub server = firmwareServer();
        PluginMain.Instance.connectDevice();
        idle(25000);
        // pump sleeps in real time as well as idling the looper, so the version download on its
        // own thread can finish.
        pump(1500);
        assertTrue(unity().contains("<FW_UPDATE_AVAILABLE>|v_1.0.0.009|</FW_UPDATE_AVAILABLE>"));

        PluginMain.Instance.startFwUpdate();
        pump(6000);
        // Progress goes 20, 40, then 100.0. The sensor disconnects after completing and then
        // carries v_1.0.0.009.
        assertEquals(Arrays.asList("<BTST>|LANVAZO_FW_UPDATING|20|</BTST>", "<BTST>|LANVAZO_FW_UPDATING|40|</BTST>",
                "<BTST>|LANVAZO_FW_UPDATING|100.0|</BTST>", "<BTST>|LANVAZO_FW_UPDATE_COMPLETED|</BTST>",
                "<BTST>|LANVAZO_DISCONNECTED|</BTST>"), unity());
        assertEquals("v_1.0.0.009", sensor.firmware);

        // image not found on the server
        Path newer = Files.createTempFile("version", ".txt");
        // The version file now names an image the server lacks. sensor.on switches the sensor on
        // again after the update's disconnect.
        Files.writeString(newer, "V10|${base}/missing.img\n");
        server.serve("/version.txt", newer);
        sensor.on(app);
        PluginMain.Instance.connectDevice();
        idle(25000);
        pump(1500);
        unity();
        PluginMain.Instance.startFwUpdate();
        pump(1000);
        assertEquals(Arrays.asList("<FW_UPDATE_INFO>|FW_IMAGE_NOT_FOUND|</FW_UPDATE_INFO>"), unity());
        server.close();
    }

    @Test
    public void firmwareUpdateRefusedOnLowBattery() throws Exception {
        BackendStub server = firmwareServer();
        sensor = new GolfSensor("LANVAZO2", "11:22:33:44:55:77", 30, "v_1.0.0.008");
        // rssi -40 puts this sensor nearer than the setUp one, so connect picks it. Its battery of
        // 30 is below the 50 minimum named in the reply.
        sensor.rssi = -40;                                       // nearer than the LANVAZO one: chosen
        sensor.on(app);
        connect();
        pump(1500);
        PluginMain.Instance.getBatteryLevel();
        idle(100);
        assertEquals("<FW_UPDATE_INFO>|BATTERY_LOW|MIN_50|</FW_UPDATE_INFO>", last(unity()));
        server.close();
    }

    @Test
    public void versionFileMissingStillReadsDevice() throws Exception {
        BackendStub server = firmwareServer();
        // The version URL names a file the server lacks, yet the device info reply still arrives.
        PluginMain.Instance.setDevMode(24, server.baseUrl() + "/missing.txt");
        PluginMain.Instance.connectDevice();
        idle(25000);
        pump(1500);
        assertTrue(unity().contains("<REPLY_DEVICE_INFO>|v_1.0.0.008|11:22:33:44:55:66|</REPLY_DEVICE_INFO>"));
        server.close();
    }

    @Test
    public void tunerTakesDatabaseThenAsset() throws Exception {
        // the parameter server is a fixed outside host: offline, parameters come from SQLite, else the asset
        connect();
        assertEquals(1.45f, SwingAnalyzer.getParamBall("D1", "coefBBSpeed__"), 0.001);
        assertEquals(1.0f, SwingAnalyzer.getParamClub("D1", "coefBTrClub__"), 0);
        PHI_DbHelper db = new PHI_DbHelper(app, "PHI");
        // TABLE_PARAM is static and selects the table countTbParam reads; the ball table holds 56
        // rows.
        PHI_DbHelper.TABLE_PARAM = "tbParamBall";
        assertEquals(56, db.countTbParam());
        // Writes 1.5 for D1 coefBBSpeed__. After the reconnect, 1.5 replaces the 1.45 read before,
        // so the database value is used over the asset.
        db.updateParamConfig(new ArrayList<ParamConfig>(Arrays.asList(new ParamConfig("D1", 2, 1.5f, "coefBBSpeed__"))));
        PluginMain.Instance.disconnectDevice();
        sensor.on(app);
        connect();
        assertEquals(1.5f, SwingAnalyzer.getParamBall("D1", "coefBBSpeed__"), 0.001);

        GolfSensor.network(app, true);              // online; the parameter file download fails here (no save folder)
        // Drains earlier writes, so the empty string checked after the download means nothing was
        // written during it.
        written(sensor);
        PluginMain.mFirmwareUpdater.downloadNewTunerStream("conf_param.json");
        pump(1500);
        assertEquals("", written(sensor));          // and the sensor is not put into firmware update mode
    }
}
