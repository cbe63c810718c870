package io.cloudx.sdk

import android.app.Activity
import com.unity3d.player.UnityPlayer
import host.UnityHost
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.jni_bridge.UnityBridge
import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start as the host runs it: Android creates the manifest's providers (androidx.startup's also starts
 * ProcessLifecycleOwner), the app's activity comes to the foreground, Unity initializes the SDK. With neftaInitURL in
 * the config, the SDK's Nefta service POSTs there and the next bid request carries the nuid it answered. The SDK and
 * androidx.startup are process singletons, so this class gets a sandbox of its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["io.cloudx.sdk.internal.nefta"])
class NeftaStartTest {

    @Test
    fun appInForeground_startsNeftaSession_nuidReachesNextBidRequest() {
        val (backend, _) = startBackend()
        UnityHost.createProviders()
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val init = RecordingInitListener()
        UnityBridge.initialize("app-key-1", null, init)
        waitUntil { init.result != null }
        waitUntil { backend.requests("/nefta").isNotEmpty() }
        waitUntil { CXSdk.instance.sdkContext?.neftaService?.state?.nuid == "nuid-golf-7f3a" }

        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CloudXInterstitialListener::class.java)) { _, _, _ -> null }
        UnityBridge.loadInterstitial("inter-1", listener as CloudXInterstitialListener) {}
        waitUntil { backend.requests("/auction").isNotEmpty() }
        val load = JSONObject(backend.requests("/auction").last().body).getJSONObject("load")
        assertEquals("nuid-golf-7f3a", load.getJSONObject("nefta").getString("nuid"))
        backend.close()
    }
}
