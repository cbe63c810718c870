/*
 * Runs interstitial, rewarded and app-open ads end to end under Robolectric against SharedBackend,
 * from load through show, click, reward, impression and hide. Most tests go through loadThenShow:
 * it waits for the creative's WebView and the loaded event, shows the ad on a fresh activity, and
 * waits until the renderer activity's static slot holds a presentation. The test then builds that
 * renderer activity itself from the started intent and advances the main looper. It ends the ad
 * through the close button or a bridge message and checks both the ordered events and the requests
 * the backend recorded. Tests that swap the auction reply restore it in finally.
 */
package io.cloudx.sdk.internal.ads

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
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
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.renderer.CloseButton
import io.cloudx.sdk.internal.renderer.FullscreenPresentationSlot
import io.cloudx.sdk.internal.renderer.mraid.MraidAdActivity
import io.cloudx.sdk.internal.renderer.vast.VastAdActivity
import io.cloudx.sdk.waitUntil
import host.ShadowHostWebView
import host.ShadowWebViewCompat
import host.ShadowWebViewFeature
import host.WebViewHost
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Fullscreen ads (with a mediation load plan, and what became of each bid) from load to hide, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["androidx.webkit"], shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class, ShadowHostWebView::class])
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
        // Clears any status override, such as the 204 written by the first test, before the next
        // initialization.
        File(dir, "auction.status").delete()
        val init = RecordingInitListener()
        CloudX.initialize(app, CloudXInitializationConfiguration.Builder("app-key-1").build(), init)
        waitUntil { init.result != null }
    }

    /**
     * True while the renderer activity's slot (MRAID by default) holds a presentation (the SDK starts the
     * activity from the context it was initialized with, which an earlier test may own).
     */
    private fun presenting(activity: Class<*> = MraidAdActivity::class.java): Boolean {
        // Reads the renderer activity's private static slot field by reflection, so renaming that
        // field breaks every test here.
        val slot = activity.getDeclaredField("slot").apply { isAccessible = true }
        // Any non-null payload counts, whichever earlier test or ad put it there.
        return (slot.get(null) as FullscreenPresentationSlot<*>).currentPayload != null
    }

    @Test
    fun interstitial_mraidBid_loadsShowsClicksHides_thenNoFillFails() {
        val ad = CloudX.createInterstitial(app, "inter-1")
        ad.listener = listener
        ad.revenueListener = revenue
        // Placement hole-1 goes to show; the returned page is the creative's WebView, used below
        // for bridge posts and touches.
        val page = loadThenShow(ad::load, ad::isAdReady) { ad.show(it, "hole-1", null) }
        // Robolectric does not launch the started activity, so the test builds it from
        // nextStartedActivity to get a window that holds the close button.
        val shown = Robolectric.buildActivity(MraidAdActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        passTime(1_500)
        waitUntil { "revenue:0.0025" in events }

        // mraid.open without a user click is refused, and the creative is told why.
        WebViewHost.post(page, "CloudXMRAIDBridge", """{"command":"open","url":"https://example.com/golf"}""")
        // The refusal reaches the page as evaluated JavaScript, and no click is recorded.
        waitUntil { "Open requires a user click" in shadowOf(page).lastEvaluatedJavascript.orEmpty() }
        assertFalse("clicked" in events)

        // The user taps the creative, which then calls mraid.open.
        val now = SystemClock.uptimeMillis()
        // A down and an up at (10, 10) make the user tap that the next open command needs.
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0))
        // The same open command as before, now sent after a tap, is accepted and reported as
        // clicked.
        WebViewHost.post(page, "CloudXMRAIDBridge", """{"command":"open","url":"https://example.com/golf"}""")
        waitUntil { "clicked" in events }

        // The close button shows after its delay; tapping it ends the ad.
        passTime(5_000)
        // After 5 s of looper time the close button can be found in the decor view and clicked.
        closeButton(shown.get().window.decorView).performClick()
        waitUntil { "hidden" in events }
        shown.destroy()
        // Full order: displayed, then revenue, then the click, with hidden last and nothing else
        // recorded.
        assertEquals(listOf("loaded", "displayed", "revenue:0.0025", "clicked", "hidden"), events)
        // Once hidden, the ad is no longer ready.
        assertFalse(ad.isAdReady())
        ad.destroy()

        // A 204 in auction.status makes the next auction come back empty, so the new interstitial
        // records a single loadFailed; setUp deletes the file for later tests.
        File(dir, "auction.status").writeText("204")
        events.clear()
        val empty = CloudX.createInterstitial(app, "inter-1")
        empty.listener = listener
        empty.load()
        waitUntil { events.isNotEmpty() }
        assertTrue(events.single().startsWith("loadFailed"))
    }

    @Test
    fun interstitial_cached_impressionPreloadsTheNextFill_unshownFillOutlivesItsManager_consentChangeFlushesIt() {
        // Counts every auction request SharedBackend has seen so far.
        val auctions = { SharedBackend.backend.requests("/auction").size }
        val ad = CloudX.createInterstitial(app, "inter-cached")
        ad.listener = listener
        loadThenShow(ad::load, ad::isAdReady) { ad.show(it, null, null) }
        // Taken after the first load, so before + 1 is the preload that the impression triggers.
        val before = auctions()
        val shown = Robolectric.buildActivity(MraidAdActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        passTime(1_500)
        // The impression lets the ad unit preload its next fill.
        waitUntil { auctions() == before + 1 }
        // The preloaded fill waits uncommitted in the unit's coordinator until another
        // interstitial for the same unit adopts it.
        waitUntil { AdUnitCoordinators.forAdUnit("inter-cached").hasUncommittedFill }
        passTime(5_000)
        closeButton(shown.get().window.decorView).performClick()
        waitUntil { "hidden" in events }
        shown.destroy()
        ad.destroy()

        // The next interstitial takes the preloaded fill, and one destroyed unshown hands it on.
        repeat(2) {
            events.clear()
            val next = CloudX.createInterstitial(app, "inter-cached")
            next.listener = listener
            next.load()
            waitUntil { "loaded" in events }
            assertTrue(next.isAdReady())
            next.destroy()
        }
        // Both loads used the held fill: no auction after the preload.
        assertEquals(before + 1, auctions())

        // A consent change flushes the held fill, so the next load runs an auction.
        CloudX.setHasUserConsent(true)
        events.clear()
        val after = CloudX.createInterstitial(app, "inter-cached")
        after.listener = listener
        after.load()
        waitUntil { "loaded" in events }
        assertEquals(before + 2, auctions())
        after.destroy()
    }

    /** Loads through the stand-in's MRAID bid, then shows it; returns the creative's WebView. */
    private fun loadThenShow(load: () -> Unit, isReady: () -> Boolean, show: (Activity) -> Unit): WebView {
        // The page is taken as the newest WebView after load, so nothing else may create a WebView
        // between the load and that read.
        load()
        waitUntil { WebViewHost.webViews().isNotEmpty() }
        val page = WebViewHost.webViews().last()
        // The loaded wait comes after the WebView exists; the ad must report ready at that point.
        waitUntil { "loaded" in events }
        assertTrue(isReady())
        show(Robolectric.buildActivity(Activity::class.java).setup().get())
        // The show completes asynchronously; waiting for the slot keeps callers from building the
        // renderer activity too early.
        waitUntil { presenting() }
        return page
    }

    /** Lets [ms] of main-thread time pass. */
    private fun passTime(ms: Long) {
        // Unlike AdViewJobsTest there is no real-time sleep between steps, and a remainder under
        // 100 ms is dropped.
        repeat((ms / 100).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
    }

    /**
     * Depth-first search of the view tree. A child with no close button throws, and runCatching
     * skips it; when nothing matches anywhere, the top-level call throws.
     */
    private fun closeButton(view: View): CloseButton = when (view) {
        is CloseButton -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOf { runCatching { closeButton(view.getChildAt(it)) }.getOrNull() }
        else -> error("no close button")
    }

    @Test
    fun interstitial_vastBid_mediaAndTrackersOverHttps_impressionAfterPlayback_hides() {
        // Points /auction at the VAST bid files for this test only; finally restores the default
        // reply even if an assertion fails.
        SharedBackend.backend.serve("/auction", File(dir, "bids/vast").toPath())
        try {
            val ad = CloudX.createInterstitial(app, "inter-1")
            ad.listener = listener
            ad.revenueListener = revenue
            ad.load()
            waitUntil { events.isNotEmpty() }
            // The media file is fetched once during load, before show is called.
            assertEquals(1, SharedBackend.backend.requests("/vast/swing.mp4").size)
            ad.show(Robolectric.buildActivity(Activity::class.java).setup().get(), "hole-4", null)
            // The VAST bid uses VastAdActivity's slot, not the MRAID one that presenting checks by
            // default.
            waitUntil { presenting(VastAdActivity::class.java) }
            val shown = Robolectric.buildActivity(VastAdActivity::class.java, Intent(app, VastAdActivity::class.java)).setup()

            // The video page reports its playback; two seconds of it on screen make the impression.
            val page = WebViewHost.withBridge("CloudXVASTBridge")!!
            // Playback is simulated with bridge messages: a duration of 6 s, then playing.
            WebViewHost.post(page, "CloudXVASTBridge", """{"event":"duration","duration":6}""")
            WebViewHost.post(page, "CloudXVASTBridge", """{"event":"playing"}""")
            // Twelve steps of 0.5 s reach position 6.0, the full duration, with 500 ms of looper
            // time between updates, so more than the two seconds the impression needs pass on
            // screen.
            for (i in 1..12) {
                passTime(500)
                WebViewHost.post(page, "CloudXVASTBridge", """{"event":"timeupdate","position":${i * 0.5},"duration":6}""")
            }
            // ended completes playback, which the complete tracker follows.
            WebViewHost.post(page, "CloudXVASTBridge", """{"event":"ended"}""")
            // start, three quartiles, complete and the impression reach the https trackers.
            waitUntil { SharedBackend.backend.requests("/vast/track").size == 6 }
            closeButton(shown.get().window.decorView).performClick()
            waitUntil { "hidden" in events }
            shown.destroy()
            // The VAST bid pays 0.003; no click is recorded in this flow.
            assertEquals(listOf("loaded", "displayed", "revenue:0.003", "hidden"), events)
            ad.destroy()
        } finally {
            // Restores the default auction reply for later tests.
            SharedBackend.backend.serve("/auction", File(dir, "auction").toPath())
        }
    }

    @Test
    fun interstitial_firstBidFailsToLoad_lossesLoadSuccessAndImpressionBidOutcomes() {
        // stubs/backend/bids/three: a VAST bid whose media is missing, the MRAID bid, and a lower bid.
        SharedBackend.backend.serve("/auction", File(dir, "bids/three").toPath())
        try {
            val ad = CloudX.createInterstitial(app, "inter-1")
            ad.listener = listener
            // The VAST bid with missing media fails, and the MRAID bid is the one that loads and
            // shows.
            loadThenShow(ad::load, ad::isAdReady) { ad.show(it, null, null) }
            val shown = Robolectric.buildActivity(MraidAdActivity::class.java, shadowOf(app).nextStartedActivity).setup()
            passTime(1_500)
            // Flattens every request body on a path (each a JSON array) into objects, keeping only
            // those whose auctionTelemetryPayload marks this auction.
            val sent = { path: String ->
                SharedBackend.backend.requests(path).flatMap { r -> JSONArray(r.body).let { a -> (0 until a.length()).map(a::getJSONObject) } }
                    .filter { it.optString("auctionTelemetryPayload") == "auction-payload-three" }
            }
            // Waits for both loss events plus at least one loadsuccess and one impression event.
            waitUntil { sent("/events/loss").size == 2 && listOf("/events/loadsuccess", "/events/impression").all { sent(it).isNotEmpty() } }
            // The bid whose media is missing is reported with lossReason 2 and the lower bid with
            // 1; the served bid sends no loss event.
            assertEquals(setOf(2 to "bid-payload-vast-missing", 1 to "bid-payload-2"),
                sent("/events/loss").map { it.getInt("lossReason") to it.getString("bidTelemetryPayload") }.toSet())
            // Only the failed-load loss carries an errorCode.
            assertTrue(sent("/events/loss").single { it.getInt("lossReason") == 2 }.has("errorCode"))
            assertEquals("bid-payload-1", sent("/events/loadsuccess").single().getString("bidTelemetryPayload"))
            // bidOutcomes lists every bid with failed, served or lost, compared as exact JSON
            // strings, so both bid order and key order must match.
            assertEquals(
                JSONArray("""[{"bidTelemetryPayload":"bid-payload-vast-missing","outcome":"failed"},{"bidTelemetryPayload":"bid-payload-1","outcome":"served"},{"bidTelemetryPayload":"bid-payload-2","outcome":"lost"}]""").toString(),
                sent("/events/impression").single().getJSONArray("bidOutcomes").toString(),
            )
            passTime(5_000)
            closeButton(shown.get().window.decorView).performClick()
            waitUntil { "hidden" in events }
            shown.destroy()
            ad.destroy()
        } finally {
            SharedBackend.backend.serve("/auction", File(dir, "auction").toPath())
        }
    }

    @Test
    fun rewarded_mraidBid_rewardsAfterTheCloseDelay() {
        val ad = CloudX.createRewarded(app, "rewarded-1")
        // Delegates every interstitial callback to listener and adds only the reward, so all
        // events land in the one list.
        ad.listener = object : CloudXRewardedListener, CloudXInterstitialListener by listener {
            override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) { events += "rewarded:${reward.amount}" }
        }
        val page = loadThenShow(ad::load, ad::isAdReady) { ad.show(it, null, null) }
        val shown = Robolectric.buildActivity(MraidAdActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // 5.5 s of looper time passes the close delay; the reward is recorded before the creative
        // closes itself.
        passTime(5_500)
        // The creative closes itself once the reward is earned.
        WebViewHost.post(page, "CloudXMRAIDBridge", """{"command":"close"}""")
        waitUntil { "hidden" in events }
        shown.destroy()
        // The reward of 10 comes between displayed and hidden; with no revenue listener set, no
        // revenue entry appears.
        assertEquals(listOf("loaded", "displayed", "rewarded:10", "hidden"), events)
        ad.destroy()
    }

    @Test
    fun interstitial_loadPlan_mediatorFillLoadsShowsAndPays() {
        // inter-max's plan names the applovin mediator, which the SDK initialised from the config.
        val ad = CloudX.createInterstitial(app, "inter-max")
        ad.listener = listener
        ad.revenueListener = revenue
        // No renderer activity is built or clicked here; after show the test only waits for
        // hidden.
        ad.load()
        waitUntil { events.isNotEmpty() }
        assertTrue(ad.isAdReady())
        ad.show(Robolectric.buildActivity(Activity::class.java).setup().get(), "hole-9", null)
        waitUntil { "hidden" in events }
        // The mediated fill pays 0.004, reported between displayed and hidden.
        assertEquals(listOf("loaded", "displayed", "revenue:0.004", "hidden"), events)
        ad.destroy()
    }

    @Test
    fun appOpen_mraidBid_loadsThroughInterstitialRendererShowsAndHides() {
        val ad = CloudX.createAppOpen(app, "appopen-1")
        // App-open listener that reuses the interstitial callbacks by delegation and adds nothing.
        ad.listener = object : CloudXAppOpenListener, CloudXInterstitialListener by listener {}
        loadThenShow(ad::load, ad::isAdReady) { ad.show(it, null, null) }
        val shown = Robolectric.buildActivity(MraidAdActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The next ad loads while this one shows; this one still reports its hide.
        ad.load()
        waitUntil { events.count { it == "loaded" } == 2 }
        passTime(5_000)
        closeButton(shown.get().window.decorView).performClick()
        waitUntil { "hidden" in events }
        shown.destroy()
        // The second loaded falls between displayed and hidden; no revenue listener is set, so no
        // revenue appears.
        assertEquals(listOf("loaded", "displayed", "loaded", "hidden"), events)
        ad.destroy()
    }
}
