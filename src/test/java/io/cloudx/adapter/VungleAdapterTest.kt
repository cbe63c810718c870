/*
 * Tests the Vungle adapter classes, which need an explicit initialize with an appID before loads
 * succeed. Fullscreen adapters are loaded and shown on a fresh activity, and failures are driven
 * by VungleAds.loadErrorCode, with each code checked against the adapter error it becomes. A
 * native ad is loaded from the bid, its assets read, and its impression and click checked only
 * once its container is on screen.
 */
package io.cloudx.adapter

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.vungle.ads.VungleAds
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Vungle adapter, loaded by class name and driven through the Vungle stand-in. */
@RunWith(RobolectricTestRunner::class)
class VungleAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    private val pkg = "io.cloudx.adapter.vungle."
    private val placement = bundleOf("placement_id" to "vg-placement")

    /**
     * reset returns VungleAds to its uninitialized state; the failure test depends on it, since it
     * expects loads before a successful initialize to fail.
     */
    @After
    fun tearDown() {
        VungleAds.reset()
        VungleAds.loadErrorCode = null
    }

    /**
     * Returns the recorded lines instead of asserting, so callers can check both a good and an
     * empty appID.
     */
    private fun initialize(appId: String = "vg-app"): List<String> {
        val events = InitEvents()
        (adapterObject(pkg + "Initializer") as CloudXAdapterInitializer)
            .initialize(InitParams(context, bundleOf("appID" to appId), events))
        return events.lines
    }

    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun interstitial(events: FullscreenEvents) =
        (adapterObject(pkg + "InterstitialFactory") as CloudXInterstitialAdapterFactory)
            .create(InterstitialParams(context, placement, "vg-bid", events))

    @Test
    fun interstitialAndAppOpenLoadAndShow() {
        assertEquals(listOf("initialized"), initialize())

        val inter = FullscreenEvents()
        val adapter = interstitial(inter)
        adapter.load(LoadParams)
        // isAdReady turns true once load has reported success, before any show.
        assertTrue(adapter.isAdReady())
        adapter.show(ShowParams(activity()))
        assertEquals(listOf("loaded", "displayed", "impression", "hidden"), inter.lines)
        // The creative id is built from the placement id.
        assertTrue(inter.bundles["loaded"]!!.getString("creative_id")!!.startsWith("vg-placement"))

        val open = FullscreenEvents()
        val appOpen = (adapterObject(pkg + "AppOpenFactory") as CloudXAppOpenAdapterFactory)
            .create(AppOpenParams(context, placement, "vg-bid", open))
        appOpen.load(LoadParams)
        appOpen.show(ShowParams(activity()))
        assertEquals(listOf("loaded", "displayed", "impression", "hidden"), open.lines)
    }

    @Test
    fun initAndLoadFailuresAreMapped() {
        // An empty appID fails initialization with ADAPTER_INVALID_SERVER_EXTRAS rather than
        // starting the SDK.
        assertEquals(listOf("initFailed:ADAPTER_INVALID_SERVER_EXTRAS"), initialize(appId = ""))

        val notInit = FullscreenEvents()
        interstitial(notInit).load(LoadParams)
        // The failed initialize left the SDK uninitialized, so the load stops with
        // ADAPTER_NOT_INITIALIZED.
        assertEquals(listOf("error:ADAPTER_NOT_INITIALIZED"), notInit.lines)

        // A successful initialize is needed before the error-code cases below can reach a load.
        initialize()
        // This error code is expected to surface as ADAPTER_NO_FILL; the following show then
        // reports ADAPTER_AD_NOT_READY.
        VungleAds.loadErrorCode = 10001
        val noFill = FullscreenEvents()
        val adapter = interstitial(noFill)
        adapter.load(LoadParams)
        adapter.show(ShowParams(activity()))
        assertEquals(listOf("error:ADAPTER_NO_FILL", "error:ADAPTER_AD_NOT_READY"), noFill.lines)

        VungleAds.loadErrorCode = 210
        val notLoaded = FullscreenEvents()
        interstitial(notLoaded).load(LoadParams)
        assertEquals(listOf("error:ADAPTER_INVALID_LOAD_STATE"), notLoaded.lines)

        // Cleared so the next failure can only come from the bundle lacking placement_id.
        VungleAds.loadErrorCode = null
        val noPlacement = FullscreenEvents()
        (adapterObject(pkg + "InterstitialFactory") as CloudXInterstitialAdapterFactory)
            .create(InterstitialParams(context, android.os.Bundle(), "vg-bid", noPlacement)).load(LoadParams)
        assertEquals(listOf("error:ADAPTER_INVALID_SERVER_EXTRAS"), noPlacement.lines)
    }

    @Test
    fun nativeLoadsFromTheBidWithItsAssets_impressionOnceOnScreen() {
        initialize()
        val events = NativeEvents()
        (adapterObject(pkg + "NativeFactory") as CloudXNativeAdAdapterFactory)
            .create(NativeParams(context, placement, "vg-bid", events)).load(LoadParams)
        val native = events.nativeAd!!
        // Each asset is derived from the placement id, e.g. title "Ad " + "vg-placement".
        assertEquals(listOf("Ad vg-placement", "Body of vg-placement", "Install", "Sponsored by vg-placement"),
            listOf(native.title, native.body, native.callToAction, native.advertiser))
        val cta = TextView(context)
        val container = FrameLayout(context)
        assertTrue(native.prepareForInteraction(listOf(cta), container))
        // Preparing the views alone records no impression while the container is off screen.
        assertEquals(listOf("loaded"), events.lines)
        activity().setContentView(container)
        // Attaching the container and running the looper lets the impression fire before the click
        // is made.
        shadowOf(Looper.getMainLooper()).idle()
        cta.performClick()
        assertEquals(listOf("loaded", "impression", "clicked"), events.lines)
    }
}
