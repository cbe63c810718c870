/*
 * Runs banner, MREC and native ads end to end under Robolectric and checks the ordered strings
 * that the listeners append to events. Banner and MREC tests create ads through UnityBridge, and
 * the native test uses a loader. Each test advances the main looper with passTime, so timed
 * refreshes, impressions and backend replies can run. setUp resets the WebView host, removes the
 * auction.status override, gives UnityPlayer a set-up activity and waits for CloudX
 * initialization, so every test starts from an initialized SDK. The view, revenue and native
 * listeners all write to the one events list, so tests clear it between phases and compare whole
 * sequences.
 */
package io.cloudx.sdk.internal.ads

import android.app.Activity
import android.os.Looper
import android.view.View
import com.unity3d.player.UnityPlayer
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.RecordingInitListener
import io.cloudx.sdk.SharedBackend
import io.cloudx.sdk.internal.ads.nativead.NativeInAdViewBinders
import io.cloudx.sdk.jni_bridge.UnityBridge
import io.cloudx.sdk.waitUntil
import host.ShadowHostWebView
import host.ShadowWebViewCompat
import host.ShadowWebViewFeature
import host.UnityHost
import host.WebViewHost
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Banner and MREC views from Unity, shown in the game's activity; a native ad in its view; against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["androidx.webkit"], shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowHostWebView::class])
class AdViewJobsTest {
    /**
     * Ordered record of every callback; expand and collapse append nothing, so they never appear
     * in the asserted sequences.
     */
    private val events = mutableListOf<String>()

    private val listener = object : CloudXAdViewListener {
        // Records both unit id and placement, so a test can tell which view loaded and whether a
        // placement set after creation reached the ad; with no placement this reads "null".
        override fun onAdLoaded(ad: CloudXAd) { events += "loaded:${ad.adUnitId}:${ad.placement}" }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { events += "loadFailed:${error.code.name}" }
        override fun onAdClicked(ad: CloudXAd) { events += "clicked" }
        override fun onAdExpanded(ad: CloudXAd) = Unit
        override fun onAdCollapsed(ad: CloudXAd) = Unit
        override fun onAdShown(ad: CloudXAd) { events += "shown" }
    }
    /**
     * Revenue is recorded as the Double's string form, so a revenue of 0.0025 becomes
     * "revenue:0.0025".
     */
    private val revenue = CloudXAdRevenueListener { ad -> events += "revenue:${ad.revenue}" }

    @Before
    fun setUp() {
        // Paired with tearDown, which clears the robolectric.areWindowsMarkedVisible system
        // property after each test.
        UnityHost.showWindows()
        WebViewHost.reset()
        // Removes any status override left in the shared backend directory; FullscreenAdJobsTest
        // writes 204 into this file to force a failed load.
        File(SharedBackend.dir, "auction.status").delete()
        // Gives the Unity bridge calls an activity that has already gone through setup.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val init = RecordingInitListener()
        CloudX.initialize(RuntimeEnvironment.getApplication(), CloudXInitializationConfiguration.Builder("app-key-1").build(), init)
        // Tests must not create ads until the init listener holds a result, whether that result is
        // success or failure.
        waitUntil { init.result != null }
    }

    @After
    fun tearDown() {
        // Keeps the window-visibility property from leaking into other test classes run in the
        // same JVM.
        System.clearProperty("robolectric.areWindowsMarkedVisible")
    }

