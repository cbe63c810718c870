package io.cloudx.sdk

import android.app.Activity
import com.adjust.sdk.Adjust
import com.unity3d.player.UnityPlayer
import com.vungle.ads.VungleAds
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.jni_bridge.UnityBridge
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/**
 * N2, N4, N5 joined to the SDK: the config lists the bidders, the SDK initialises their adapters, the
 * auction carries Meta's bid token, and a bid naming Vungle loads and shows through the Vungle adapter
 * (a no fill there reaches the app as the adapter's error), its revenue reaching Adjust. The SDK is a process singleton, so this class gets a sandbox of its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["io.cloudx.connector"])
class AdapterJoinTest {

    @Test
    fun vungleInterstitialThroughTheSdk_noFillThenShow_revenueReachesAdjust() {
        val dir = Files.createTempDirectory("backend-adapters").toFile()
        File("stubs/backend-adapters").copyRecursively(dir)
        val backend = BackendStub(dir.toPath(), 0)
        CXDebugConfig.initServer.url = backend.baseUrl() + "/config"
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val init = RecordingInitListener()
        UnityBridge.initialize("app-key-1", null, init)
        waitUntil { init.result != null }
        assertEquals("initialized", init.result)

        val events = mutableListOf<String>()
        val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(CloudXInterstitialListener::class.java)) { _, method, args ->
            events += method.name + ((args?.firstOrNull() as? CloudXAd)?.let { ":" + it.networkName } ?: "") +
                ((args?.lastOrNull() as? CloudXError)?.let { ":" + it.code.name } ?: "")
            null
        } as CloudXInterstitialListener
        // The network has no fill: the app hears a failed load, and nothing is paid.
        VungleAds.loadErrorCode = 10001
        UnityBridge.loadInterstitial("inter-vungle", listener) { events += "revenue:" + it.revenue }
        waitUntil { events.isNotEmpty() }
        assertEquals(listOf("onAdLoadFailed:ADAPTER_NO_FILL"), events)
        VungleAds.loadErrorCode = null
        UnityBridge.destroyInterstitial("inter-vungle")
        events.clear()

        UnityBridge.loadInterstitial("inter-vungle", listener) { events += "revenue:" + it.revenue }
        waitUntil { events.isNotEmpty() }
        assertEquals(listOf("onAdLoaded:vungle"), events)
        val load = JSONObject(backend.requests("/auction").last().body).getJSONObject("load")
        assertTrue(load.getJSONObject("bidderSignals").getJSONObject("meta").getString("bidder_token").isNotEmpty())

        UnityBridge.showInterstitial("inter-vungle", "level_end", null)
        waitUntil { "onAdHidden:vungle" in events }
        assertEquals(listOf("onAdLoaded:vungle", "onAdDisplayed:vungle", "revenue:0.0024", "onAdHidden:vungle"), events)
        val revenue = Adjust.trackedAdRevenues.single()
        assertEquals("vungle", revenue.adRevenueNetwork)
        assertEquals("inter-vungle", revenue.adRevenueUnit)
        assertEquals("level_end", revenue.adRevenuePlacement)
        assertEquals(0.0024, revenue.revenue!!, 1e-9)
        backend.close()
    }
}
