package io.cloudx.sdk.internal.ads

import android.app.Activity
import android.os.Looper
import android.view.View
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.RecordingInitListener
import io.cloudx.sdk.SharedBackend
import io.cloudx.sdk.internal.ads.nativead.NativeInAdViewBinders
import io.cloudx.sdk.waitUntil
import host.UnityHost
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A7: a CloudX native bid loaded by an app's native ad loader, put into its view, then expired. */
@RunWith(RobolectricTestRunner::class)
class NativeAdJobTest {
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        UnityHost.showWindows()
        File(SharedBackend.dir, "auction.status").delete()
        val init = RecordingInitListener()
        CloudX.initialize(RuntimeEnvironment.getApplication(), CloudXInitializationConfiguration.Builder("app-key-1").build(), init)
        waitUntil { init.result != null }
    }

    @After
    fun tearDown() {
        System.clearProperty("robolectric.areWindowsMarkedVisible")
    }

    @Test
    fun a7_native_loadsIntoTheView_impressesOnScreen_expiresAfterItsTtl() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = CloudXNativeAdView(activity, NativeInAdViewBinders.mrec())
        activity.setContentView(view)
        val loader = CloudX.createNativeAdLoader(activity, "native-1")
        loader.revenueListener = io.cloudx.sdk.CloudXAdRevenueListener { events += "revenue:${it.revenue}" }
        loader.nativeAdListener = object : CloudXNativeAdListener {
            override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) { events += "loaded:${ad.nativeAd?.title}" }
            override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) { events += "loadFailed:${error.code.name}" }
            override fun onNativeAdClicked(ad: CloudXAd) { events += "clicked" }
            override fun onNativeAdClosed(ad: CloudXAd) { events += "closed" }
            override fun onNativeAdExpired(ad: CloudXAd) { events += "expired" }
        }
        loader.loadAd(view)
        waitUntil { events.isNotEmpty() }
        assertEquals("Tee time at Pebble", view.titleView?.text.toString())
        assertEquals("Book a round today", view.bodyView?.text.toString())
        assertEquals("Book", (view.callToActionView as android.widget.TextView).text.toString())
        assertEquals(View.VISIBLE, view.starRatingContentViewGroup?.visibility)

        // On screen for a second: the impression pays.
        repeat(15) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        waitUntil { events.size >= 2 }

        // An hour later the fill has expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        assertEquals(listOf("loaded:Tee time at Pebble", "revenue:0.0018", "expired"), events)
        loader.destroy()
    }
}