    /** Lets [ms] of main-thread time pass, with the backend's answers coming in between. */
    private fun passTime(ms: Long) {
        // Advances time in 100 ms looper steps and sleeps 2 ms of real time between them, so
        // replies from other threads can post before the next step. A remainder under 100 ms is
        // dropped: 1_550 runs 15 steps, and anything below 100 passes no time.
        repeat((ms / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
    }

    @Test
    fun bannerAndMrec_loadHidden_impressOnceShown_refreshWhileVisible_manualLoadsWhenStopped_destroy() {
        // The load starts at creation, while the banner is still hidden.
        UnityBridge.createHorizontalBanner("banner-1", "BottomCenter", listener, revenue)
        // The placement is set after creation, yet the expected loaded event carries tee-box.
        UnityBridge.setBannerPlacement("banner-1", "tee-box")
        waitUntil { events.isNotEmpty() }
        // Loaded while hidden: no impression until Unity shows it.
        passTime(2_000)
        // Only the load is recorded: two seconds hidden produce no shown and no revenue.
        assertEquals(listOf("loaded:banner-1:tee-box"), events)

        UnityBridge.showBanner("banner-1")
        passTime(1_500)
        // Showing brings the impression and then the revenue, in that order, within 1.5 s.
        assertEquals(listOf("loaded:banner-1:tee-box", "shown", "revenue:0.0025"), events)

        // The config's 30 s refresh runs while the banner is on screen: a new auction and ad.
        val auctions = SharedBackend.backend.requests("/auction").size
        // 30 s matches the refresh interval the config sets. The extra wait and the 1.5 s that
        // follow let the refreshed ad's load, impression and revenue all arrive.
        passTime(30_000)
        waitUntil { events.size >= 4 }
        passTime(1_500)
        // Exactly one new auction, so the refresh did not run twice.
        assertEquals(auctions + 1, SharedBackend.backend.requests("/auction").size)
        // drop(3) skips the first ad's three entries and leaves the refreshed ad's sequence, which
        // must repeat the first exactly.
        assertEquals(listOf("loaded:banner-1:tee-box", "shown", "revenue:0.0025"), events.drop(3))

        // With auto-refresh stopped a manual load runs a new auction, and so does the next one once that banner was shown.
        UnityBridge.stopBannerAutoRefresh("banner-1")
        // Two rounds: the second starts after the first manual banner was shown and still expects
        // its own auction and its own full event sequence.
        repeat(2) {
            events.clear()
            val before = SharedBackend.backend.requests("/auction").size
            UnityBridge.loadBanner("banner-1")
            waitUntil { events.isNotEmpty() }
            passTime(1_500)
            assertEquals(before + 1, SharedBackend.backend.requests("/auction").size)
            assertEquals(listOf("loaded:banner-1:tee-box", "shown", "revenue:0.0025"), events)
        }

        // The banner is hidden before it is destroyed; the MREC that follows shares the same
        // events list, hence the clear.
        UnityBridge.hideBanner("banner-1")
        UnityBridge.destroyBanner("banner-1")
        events.clear()
        UnityBridge.createMrec("mrec-1", "Centered", listener, revenue)
        UnityBridge.showMrec("mrec-1")
        waitUntil { events.isNotEmpty() }
        passTime(1_500)
        // No placement was set for the MREC, so its loaded entry carries null.
        assertEquals(listOf("loaded:mrec-1:null", "shown", "revenue:0.0025"), events)
        UnityBridge.destroyMrec("mrec-1")
    }

    @Test
    fun bannerCreatedAgainInTheGamesNewActivity_isShownThere() {
        // Replaces setUp's activity with one that this test destroys, modelling the game
        // recreating its activity before the banner is created again.
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        UnityPlayer.currentActivity = first.get()
        UnityBridge.createHorizontalBanner("banner-1", "TopCenter", listener, revenue)
        first.pause().stop().destroy()
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Same id, created in the new activity; the assertion below allows one load, one shown and
        // one revenue, so nothing from the first creation may add events.
        UnityBridge.createHorizontalBanner("banner-1", "TopCenter", listener, revenue)
        UnityBridge.showBanner("banner-1")
        passTime(3_000)
        assertEquals(listOf("loaded:banner-1:null", "shown", "revenue:0.0025"), events)
        // The config leaves OMID off for inline ads: the banner's page carries no OMID script.
        assertFalse(shadowOf(WebViewHost.webViews().last()).lastLoadDataWithBaseURL.data.contains("omidSessionInterface"))
        UnityBridge.destroyBanner("banner-1")
    }

    @Test
    fun native_loadsIntoTheView_impressesOnScreen_expiresAfterItsTtl() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The binders decide which subviews the view exposes (title, body, call to action, star
        // rating); the assertions below read those subviews back.
        val view = CloudXNativeAdView(activity, NativeInAdViewBinders.mrec())
        activity.setContentView(view)
        val loader = CloudX.createNativeAdLoader(activity, "native-1")
        loader.revenueListener = revenue
        loader.nativeAdListener = object : CloudXNativeAdListener {
            override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) { events += "loaded:${ad.nativeAd?.title}" }
            override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) { events += "loadFailed:${error.code.name}" }
            override fun onNativeAdClicked(ad: CloudXAd) { events += "clicked" }
            override fun onNativeAdClosed(ad: CloudXAd) { events += "closed" }
            override fun onNativeAdExpired(ad: CloudXAd) { events += "expired" }
        }
        // The target view is passed in, and the texts asserted right after the loaded event show
        // the assets are already bound into it.
        loader.loadAd(view)
        waitUntil { events.isNotEmpty() }
        assertEquals("Tee time at Pebble", view.titleView?.text.toString())
        assertEquals("Book a round today", view.bodyView?.text.toString())
        assertEquals("Book", (view.callToActionView as android.widget.TextView).text.toString())
        // The star rating group is made visible for this fill.
        assertEquals(View.VISIBLE, view.starRatingContentViewGroup?.visibility)

        // On screen for a second: the impression pays.
        passTime(1_500)
        // Waits for the revenue entry that follows the loaded one.
        waitUntil { events.size >= 2 }

        // An hour later the fill has expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        // An hour of looper time runs past the fill's TTL and fires the expired callback; this
        // listener has no impression callback, so revenue is the only sign of the impression.
        assertEquals(listOf("loaded:Tee time at Pebble", "revenue:0.0018", "expired"), events)
        loader.destroy()
    }
}
