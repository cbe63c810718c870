package io.cloudx.sdk

import android.app.Activity
import android.os.Looper
import com.adjust.sdk.Adjust
import com.google.android.gms.ads.MobileAds
import com.unity3d.player.UnityPlayer
import com.vungle.ads.VungleAds
import host.UnityHost
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.jni_bridge.UnityBridge
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/**
 * The Meta, Vungle and Adjust parts joined to the SDK: the config lists the bidders, the SDK initialises their adapters, the
 * auction carries Meta's bid token, and a bid naming Vungle loads and shows through the Vungle adapter
 * (a no fill there reaches the app as the adapter's error), its revenue reaching Adjust. A shown Google
 * fill's realized price and AdMob revenue the game reports reach later bid requests. Then Unity's
 * banner and MREC slots (Google and Meta natives from native-markup bids, a Mintegral banner): loaded hidden, each is
 * shown and paid only once Unity shows it. The SDK is a process singleton, so this class gets a sandbox of its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["io.cloudx.connector"])
class AdapterJoinTest {

    @After
    fun tearDown() {
        System.clearProperty("robolectric.areWindowsMarkedVisible")
    }

    @Test
    fun vungleInterstitialThroughTheSdk_noFillThenShow_realizedPricesInLaterBidRequests_thenSlotsPaidOnceShown_revenueReachesAdjust() {
        val dir = Files.createTempDirectory("backend-adapters").toFile()
        File("stubs/backend-adapters").copyRecursively(dir)
        val backend = BackendStub(dir.toPath(), 0)
        CXDebugConfig.initServer.url = backend.baseUrl() + "/config"
        UnityHost.showWindows()
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val init = RecordingInitListener()
        UnityBridge.initialize("app-key-1", null, init)
        waitUntil { init.result != null }
        assertEquals("initialized", init.result)

        val events = mutableListOf<String>()
        fun <T> recorder(type: Class<T>): T = type.cast(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(type)) { _, method, args ->
            events += method.name + ((args?.firstOrNull() as? CloudXAd)?.let { ":" + it.networkName } ?: "") +
                ((args?.lastOrNull() as? CloudXError)?.let { ":" + it.code.name } ?: "")
            null
        })
        val listener = recorder(CloudXInterstitialListener::class.java)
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

        // Realized prices: a shown Google fill paid 4200 micros, and the game reports AdMob revenue in
        // USD (kept) and in EUR (refused); later auction requests carry the kept CPMs.
        MobileAds.paidValueMicros = 4_200L
        UnityBridge.loadInterstitial("inter-google", listener) { events += "revenue:" + it.revenue }
        waitUntil { "onAdLoaded:googleWaterfall" in events }
        UnityBridge.showInterstitial("inter-google", null, null)
        waitUntil { "onAdHidden:googleWaterfall" in events }
        MobileAds.paidValueMicros = 1_000L
        for ((unit, currency) in listOf("gw-reported" to "USD", "gw-euro" to "EUR")) {
            assertTrue(UnityBridge.reportRevenueData("""{"platform":"AdMob","revenue":0.0031,"adUnitId":"$unit","currencyCode":"$currency","adFormat":"interstitial","precision":"publisher_defined","networkName":"admob"}"""))
        }

        for ((unit, network, paid) in listOf(
            Triple("banner-google-native", "googleWaterfall", 0.0014),
            Triple("mrec-meta-native", "meta", 0.0016),
            Triple("banner-mintegral", "mintegral", 0.0009),
        )) {
            events.clear()
            val mrec = unit.startsWith("mrec")
            val slot = recorder(CloudXAdViewListener::class.java)
            val revenueListener = CloudXAdRevenueListener { events += "revenue:" + it.revenue }
            if (mrec) UnityBridge.createMrec(unit, "Centered", slot, revenueListener) else UnityBridge.createHorizontalBanner(unit, "TopCenter", slot, revenueListener)
            waitUntil { events.isNotEmpty() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(listOf("onAdLoaded:$network"), events)
            if (mrec) UnityBridge.showMrec(unit) else UnityBridge.showBanner(unit)
            waitUntil { events.size >= 3 }
            assertEquals(listOf("onAdLoaded:$network", "onAdShown:$network", "revenue:$paid"), events.take(3))
            assertEquals(unit, Adjust.trackedAdRevenues.last().adRevenueUnit)
            if (mrec) UnityBridge.destroyMrec(unit) else UnityBridge.destroyBanner(unit)
        }
        val fills = JSONObject(backend.requests("/auction").last().body).getJSONObject("load").getJSONObject("googleWaterfall").getJSONArray("fills")
        val cpms = (0 until fills.length()).associate { fills.getJSONObject(it).let { f -> f.getString("adUnitId") to f.getDouble("lastRealizedEcpm") } }
        assertEquals(4.2, cpms["gw-inter"]!!, 1e-9)
        assertEquals(3.1, cpms["gw-reported"]!!, 1e-9)
        assertTrue("gw-euro" !in cpms)
        backend.close()
    }
}
