/*
 * Stand-in for the programs that host this code: Android starts MainActivity (under Robolectric),
 * then this plays Unity's part and the other hosts' part from a script file
 * (mvn test -Dtest=UnityHost -Dscript=FILE). One line each; # starts a comment:
 *   call CLASS[.STATICFIELD] METHOD ARG...   a Unity CallStatic (or a call on the instance held by a
 *                                            static field); ARG is "text", 12, 1.5f, true/false,
 *                                            'text with "quotes"', null, @activity, or @listener
 *                                            (an object that prints the calls made on it); the value a
 *                                            call returns is kept in host.UnityHost.result
 *   intent KEY=VALUE...                      a new intent for MainActivity (a notification tap)
 *   push KEY=VALUE...                        a push data message to WgtMessagingService
 *   wechat KEY=VALUE...                      an intent from the WeChat app to WXEntryActivity
 *   trim LEVEL                               Android asks the app and MainActivity to trim memory
 *   permission-held NAME                     Android already holds this permission for the app
 *   permission-answer grant|deny             the user answers the pending permission request
 *   wait MS                                  lets MS milliseconds pass
 *   leave MS                                 the user leaves the app for MS milliseconds: MainActivity is
 *                                            paused and stopped, MS pass (the app is in the background
 *                                            once 700 ms have passed), then it is started and resumed again;
 *                                            the ad SDK's Nefta session clock (System.currentTimeMillis in
 *                                            io.cloudx.sdk.internal.nefta, instrumented here) moves with the
 *                                            host's time, as a phone's wall clock would
 *   backend DIR [PORT]                       starts the backend stand-in on 127.0.0.1:8080 (the ad
 *                                            SDK's default config URL; also the firmware server), serving
 *                                            the files in DIR; another PORT goes with a call to
 *                                            io.cloudx.sdk.internal.testing.CXDebugConfig$initServer setUrl;
 *                                            as the first line it runs before Android starts the app
 *   sensor NAME MAC BATTERY FIRMWARE         a golf sensor is switched on near the phone and becomes
 *                                            the one the next sensor lines act for (GolfSensor; the
 *                                            first also readies the phone's Bluetooth side); the same
 *                                            NAME again switches that sensor on again
 *   serve PATH FILE                          the backend stand-in answers PATH with FILE from now on
 *                                            (FILE.status beside it gives the HTTP status)
 *   page BRIDGE JSON                         the newest ad page's script posts JSON to its BRIDGE
 *                                            object (CloudXMRAIDBridge, CloudXVASTBridge): WebViews
 *                                            run no script here (host.WebViewHost)
 *   touch                                    the user touches the newest ad page
 *   tap TEXT                                 the user taps the view labelled TEXT in the ad on screen
 *   sensor-frame HEX...                      the sensor sends one notification, e.g. F7 91 01 00
 *   sensor-move AX AY AZ GX GY GZ N          the sensor moves: N packets (10 ms apart) of this
 *                                            acceleration (g) and rotation rate (deg/s)
 *   bluetooth on|off                         the user switches the phone's Bluetooth
 *   network on|off                           the phone's network (on: it reaches this machine only)
 *   watch connected NAME ID                  the smart-watch app reports its watch connected
 *   watch-move AX AY AZ GX GY GZ N           the smart-watch app sends N motion packets (g, deg/s)
 *   applovin-revenue KEY=VALUE...            the AppLovin SDK publishes an impression's revenue on its
 *                                            communicator topic max_revenue_events: a bundle of these
 *                                            keys (revenue a number), e.g. ad_format=BANNER revenue=0.002
 *   levelplay-impression KEY=VALUE...        the LevelPlay SDK delivers an impression's data to its
 *                                            listeners (LevelPlayImpressionData's fields, revenue a number)
 * Every UnitySendMessage is printed by the UnityPlayer stand-in; the host prints what Android shows.
 * Android starts the ad SDK's activities when the SDK asks for them, and finishes them when they finish.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.AlraLio.GolfiN.wxapi.WXEntryActivity;
import com.applovin.communicator.AppLovinCommunicator;
import com.google.firebase.messaging.RemoteMessage;
import com.tellevo.android.wgtactivityproxy.MainActivity;
import com.tellevo.android.wgtactivityproxy.WgtMessagingService;
import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.impression.LevelPlayImpressionData;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"androidx.webkit", "io.cloudx.sdk.internal.nefta"}, shadows = {ShadowWebViewFeature.class, ShadowWebViewCompat.class, ShadowHostWebView.class})
public class UnityHost {
    private static final Pattern TOKEN = Pattern.compile("'([^']*)'|([^\\s\"]*)\"([^\"]*)\"|(\\S+)");

    public static Object result;
    ActivityController<MainActivity> main;
    GolfSensor sensor;
    final Map<String, GolfSensor> sensors = new HashMap<String, GolfSensor>();
    stub.backend.BackendStub backend;
    String line;
    final List<ActivityController<?>> ads = new ArrayList<ActivityController<?>>();
    final List<Notification> shown = new ArrayList<Notification>();

    @Test
    public void run() throws Exception {
        showWindows();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Android starts the app after the servers a leading backend line starts
            if (main == null && !line.startsWith("backend")) {
                createProviders();
                main = Robolectric.buildActivity(MainActivity.class).setup();
                System.out.println("host: MainActivity started, Unity's activity is " + UnityPlayer.currentActivity);
            }
            System.out.println("> " + line);
            this.line = line;
            List<String> words = new ArrayList<String>();
            List<Boolean> quoted = new ArrayList<Boolean>();
            Matcher m = TOKEN.matcher(line);
            while (m.find()) {
                words.add(m.group(4) != null ? m.group(4) : m.group(1) != null ? m.group(1) : m.group(2) + m.group(3));
                quoted.add(m.group(4) == null && (m.group(1) != null || m.group(2).isEmpty()));
            }
            try {
                run(words, quoted);
            } catch (Throwable t) {
                System.out.println("host: " + (t.getCause() != null ? t.getCause() : t));
            }
            idle(0);
            if (main != null) {
                adActivities();
            }
        }
    }

    /** At process start Android creates the manifest's content providers (androidx.startup's runs the ad SDK's warm-up). */
    public static void createProviders() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo p : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class), p.authority);
            System.out.println("host: created " + p.name);
        }
    }

    /** Android shows the app's windows (Robolectric leaves them invisible unless told), so views see their visibility change. */
    public static void showWindows() {
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
    }

    /** Android starts the activities the ad SDK asks for, opens the links an ad opens, and ends finished ads. */
    void adActivities() throws Exception {
        Intent next;
        while ((next = shadowOf(main.get().getApplication()).peekNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().startsWith("io.cloudx.")) {
                ads.add(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup());
                System.out.println("host: started " + next.getComponent().getShortClassName());
            } else if (Intent.ACTION_VIEW.equals(next.getAction())) {
                System.out.println("host: browser opens " + next.getDataString());
            } else {
                break;
            }
            shadowOf(main.get().getApplication()).getNextStartedActivity();
            idle(0);
        }
        for (ActivityController<?> ad : new ArrayList<ActivityController<?>>(ads)) {
            if (ad.get().isFinishing()) {
                ad.pause().stop().destroy();
                ads.remove(ad);
                System.out.println("host: " + ad.get().getClass().getSimpleName() + " finished");
            }
        }
    }

    void run(List<String> w, List<Boolean> quoted) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        switch (w.get(0)) {
            case "call":
                call(w.get(1), w.get(2), w.subList(3, w.size()), quoted.subList(3, quoted.size()));
                break;
            case "intent":
                Intent tap = new Intent();
                tap.putExtras(bundle(w));
                main.newIntent(tap);
                Intent forwarded = shadowOf(main.get()).getNextStartedService();
                System.out.println("host: started " + forwarded.getComponent().getShortClassName() + " " + forwarded.getAction() + " " + forwarded.getExtras());
                for (NotificationChannel c : manager().getNotificationChannels()) {
                    System.out.println("host: channel " + c.getId() + " \"" + c.getName() + "\" importance " + c.getImportance());
                }
                break;
            case "push":
                WgtMessagingService service = Robolectric.buildService(WgtMessagingService.class).create().get();
                service.onMessageReceived(new RemoteMessage(bundle(w)));
                List<Notification> all = shadowOf(manager()).getAllNotifications();
                all.removeAll(shown);
                if (all.isEmpty()) {
                    System.out.println("host: no notification");
                }
                for (Notification n : all) {
                    System.out.println("host: notification channel=" + n.getChannelId() + " title=" + n.extras.getString(Notification.EXTRA_TITLE) + " text=" + n.extras.getString(Notification.EXTRA_TEXT) + " color=#" + Integer.toHexString(n.color) + " colorized=" + n.extras.getBoolean(Notification.EXTRA_COLORIZED) + " priority=" + n.priority
                        + " bigPicture=" + size(n.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class)) + " largeIcon=" + size(n.getLargeIcon() == null ? null : ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap()));
                }
                shown.addAll(all);
                break;
            case "wechat":
                Intent fromWeChat = new Intent(app, WXEntryActivity.class);
                fromWeChat.putExtras(bundle(w));
                Activity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();
                System.out.println("host: WXEntryActivity handled the intent, finishing=" + entry.isFinishing());
                break;
            case "trim":
                main.get().getApplication().onTrimMemory(Integer.parseInt(w.get(1)));
                main.get().onTrimMemory(Integer.parseInt(w.get(1)));
                break;
            case "permission-held":
                shadowOf(main.get().getApplication()).grantPermissions(w.get(1));
                break;
            case "permission-answer":
                boolean grant = w.get(1).equals("grant");
                for (Fragment f : main.get().getFragmentManager().getFragments()) {
                    String perm = f.getArguments() == null ? null : f.getArguments().getString("perm");
                    if (perm != null) {
                        if (grant) {
                            shadowOf(main.get().getApplication()).grantPermissions(perm);
                        }
                        f.onRequestPermissionsResult(8675309, new String[]{perm}, new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
                        main.get().getFragmentManager().beginTransaction().remove(f).commitNow();
                    }
                }
                break;
            case "backend":
                backend = new stub.backend.BackendStub(Paths.get(w.get(1)), w.size() > 2 ? Integer.parseInt(w.get(2)) : 8080);
                break;
            case "serve":
                backend.serve(w.get(1), Paths.get(w.get(2)));
                break;
            case "page":
                WebView page = WebViewHost.withBridge(w.get(1));
                WebViewHost.post(page, w.get(1), line.substring(line.indexOf(w.get(1)) + w.get(1).length()).trim());
                break;
            case "touch":
                List<WebView> pages = WebViewHost.webViews();
                WebView touched = pages.get(pages.size() - 1);
                long now = SystemClock.uptimeMillis();
                touched.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
                touched.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0));
                break;
            case "tap":
                ArrayList<View> found = new ArrayList<View>();
                ads.get(ads.size() - 1).get().getWindow().getDecorView().findViewsWithText(found, w.get(1), View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                boolean tapped = false;
                for (View v : found) {
                    if (v.isShown()) {
                        v.performClick();
                        tapped = true;
                        break;
                    }
                }
                System.out.println(tapped ? "host: tapped " + w.get(1) : "host: nothing labelled " + w.get(1) + " on screen");
                break;
            case "wait":
                idle(Long.parseLong(w.get(1)));
                break;
            case "leave":
                main.pause().stop();
                System.out.println("host: MainActivity stopped");
                idle(Long.parseLong(w.get(1)));
                main.restart().resume();
                System.out.println("host: MainActivity started again");
                break;
            case "sensor":
                if (sensor == null) {
                    GolfSensor.phone(main.get().getApplication());
                }
                sensor = sensors.computeIfAbsent(w.get(1), n -> new GolfSensor(n, w.get(2), Integer.parseInt(w.get(3)), w.get(4)));
                sensor.on(main.get().getApplication());
                break;
            case "sensor-frame":
                byte[] frame = new byte[w.size() - 1];
                for (int i = 0; i < frame.length; i++) {
                    frame[i] = (byte) Integer.parseInt(w.get(i + 1), 16);
                }
                sensor.send(frame);
                break;
            case "sensor-move":
                float[] v = new float[6];
                for (int i = 0; i < 6; i++) {
                    v[i] = Float.parseFloat(w.get(i + 1));
                }
                sensor.move(v[0], v[1], v[2], v[3], v[4], v[5], Integer.parseInt(w.get(7)));
                break;
            case "network":
                GolfSensor.network(main.get().getApplication(), w.get(1).equals("on"));
                break;
            case "watch":
                Intent watch = new Intent("com.lanvazo.WATCH____CONNECTED");
                watch.putExtra("node_name", w.get(2));
                watch.putExtra("node_id", w.get(3));
                app.sendBroadcast(watch);
                break;
            case "watch-move":
                byte[] packet = new byte[15];
                for (int i = 0; i < 6; i++) {
                    int raw = Math.round(Float.parseFloat(w.get(i + 1)) * (i < 3 ? 1000 : 1));
                    packet[3 + 2 * i] = (byte) raw;
                    packet[4 + 2 * i] = (byte) (raw >> 8);
                }
                for (int n = Integer.parseInt(w.get(7)); n > 0; n--) {
                    Intent data = new Intent("com.lanvazo.WATCH_DATA_AVAILABLE");
                    data.putExtra("packet", packet);
                    app.sendBroadcast(data);
                    idle(0);
                }
                break;
            case "applovin-revenue":
                Bundle maxRevenue = bundle(w);
                if (maxRevenue.containsKey("revenue")) {
                    maxRevenue.putDouble("revenue", Double.parseDouble(maxRevenue.getString("revenue")));
                }
                AppLovinCommunicator.getInstance().publish(maxRevenue, "max_revenue_events");
                break;
            case "levelplay-impression":
                Bundle f = bundle(w);
                LevelPlay.reportImpression(new LevelPlayImpressionData(f.getString("adFormat"),
                    f.containsKey("revenue") ? Double.valueOf(f.getString("revenue")) : null, f.getString("precision"),
                    f.getString("country"), f.getString("adNetwork"), f.getString("mediationAdUnitId"), f.getString("instanceId"),
                    f.getString("creativeId"), f.getString("instanceName"), f.getString("segmentName"), f.getString("auctionId")));
                break;
            case "bluetooth":
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(w.get(1).equals("on"));
                break;
            default:
                System.out.println("host: unknown line");
        }
    }

    void call(String target, String name, List<String> args, List<Boolean> quoted) throws Exception {
        Object instance = null;
        Class<?> type;
        try {
            type = Class.forName(target);
        } catch (ClassNotFoundException e) {
            int dot = target.lastIndexOf('.');
            instance = Class.forName(target.substring(0, dot)).getField(target.substring(dot + 1)).get(null);
            type = instance.getClass();
        }
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size() || (instance == null && !Modifier.isStatic(method.getModifiers()))) {
                continue;
            }
            Object[] values = new Object[args.size()];
            boolean fits = true;
            for (int i = 0; i < values.length && fits; i++) {
                // A Field's set takes its value as the field's own type (e.g. a whole number for an Integer field).
                values[i] = value(args.get(i), quoted.get(i), instance instanceof Field && i == 1 ? ((Field) instance).getType() : method.getParameterTypes()[i]);
                fits = values[i] != NO_FIT;
            }
            if (fits) {
                Object returned = method.invoke(instance, values);
                if (method.getReturnType() != void.class) {
                    result = returned;
                    System.out.println("host: " + name + " returned " + show(returned));
                }
                return;
            }
        }
        System.out.println("host: no method " + name + " for " + args);
    }

    static final Object NO_FIT = new Object();

    Object value(String arg, boolean quoted, Class<?> type) {
        if (quoted) {
            return type.isAssignableFrom(String.class) ? arg : NO_FIT;
        }
        if (arg.equals("null")) {
            return type.isPrimitive() ? NO_FIT : null;
        }
        if (arg.equals("@activity")) {
            return type.isInstance(UnityPlayer.currentActivity) ? UnityPlayer.currentActivity : NO_FIT;
        }
        if (arg.equals("@listener")) {
            return type.isInterface() ? Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, a) -> {
                System.out.println("listener: " + method.getName() + (a == null ? "()" : Arrays.deepToString(a)));
                return method.getReturnType() == boolean.class ? false : null;
            }) : NO_FIT;
        }
        if (arg.equals("true") || arg.equals("false")) {
            return type == boolean.class || type == Boolean.class ? Boolean.valueOf(arg) : NO_FIT;
        }
        try {
            if (type == int.class || type == Integer.class) {
                return Integer.parseInt(arg);
            }
            if (type == long.class || type == Long.class) {
                return Long.parseLong(arg);
            }
            if (type == float.class || type == Float.class) {
                return Float.parseFloat(arg);
            }
        } catch (NumberFormatException e) {
            return NO_FIT;
        }
        return NO_FIT;
    }

    static String show(Object result) {
        if (result != null && result.getClass().isArray()) {
            return Arrays.deepToString(new Object[]{result}).replaceAll("^\\[|\\]$", "");
        }
        return String.valueOf(result);
    }

    static Bundle bundle(List<String> words) {
        Bundle b = new Bundle();
        for (String kv : words.subList(1, words.size())) {
            int eq = kv.indexOf('=');
            b.putString(kv.substring(0, eq), kv.substring(eq + 1));
        }
        return b;
    }

    static String size(Bitmap picture) {
        return picture == null ? "none" : picture.getWidth() + "x" + picture.getHeight();
    }

    NotificationManager manager() {
        return (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void idle(long ms) throws InterruptedException {
        // Time passes in steps, so that work handed between the main thread and other threads goes on
        // (waits over ten minutes, such as an hour for an ad to expire, a minute at a time).
        for (long step = Math.min(ms, ms > 600_000 ? 60_000 : 10); ms > 0; ms -= step) {
            Thread.sleep(Math.min(step, 10));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
