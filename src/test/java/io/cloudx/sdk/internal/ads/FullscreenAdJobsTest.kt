package io.cloudx.sdk.internal.ads

import android.app.Activity
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.RecordingInitListener
import io.cloudx.sdk.SharedBackend
import io.cloudx.sdk.internal.renderer.FullscreenPresentationSlot
import io.cloudx.sdk.internal.renderer.mraid.MraidAdActivity
import io.cloudx.sdk.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A3–A5: fullscreen ads from load to hide, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["androidx.webkit"], shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class])
class FullscreenAdJobsTest {
    private val dir: File get() = SharedBackend.dir
    private val app get() = RuntimeEnvironment.getApplication()

    /** Every callback, in order. */
    private val events = mutableListOf<String>()

    private val listener = object : CloudXInterstitialListener {
        override fun onAdLoaded(ad: CloudXAd) { events += "loaded" }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { events += "loadFailed:${error.code.name}" }
        override fun onAdClicked(ad: CloudXAd) { events += "clicked" }
        override fun onAdDisplayed(ad: CloudXAd) { events += "displayed" }
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) { events += "displayFailed:${error.code.name}" }
        override fun onAdHidden(ad: CloudXAd) { events += "hidden" }
    }
    private val revenue = CloudXAdRevenueListener { ad -> events += "revenue:${ad.revenue}" }

    @Before
    fun setUp() {
        WebViewHost.reset()
        File(dir, "auction.status").delete()
        val init = RecordingInitListener()
        CloudX.initialize(app, CloudXInitializationConfiguration.Builder("app-key-1").build(), init)
        waitUntil { init.result != null }
    }

    /**
     * True while the MRAID renderer's activity slot holds a presentation (the SDK starts the
     * activity from the context it was initialized with, which an earlier test may own).
     */
    private fun presenting(): Boolean {
        val slot = MraidAdActivity::class.java.getDeclaredField("slot").apply { isAccessible = true }
        return (slot.get(null) as FullscreenPresentationSlot<*>).currentPayload != null
    }

    @Test
    fun a3_interstitial_mraidBid_loadsAndShowsInRendererActivity_thenNoFillFails() {
        val ad = CloudX.createInterstitial(app, "inter-1")
        ad.listener = listener
        ad.revenueListener = revenue
        ad.load()
        waitUntil { WebViewHost.webViews().isNotEmpty() }
        val page = WebViewHost.webViews().last()
        WebViewHost.finishPage(page)
        waitUntil { "loaded" in events }
        assertTrue(ad.isAdReady())

        ad.show(Robolectric.buildActivity(Activity::class.java).setup().get(), "hole-1", null)
        waitUntil { presenting() }
        assertEquals(listOf("loaded"), events)
        ad.destroy()
        waitUntil { !presenting() }
        assertFalse(ad.isAdReady())

        File(dir, "auction.status").writeText("204")
        events.clear()
        val empty = CloudX.createInterstitial(app, "inter-1")
        empty.listener = listener
        empty.load()
        waitUntil { events.isNotEmpty() }
        assertTrue(events.single().startsWith("loadFailed"))
    }

    /** Loads through the stand-in's MRAID bid, then shows it; the renderer's activity is started. */
    private fun loadThenShow(load: () -> Unit, isReady: () -> Boolean, show: (Activity) -> Unit) {
        load()
        waitUntil { WebViewHost.webViews().isNotEmpty() }
        WebViewHost.finishPage(WebViewHost.webViews().last())
        waitUntil { "loaded" in events }
        assertTrue(isReady())
        show(Robolectric.buildActivity(Activity::class.java).setup().get())
        waitUntil { presenting() }
    }

    @Test
    fun a4_rewarded_mraidBid_loadsAndShows() {
        val ad = CloudX.createRewarded(app, "rewarded-1")
        ad.listener = object : CloudXRewardedListener, CloudXInterstitialListener by listener {
            override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) { events += "rewarded:${reward.amount}" }
        }
        loadThenShow(ad::load, ad::isAdReady) { ad.show(it, null, null) }
        ad.destroy()
        waitUntil { !presenting() }
    }

    @Test
    fun a5_appOpen_mraidBid_loadsThroughInterstitialRendererAndShows() {
        val ad = CloudX.createAppOpen(app, "appopen-1")
        ad.listener = object : CloudXAppOpenListener, CloudXInterstitialListener by listener {}
        loadThenShow(ad::load, ad::isAdReady) { ad.show(it, null, null) }
        ad.destroy()
        waitUntil { !presenting() }
    }
}
