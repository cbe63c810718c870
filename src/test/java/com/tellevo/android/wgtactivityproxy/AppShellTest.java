/*
 * Drives the app shell under Robolectric and checks what reaches the static UnityPlayer.messages
 * list or the notification manager. The shell pieces covered are the main activity, the messaging
 * service, the permission provider, the crash reporter, the WeChat entry activity and the QA
 * bridge. Before each test, launch clears the message list and starts MainActivity, so lastMessage
 * sees only that test's output. push turns key/value pairs into a RemoteMessage, hands it to a
 * newly created WgtMessagingService, and returns every notification posted so far. Two tests open
 * a BackendStub over stubs/backend-shell in try-with-resources, to serve images or the app list,
 * and close it when the block ends.
 */
package com.tellevo.android.wgtactivityproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;

import com.AlraLio.GolfiN.WeChatMain;
import com.AlraLio.GolfiN.wxapi.WXEntryActivity;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.MessageForwardingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obrorio.android.Obrorio;
import com.obrorio.android.unity.TestIntegration;
import com.obrorio.android.unity.UnityObrorio;
import com.tellevo.android.crashlytics.WGTCrashlytics;
import com.tellevo.dynaperm.DynamicPermissionProvider;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stub.backend.BackendStub;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    /**
     * Rebuilt by launch before every test, so no activity state carries over between tests.
     */
    ActivityController<MainActivity> main;

    @Before
    public void launch() {
        // The list is static, so it must be cleared before setup; otherwise messages from earlier
        // tests would still be there.
        UnityPlayer.messages.clear();
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    String lastMessage() {
        // Reads only the tail of the list and throws IndexOutOfBoundsException when it is empty,
        // so a caller must be sure a message has already arrived.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    NotificationManager notifications() {
        return (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Arguments alternate key and value. For example, push("title", "A", "body", "B") yields the
     * bundle {title=A, body=B}. An odd count throws at keyValues[i + 1].
     */
    List<Notification> push(String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        // A fresh service handles each message, but notifications pile up in the manager during a
        // test. The returned list therefore also holds the ones posted earlier.
        Robolectric.buildService(WgtMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        return shadowOf(notifications()).getAllNotifications();
    }

    @Test
    public void launchHostsUnityAndPassesMemoryTrim() {
        // Trim levels must reach _Globals.OnTrimMemoryAndroid unchanged. The test sends one
        // through the activity callback and one through the static UnityActivityProxy entry.
        assertEquals(main.get(), UnityPlayer.currentActivity);
        main.get().onTrimMemory(15);
        assertEquals("_Globals.OnTrimMemoryAndroid: 15", lastMessage());
        UnityActivityProxy.onTrimMemory(80);
        assertEquals("_Globals.OnTrimMemoryAndroid: 80", lastMessage());
    }

    @Test
    public void newIntentIsForwardedAndChannelsCreated() {
        Intent tap = new Intent().putExtra("campaign", "spring");
        // The re-delivered tap intent must come out as a started service intent with the RECEIVE
        // action and its extras kept. Launch must also have created three channels, one of them
        // "events" named "Events".
        main.newIntent(tap);
        Intent forwarded = shadowOf(main.get()).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("spring", forwarded.getStringExtra("campaign"));
        assertEquals(3, notifications().getNotificationChannels().size());
        assertEquals("Events", notifications().getNotificationChannel("events").getName());
    }

    @Test
    public void pushMessageBecomesNotification() throws Exception {
        Notification n;
        // The stub closes only after push returns, so the image downloads have to finish inside
        // onMessageReceived.
        try (BackendStub images = new BackendStub(Paths.get("stubs/backend-shell"), 0)) {
            n = push("title", "Tee time", "body", "At 10", "channelId", "social", "color", "#0055AA", "colorized", "True",
                "bigPicture", images.baseUrl() + "/picture.png", "largeIcon", images.baseUrl() + "/icon.png").get(0);
        }
        // Picture 128x64 and icon width 32 show that both URLs were fetched and decoded into
        // bitmaps.
        Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
        assertEquals(128, picture.getWidth());
        assertEquals(64, picture.getHeight());
        assertEquals(32, ((BitmapDrawable) n.getLargeIcon().loadDrawable(main.get())).getBitmap().getWidth());
        assertEquals("social", n.getChannelId());
        assertEquals("Tee time", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("At 10", n.extras.getString(Notification.EXTRA_TEXT));
        // The six-digit colour "#0055AA" is expected to become opaque ARGB 0xFF0055AA, and "True"
        // with a capital letter still sets colorized.
        assertEquals(0xFF0055AA, n.color);
        assertTrue(n.extras.getBoolean(Notification.EXTRA_COLORIZED));
        // The "social" channel keeps default priority. The "updates" channel exists even though
        // this message does not use it.
        assertEquals(Notification.PRIORITY_DEFAULT, n.priority);
        assertTrue(notifications().getNotificationChannel("updates") != null);
    }

    @Test
    public void pushRules() throws Exception {
        // A notification needs both title and body; either one alone posts nothing.
        assertTrue(push("title", "Only a title").isEmpty());
        assertTrue(push("body", "Only a body").isEmpty());
        Notification n = push("title", "News", "body", "Sale", "channelId", "promo").get(0);
        // The "promo" channel lowers the priority, and with no colour key the notification gets
        // 0xFFFF6A00.
        assertEquals(Notification.PRIORITY_LOW, n.priority);
        assertEquals(0xFFFF6A00, n.color);
        // The returned list holds the earlier "News" notification as well as the new one. Firing
        // both content intents only checks that send throws nothing.
        List<Notification> both = push("title", "Tee time", "body", "At 10");
        both.get(0).contentIntent.send();
        both.get(1).contentIntent.send();
        try {
            // An unparsable colour must surface as IllegalArgumentException from
            // onMessageReceived; fail runs only if push returns normally.
            push("title", "t", "body", "b", "color", "blue-ish");
            fail("a bad colour is not parsed");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void permissionRequestAnsweredToUnity() {
        // Id 2 is not held at first. Granting it adds a fragment only once the main looper runs,
        // and the test expects that fragment's "perm" argument to be CAMERA.
        assertFalse(DynamicPermissionProvider.checkPermission(main.get(), 2));
        DynamicPermissionProvider.grantPermission(main.get(), 2, "Perms", "OnResult");
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = main.get().getFragmentManager().getFragments().get(0);
        assertEquals("android.permission.CAMERA", fragment.getArguments().getString("perm"));
        // Result code 0 is PackageManager.PERMISSION_GRANTED and is reported as
        // PERMISSION_GRANTED. Empty arrays are reported as PERMISSION_DENIED.
        fragment.onRequestPermissionsResult(8675309, new String[]{"android.permission.CAMERA"}, new int[]{0});
        assertEquals("Perms.OnResult: PERMISSION_GRANTED", lastMessage());
        fragment.onRequestPermissionsResult(8675309, new String[0], new int[0]);
        assertEquals("Perms.OnResult: PERMISSION_DENIED", lastMessage());
        // Idling lets the fragment's removal run; afterwards no fragment is left behind.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void heldPermissionIsGrantedAtOnce() {
        // When the permission is already held, grantPermission answers Unity at once and adds no
        // fragment. The test expects id 22 to be satisfied by BLUETOOTH_SCAN.
        shadowOf(main.get().getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN");
        assertTrue(DynamicPermissionProvider.checkPermission(main.get(), 22));
        DynamicPermissionProvider.grantPermission(main.get(), 22, "Perms", "OnResult");
        assertEquals("Perms.OnResult: PERMISSION_GRANTED", lastMessage());
        assertTrue(main.get().getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void unityExceptionReportedWithUnityFrames() {
        // The second argument holds '|'-separated frames. The test expects one stack frame per
        // entry, with class "Unity" and the entry text as method name, and the exception name as
        // the message.
        WGTCrashlytics.HandleUnityException("NullReferenceException", "Swing.OnShot()|Game.Update()");
        StackTraceElement[] frames = Crashlytics.lastException.getStackTrace();
        assertEquals("NullReferenceException", Crashlytics.lastException.getMessage());
        assertEquals(2, frames.length);
        assertEquals("Unity", frames[1].getClassName());
        assertEquals("Game.Update()", frames[1].getMethodName());
    }

    @Test
    public void weChatIntentHandledAndDataSentToUnity() {
        // With command type 1 the entry activity must stay open; SendToApp then forwards its text
        // to WechatManager.onReceive.
        Intent fromWeChat = new Intent(main.get(), WXEntryActivity.class).putExtra("_wxapi_command_type", 1);
        assertFalse(Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get().isFinishing());
        WeChatMain.SendToApp("code=0811");
        assertEquals("WechatManager.onReceive: code=0811", lastMessage());
    }

    @Test
    public void qaBridgeReportsStateAndEvents() throws Exception {
        // The level is reported as the string "7". The payer profile is expected as "non_payer",
        // since nothing sets it here.
        Obrorio.state.level = 7;
        JSONObject state = new JSONObject(TestIntegration.getStateInfo());
        assertEquals("7", state.getString("Level"));
        assertEquals("non_payer", state.getString("Payer Profile"));
        // Configured names starting with UNDEFINED must be left out of the report; available ones
        // are listed as "is available".
        UnityObrorio.configEventNames.add("level_up");
        UnityObrorio.configEventNames.add("UNDEFINED_x");
        Obrorio.availableEvents.add("level_up");
        TestIntegration.updateEventsInfo("OnInfo", "QA");
        // The report arrives asynchronously, so the loop polls for up to 50 × 20 ms = 1 s. If
        // nothing arrives, lastMessage throws.
        for (int i = 0; i < 50 && UnityPlayer.messages.isEmpty(); i++) {
            Thread.sleep(20);
        }
        String report = lastMessage();
        assertTrue(report, report.startsWith("QA.OnInfo: Wifi:"));
        assertTrue(report, report.contains("level:   7\n=== EVENTS ===\nlevel_up is available\n"));
        assertFalse(report.contains("UNDEFINED"));
        // the app list comes from the tools host that stubs/hosts maps to this machine (port 80)
        try (BackendStub tools = new BackendStub(Paths.get("stubs/backend-shell"), 80)) {
            // The earlier report keeps the list non-empty, so lastMessage is safe inside the loop
            // while it waits for the OnApps reply.
            TestIntegration.updateAppList("OnApps", "QA", true);
            for (int i = 0; i < 50 && !lastMessage().startsWith("QA.OnApps"); i++) {
                Thread.sleep(20);
            }
        }
        // The reply must equal the file's lines joined with no separator, so line breaks in the
        // file are not part of the expected text.
        assertEquals("QA.OnApps: " + String.join("", Files.readAllLines(Paths.get("stubs/backend-shell/html/sdk3/app_list.php"))), lastMessage());
    }
}
