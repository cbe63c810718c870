/*
 * Stand-in for the golf sensor, a BLE device, driven through Robolectric's Bluetooth shadows; also
 * the phone's side (Bluetooth adapter on, BLE feature, permissions, the plugin's services bindable,
 * location on, and a network that reaches only this machine, off at first).
 *
 * The sensor advertises the plugin's service UUID under its name, offers the GATT service ...CB7
 * (notify ...CB8 with its 2902 descriptor, flow control ...CB9, write ...CBA), and answers what the
 * plugin writes (each write printed: "host: NAME got F7 20 01 01") with frames F7 cmd len payload
 * built from its own values:
 *   05 battery -> F7 06 01 level      71 firmware -> F7 72 0B version (11 ASCII bytes)
 *   A0 MAC -> F7 A1 06 address (last byte first)   80 calibrate -> F7 81 0C offsets (6 x int16 LE)
 *   17 gyro -> F7 18 02 |rate| x 100 (int16 BE)    94 wake up -> F7 93 01 00
 *   50 exit / 96 power -> F7 97 01 00, then it drops the link
 *   20 play, 21 orientation, 22 button mode -> streams its motion as raw frames
 *   42 stop -> one all-zero raw frame (end of swing), then stops streaming
 *   70/B0 firmware mode, 73/B3 image id -> F7 74|B4 02 installed next; 75/B5 image block -> F7 76|B6 01 01
 *   (the image header, length 10, is stored without an answer);
 *   7F reboot -> takes the version from the first 11 bytes of the written image header, drops the link.
 * A raw frame is F7 88 0D + six big-endian int16 (acceleration in mg, rate in 0.1 deg/s) + a counter.
 * Named EXT-M2ME it is the M2ME sensor instead: five GATT services, the fifth f000bf70 (write
 * ...bf72, notify ...bf81); frames STX .. status command ETX: init 22 -> 02 03 22 03, start 23 ->
 * 02 06 23 03 and then 02 x y z 06 26 03 per packet (|acceleration| in mg, big-endian), stop 24 ->
 * 02 06 24 03.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.bellavia.BLeService0;
import com.bellavia.BLeService1;
import com.lanvazo.golfinunityplugin.ble.BluetoothLeService;
import com.lanvazo.golfinunityplugin.ble.KeypadBLeService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

public class GolfSensor {
    static final String BASE = "0783B03E-8535-B5A0-7140-";
    static final UUID ADVERTISED = UUID.fromString(BASE + "000037313039");
    static final UUID SERVICE = UUID.fromString(BASE + "A304D2495CB7");
    static final UUID NOTIFY = UUID.fromString(BASE + "A304D2495CB8");
    static final UUID FLOW = UUID.fromString(BASE + "A304D2495CB9");
    static final UUID WRITE = UUID.fromString(BASE + "A304D2495CBA");
    static final UUID M2ME_SERVICE = UUID.fromString("f000bf70-0451-4000-b000-000000000000");
    static final UUID M2ME_WRITE = UUID.fromString("f000bf72-0451-4000-b000-000000000000");
    static final UUID M2ME_NOTIFY = UUID.fromString("f000bf81-0451-4000-b000-000000000000");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final String name, address;
    public int battery, rssi = -50;
    public String firmware;
    /** acceleration x, y, z in g and rate x, y, z in deg/s; at rest, shaft level */
    public float[] motion = {0, 0, 1, 0, 0, 0};
    public boolean streaming, firmwareMode;
    public final List<byte[]> written = new ArrayList<byte[]>();
    public byte[] imageHeader;

    BluetoothGatt gatt;
    BluetoothGattCallback plugin;
    BluetoothGattCharacteristic notify;
    int counter;

    public GolfSensor(String name, String address, int battery, String firmware) {
        this.name = name;
        this.address = address;
        this.battery = battery;
        this.firmware = firmware;
    }

    /** The phone: Bluetooth on, BLE, permissions granted, location on, no network. */
    public static void phone(Application app) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.VIBRATE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        network(app, false);
        // Robolectric records startService without creating the service: it is created and started here
        bindable(app, BluetoothLeService.class, Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1).get().onBind(null));
        bindable(app, KeypadBLeService.class, Robolectric.buildService(KeypadBLeService.class).create().get().onBind(null));
        bindable(app, BLeService0.class, Robolectric.buildService(BLeService0.class).create().get().onBind(null));
        bindable(app, BLeService1.class, Robolectric.buildService(BLeService1.class).create().get().onBind(null));
    }

    /**
     * The phone's network: on, it reaches this machine only (every other host goes through a proxy
     * address where nothing listens, so no outside host is contacted); off, no active network.
     */
    public static void network(Application app, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
        }
    }

    static void bindable(Application app, Class<?> service, android.os.IBinder binder) {
        ComponentName cn = new ComponentName(app, service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), cn, binder);
    }

    /** Switches the sensor on: it advertises until the plugin connects. */
    public GolfSensor on(Application app) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, advertisement(), rssi, System.nanoTime()));
        return this;
    }

    ScanRecord advertisement() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2); adv.write(0x01); adv.write(0x06);
        adv.write(17); adv.write(0x07);
        long lsb = ADVERTISED.getLeastSignificantBits(), msb = ADVERTISED.getMostSignificantBits();
        for (int i = 0; i < 8; i++) adv.write((int) (lsb >> (8 * i)));
        for (int i = 0; i < 8; i++) adv.write((int) (msb >> (8 * i)));
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        adv.write(n.length + 1); adv.write(0x09); adv.write(n, 0, n.length);
        return ScanRecord.parseFromBytes(adv.toByteArray());
    }

    void connected(BluetoothGatt g) {
        gatt = g;
        if (m2me()) {
            for (String id : new String[]{"1800", "1801", "180A", "180F"})
                shadowOf(g).addDiscoverableService(new BluetoothGattService(UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
            addService(g, M2ME_SERVICE, M2ME_NOTIFY, null, M2ME_WRITE);
        } else {
            addService(g, SERVICE, NOTIFY, FLOW, WRITE);
        }
        plugin = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt gt, int status, int state) { plugin.onConnectionStateChange(gt, status, state); }
            @Override public void onServicesDiscovered(BluetoothGatt gt, int status) {
                // discovery order by UUID (the plugin finds the M2ME service by position)
                List<BluetoothGattService> found = ReflectionHelpers.getField(shadowOf(gt), "services");
                found.sort((a, b) -> a.getUuid().toString().compareTo(b.getUuid().toString()));
                plugin.onServicesDiscovered(gt, status);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt gt, BluetoothGattCharacteristic ch, int status) {
                plugin.onCharacteristicWrite(gt, ch, status);
                received(ch.getValue());
            }
        });
        new Handler(Looper.getMainLooper()).post(g::connect);
    }

    void addService(BluetoothGatt g, UUID id, UUID notifyId, UUID flowId, UUID writeId) {
        BluetoothGattService service = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(notifyId, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        if (flowId != null)
            service.addCharacteristic(new BluetoothGattCharacteristic(flowId, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(writeId, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(notify);
    }

    boolean m2me() {
        return name.equals("EXT-M2ME");
    }

    /** The sensor sends one notification. */
    public void send(byte[] frame) {
        notify.setValue(frame);
        plugin.onCharacteristicChanged(gatt, notify);
    }

    void send(int... values) {
        byte[] frame = new byte[values.length];
        for (int i = 0; i < values.length; i++) frame[i] = (byte) values[i];
        send(frame);
    }

    /** The sensor moves: n packets of this motion, one every 10 ms, sent while it streams. */
    public void move(float ax, float ay, float az, float gx, float gy, float gz, int n) {
        motion = new float[]{ax, ay, az, gx, gy, gz};
        for (int i = 0; i < n; i++) {
            if (streaming)
                send(raw(motion));
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    byte[] raw(float[] m) {
        if (m2me()) {
            byte[] f = {0x02, 0, 0, 0, 0, 0, 0, 0x06, 0x26, 0x03};
            for (int i = 0; i < 3; i++) {
                int v = Math.round(Math.abs(m[i]) * 1000);
                f[1 + 2 * i] = (byte) (v >> 8);
                f[2 + 2 * i] = (byte) v;
            }
            return f;
        }
        byte[] f = new byte[16];
        f[0] = (byte) 0xF7; f[1] = (byte) 0x88; f[2] = 0x0D;
        for (int i = 0; i < 6; i++) {
            int v = clip(Math.round(i < 3 ? m[i] * 1000 : m[i] * 10));
            f[3 + 2 * i] = (byte) (v >> 8);
            f[4 + 2 * i] = (byte) v;
        }
        f[15] = (byte) counter++;
        return f;
    }

    static int clip(int v) {
        return Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
    }

    void received(byte[] cmd) {
        written.add(cmd);
        System.out.println("host: " + name + " got " + HexFormat.ofDelimiter(" ").withUpperCase().formatHex(cmd));
        if (m2me() && cmd.length == 3 && cmd[0] == 0x02) {
            streaming = cmd[1] == 0x23 || (streaming && cmd[1] != 0x24);
            send(0x02, cmd[1] == 0x22 ? 0x03 : 0x06, cmd[1], 0x03);
            return;
        }
        if (cmd.length < 2 || cmd[0] != (byte) 0xF7)
            return;
        switch (cmd[1] & 0xFF) {
            case 0x05: send(0xF7, 0x06, 0x01, battery); break;
            case 0x71: {
                byte[] f = new byte[14];
                f[0] = (byte) 0xF7; f[1] = 0x72; f[2] = 0x0B;
                byte[] v = firmware.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(v, 0, f, 3, Math.min(11, v.length));
                send(f);
                break;
            }
            case 0xA0: {
                byte[] f = {(byte) 0xF7, (byte) 0xA1, 0x06, 0, 0, 0, 0, 0, 0};
                String[] parts = address.split(":");
                for (int i = 0; i < 6; i++) f[3 + i] = (byte) Integer.parseInt(parts[5 - i], 16);
                send(f);
                break;
            }
            case 0x80: {
                byte[] f = new byte[15];
                f[0] = (byte) 0xF7; f[1] = (byte) 0x81; f[2] = 0x0C;
                for (int i = 0; i < 6; i++) {
                    int v = clip(Math.round(i < 3 ? motion[i] * 1000 : motion[i] * 10));
                    f[3 + 2 * i] = (byte) v;
                    f[4 + 2 * i] = (byte) (v >> 8);
                }
                send(f);
                break;
            }
            case 0x17: {
                int v = clip(Math.round((float) Math.sqrt(motion[3] * motion[3] + motion[4] * motion[4] + motion[5] * motion[5]) * 100));
                send(0xF7, 0x18, 0x02, (v >> 8), v);
                break;
            }
            case 0x94: send(0xF7, 0x93, 0x01, 0x00); break;
            case 0x50: case 0x96:
                send(0xF7, 0x97, 0x01, 0x00);
                drop();
                break;
            case 0x20: case 0x21: case 0x22: streaming = true; break;
            case 0x42:
                if (streaming)
                    send(raw(new float[6]));
                streaming = false;
                break;
            case 0x70: case 0xB0: firmwareMode = true; break;
            case 0x73: case 0xB3: send(0xF7, (cmd[1] + 1), 0x02, version(), (version() + 1)); break;
            case 0x75: case 0xB5:
                if (cmd[2] == 0x10)
                    imageHeader = java.util.Arrays.copyOfRange(cmd, 7, 19);
                else
                    send(0xF7, (cmd[1] + 1), 0x01, 0x01);
                break;
            case 0x7F:
                if (firmwareMode && imageHeader != null)
                    firmware = new String(imageHeader, 0, 11, StandardCharsets.US_ASCII);
                firmwareMode = false;
                drop();
                break;
            default:
                break;
        }
    }

    int version() {
        String digits = firmware.replaceAll("[^0-9]", "");
        return Integer.parseInt(digits.substring(Math.max(0, digits.length() - 3)));
    }

    /** The sensor powers off or restarts: the link goes down. */
    public void drop() {
        streaming = false;
        new Handler(Looper.getMainLooper()).post(() -> gatt.disconnect());
    }
}
