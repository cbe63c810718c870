/*
 * Drives UnityBridge as Unity would and checks the results at a shared local backend. The tests
 * run in name order on one SDK process: the first finds the SDK uninitialized and initializes it,
 * and later ones rely on that state, on the interstitial "inter-1" the settings test loads, and on
 * files the backend reads from its directory. Covered are init, settings reaching the next bid
 * request, the arbiter, impression revenue from mediation SDKs, and reported revenue including a
 * no-fill attribution.
 */
package io.cloudx.sdk

import android.app.Activity
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.player.UnityPlayer
import host.UnityHost
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.jni_bridge.UnityBridge
import java.io.File
import org.json.JSONObject
import org.junit.FixMethodOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.backend.BackendStub

/**
 * What Unity calls on UnityBridge, seen at the backend stand-in. The SDK is a process
 * singleton, so this class gets a sandbox of its own (the first test needs it uninitialized).
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["io.cloudx.sdk.jni_bridge"])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class UnityBridgeTest {
    /**
     * One backend for the whole class, since the initialized SDK keeps the config URL it was
     * given.
     */
    private val backend: BackendStub get() = SharedBackend.backend
    private val dir: File get() = SharedBackend.dir

    @Before
    fun setUp() {
        // Every test gives Unity a fresh current activity before calling the bridge.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Named a_ so NAME_ASCENDING runs it first, while the SDK is still uninitialized.
     */
    @Test
    fun a_initialize_failsWhenBackendDisablesSdk_thenSucceedsAgainstConfig() {
        // The config endpoint answers 204, which the SDK reports as SDK_DISABLED and stays
        // uninitialized.
        File(dir, "config.status").writeText("204")
        val failed = RecordingInitListener()
        UnityBridge.initialize("app-key-1", null, failed)
        waitUntil { failed.result != null }
        assertEquals("failed:SDK_DISABLED", failed.result)
        assertFalse(UnityBridge.isInitialized())

        // Removing the file restores the normal config answer for the retry.
        File(dir, "config.status").delete()
        val listener = RecordingInitListener()
        UnityBridge.initialize("app-key-1", "user-hash-1", listener)
        waitUntil { listener.result != null }

        assertEquals("initialized", listener.result)
        assertTrue(UnityBridge.isInitialized())
        assertEquals("4.7.0", UnityBridge.getVersion())
        val request = backend.requests("/config").last()
        assertEquals("POST", request.method)
        // The app key is sent as a bearer token on the config POST.
        assertEquals("Bearer app-key-1", request.header("Authorization"))
        assertEquals("4.7.0", JSONObject(request.body).getJSONObject("sdk").getString("version"))
    }

    @Test
    fun b_settings_reachLoggerPrivacyStateAndNextBidRequest() {
        // The SDK was initialized in a_; this call only waits for a result before changing
        // settings.
        val listener = RecordingInitListener()
        UnityBridge.initialize("app-key-1", null, listener)
        waitUntil { listener.result != null }

        UnityBridge.setMinLogLevel("debug")
        UnityBridge.setHasUserConsentState(0)
        UnityBridge.setDoNotSellState(1)
        UnityBridge.setHashedUserId("hash-1")
        UnityBridge.setUserKeyValue("level", "3")
        UnityBridge.setAppKeyValue("build", "qa")
        // Settings apply asynchronously, so the test waits for the do-not-sell flag before
        // checking the others.
        waitUntil { ManualPrivacyState.isDoNotSell == true }
        assertEquals(CloudXLogLevel.DEBUG, LogcatHandler.minLevel)
        // Consent state 0 is stored as false.
        assertEquals(false, ManualPrivacyState.hasUserConsent)

        // An unknown level name leaves the DEBUG level set above in place.
        UnityBridge.setMinLogLevel("loud")
        UnityBridge.loadInterstitial("inter-1", NoOpInterstitialListener, NoOpRevenueListener)
        waitUntil { backend.requests("/auction").isNotEmpty() }
        assertEquals(CloudXLogLevel.DEBUG, LogcatHandler.minLevel)
        val session = JSONObject(backend.requests("/auction").last().body).getJSONObject("session")
        assertEquals("hash-1", session.getJSONObject("user").getString("hashedUserId"))
        assertEquals("3", session.getJSONObject("user").getJSONObject("keyValues").getString("level"))
        assertEquals("qa", session.getJSONObject("appKeyValues").getString("build"))

        // After clearing, the interstitial is destroyed and loaded again so a second auction
        // carries the new session.
        UnityBridge.clearAllKeyValues()
        UnityBridge.destroyInterstitial("inter-1")
        UnityBridge.loadInterstitial("inter-1", NoOpInterstitialListener, NoOpRevenueListener)
        waitUntil { backend.requests("/auction").size >= 2 }
        val next = JSONObject(backend.requests("/auction").last().body).getJSONObject("session")
        // Clearing key values drops the whole user object, hashed user id included, not just its
        // keyValues.
        assertFalse(next.has("user"))
        assertFalse(next.has("appKeyValues"))
    }

    @Test
    fun c_arbiter_backendNamesTheWinner_noOrBadBidsGiveNone() {
        val results = mutableListOf<CloudXArbiterResult>()
        UnityBridge.arbiter(
            """[{"platform":"CLOUDX","adFormat":"interstitial","adUnitId":"inter-1","networkName":"cloudx","revenue":0.0025},""" +
                """{"platform":"LEVELPLAY","networkName":"ironSource","revenue":0.001,"precision":"BID"}]""",
        ) { results += it }
        // The backend picks the CLOUDX entry as winner and names bid-1; the LEVELPLAY entry is
        // forwarded in the request body.
        waitUntil { results.size == 1 }
        assertEquals(CloudXArbiterPlatform.CLOUDX, results[0].platform)
        assertEquals("bid-1", results[0].bidId)
        assertTrue("ironSource" in backend.requests("/arbiter").last().body)

        UnityBridge.arbiter("[]") { results += it }
        UnityBridge.arbiter("not json") { results += it }
        // An empty list and non-JSON input each still give one result, both with platform NONE.
        waitUntil { results.size == 3 }
        assertEquals(listOf(CloudXArbiterPlatform.NONE, CloudXArbiterPlatform.NONE), results.drop(1).map { it.platform })
    }

    @Test
    fun d_ilrd_mediationSdksDeliverImpressionRevenue_reachesAdRevenueEndpoint() {
        // InitializationService subscribed ApplovinIlrd to the communicator and LevelPlayIlrd to LevelPlay.
        AppLovinCommunicator.getInstance().publish(
            Bundle().apply {
                putString("ad_format", "BANNER")
                putDouble("revenue", 0.0061)
                putString("max_ad_unit_id", "max-banner-1")
            },
            "max_revenue_events",
        )
        LevelPlay.reportImpression(LevelPlayImpressionData(adFormat = "interstitial", revenue = 0.0072, adNetwork = "ironSource"))
        // Each waits until the backend has received an ad revenue event from that platform with
        // the published amount.
        waitUntil { backend.requests("/events/adrevenue").any { """"platform":"AppLovin","revenue":0.0061""" in it.body } }
        waitUntil { backend.requests("/events/adrevenue").any { """"platform":"LevelPlay","revenue":0.0072""" in it.body } }
    }

    @Test
    fun e_revenue_reportedDataReachesBackend_invalidIsRefused_noFillAuctionAttributed_startupWarmsConfigHost() {
        // Complete data is accepted and returns true; data missing revenue, format and unit
        // returns false.
        assertTrue(UnityBridge.reportRevenueData("""{"platform":"admob","revenue":0.004,"adFormat":"banner","adUnitId":"banner-1"}"""))
        waitUntil { backend.requests("/events/adrevenue").any { "0.004" in it.body } }
        assertFalse(UnityBridge.reportRevenueData("""{"platform":"admob"}"""))

        // The auction answers 200 without bids but with its id and payload: the next revenue carries that payload.
        backend.serve("/auction", File(dir, "bids/nofill").toPath())
        UnityBridge.destroyInterstitial("inter-1")
        var noFill: CloudXError? = null
        UnityBridge.loadInterstitial("inter-1", object : CloudXInterstitialListener by NoOpInterstitialListener {
            override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { noFill = error }
        }, NoOpRevenueListener)
        waitUntil { noFill != null }
        // Normal auction answers are restored right after the failure, before any later auction.
        backend.serve("/auction", File(dir, "auction").toPath())
        assertEquals("NO_FILL", noFill!!.code.name)
        assertTrue(UnityBridge.reportRevenueData("""{"platform":"admob","revenue":0.003,"adFormat":"interstitial","adUnitId":"inter-1"}"""))
        waitUntil { backend.requests("/events/adrevenue").any { "0.003" in it.body } }
        // The revenue for inter-1 carries the payload from the no-fill auction, so that auction is
        // credited.
        assertTrue(""""auctionTelemetryPayload":"nofill-payload-""" in backend.requests("/events/adrevenue").single { "0.003" in it.body }.body)

        // Android creates the manifest's providers at process start: androidx.startup's runs the warm-up.
        UnityHost.createProviders()
        // A HEAD request to the config host shows the warm-up ran.
        waitUntil { backend.requests("/config").any { it.method == "HEAD" } }
    }

    /**
     * Ignores every interstitial callback; the no-fill case overrides only onAdLoadFailed through
     * delegation.
     */
    private object NoOpInterstitialListener : CloudXInterstitialListener {
        override fun onAdLoaded(ad: CloudXAd) = Unit
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = Unit
        override fun onAdClicked(ad: CloudXAd) = Unit
        override fun onAdDisplayed(ad: CloudXAd) = Unit
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = Unit
        override fun onAdHidden(ad: CloudXAd) = Unit
    }

    private object NoOpRevenueListener : CloudXAdRevenueListener {
        override fun onAdRevenuePaid(ad: CloudXAd) = Unit
    }
}
