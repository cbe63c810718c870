/*
 * Covers the Meta adapter pieces, each loaded by class name through adapterObject. These are the
 * initializer in test mode and the provider that turns a bidder token into bid request extras. The
 * native factory loads from a bid string and maps load error codes to SDK errors.
 * MetaCloudXNativeAd checks what it needs before registering views. The tests flip static switches
 * on NativeAdBase, BidderTokenProvider and AdSettings, which tearDown resets because they outlive
 * each test.
 */
package io.cloudx.adapter

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.BidderTokenProvider
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.NativeBannerAd
import io.cloudx.adapter.meta.MetaCloudXNativeAd
import io.cloudx.sdk.adapter.CloudXAdapterAdFormat
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Meta initializer and bid token provider (loaded by class name) and the Meta native ad's view registration. */
@RunWith(RobolectricTestRunner::class)
class MetaAdapterTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Banner-format bid params with empty server extras; the listener records the result.
     */
    private class BidParams(context: Context, override val listener: CloudXAdapterBidExtrasListener) :
        BaseParams(context, android.os.Bundle()), CloudXAdapterBidExtrasParams {
        override val adUnitId = "cx-banner"
        override val format = CloudXAdapterAdFormat.BANNER
    }

    /**
     * The returned events are checked at once, so the provider is expected to answer
     * synchronously.
     */
    private fun provideExtras(): BidExtrasEvents {
        val events = BidExtrasEvents()
        (adapterObject("io.cloudx.adapter.meta.BidRequestExtrasProvider") as CloudXAdapterBidRequestExtrasProvider)
            .provideExtras(BidParams(context, events))
        return events
    }

    @After
    fun tearDown() {
        NativeAdBase.loadErrorCode = null
        BidderTokenProvider.available = true
        AdSettings.setTestAdType(AdSettings.TestAdType.DEFAULT)
    }

    @Test
    fun initThenBidTokenGoesIntoTheBidRequestExtras() {
        val init = InitEvents()
        (adapterObject("io.cloudx.adapter.meta.Initializer") as CloudXAdapterInitializer)
            .initialize(InitParams(context, android.os.Bundle(), init, testMode = true))
        assertEquals(listOf("initialized"), init.lines)
        // The mediation service string must be set during init.
        assertEquals("CLOUDX_6.22.0.0:6.22.0", AudienceNetworkAds.getMediationService())
        assertTrue(AdSettings.isTestMode())

        val events = provideExtras()
        assertEquals(listOf("extras"), events.lines)
        val extras = events.bundles["extras"]!!
        // The bidder token must begin with the package name.
        assertTrue(extras.getString("bidder_token")!!.startsWith(context.packageName))
        // With the default test ad type there is no prefix key. After setting a type, its name
        // appears under test_ad_type_prefix.
        assertNull(extras.getString("test_ad_type_prefix"))

        AdSettings.setTestAdType(AdSettings.TestAdType.IMG_16_9_LINK)
        assertEquals("IMG_16_9_LINK", provideExtras().bundles["extras"]!!.getString("test_ad_type_prefix"))
    }

    @Test
    fun missingBidTokenFailsTheExtras() {
        // With no token, the extras fail with ADAPTER_INTERNAL_ERROR instead of sending an empty
        // token.
        BidderTokenProvider.available = false
        assertEquals(listOf("extrasFailed:ADAPTER_INTERNAL_ERROR"), provideExtras().lines)
    }

    /**
     * By default "placement_id" is set and "meta-bid" is passed as the adm. load runs at once
     * inside apply, and the adapter is returned for later destroy.
     */
    private fun loadNative(events: NativeEvents, extras: android.os.Bundle = bundleOf("placement_id" to "meta-native")) =
        (adapterObject("io.cloudx.adapter.meta.NativeFactory") as CloudXNativeAdAdapterFactory)
            .create(NativeParams(context, extras, "meta-bid", events)).apply { load(LoadParams) }

    @Test
    fun nativeLoadsFromTheBid_impressionOnceOnScreen_clickOnceRegistered_failuresMapped() {
        val events = NativeEvents()
        val adapter = loadNative(events)
        val native = events.nativeAd!!
        assertEquals("Ad meta-native", native.title)
        val cta = ImageView(context)
        val container = FrameLayout(context)
        // Registering the clickable view succeeds, but the impression waits until the container is
        // on screen.
        assertTrue(native.prepareForInteraction(listOf(cta), container))
        assertEquals(listOf("loaded"), events.lines)
        // The impression is logged once the registered view is on screen.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(container)
        shadowOf(Looper.getMainLooper()).idle()
        // The click goes through the registered view and is recorded after the impression.
        cta.performClick()
        assertEquals(listOf("loaded", "impression", "clicked"), events.lines)
        adapter.destroy()

        // The test expects code 1001 to map to ADAPTER_NO_FILL and 2001 to ADAPTER_INTERNAL_ERROR.
        NativeAdBase.loadErrorCode = 1001
        assertEquals(listOf("error:ADAPTER_NO_FILL"), NativeEvents().also { loadNative(it) }.lines)
        NativeAdBase.loadErrorCode = 2001
        assertEquals(listOf("error:ADAPTER_INTERNAL_ERROR"), NativeEvents().also { loadNative(it) }.lines)
        // Extras without "placement_id" fail with ADAPTER_INVALID_SERVER_EXTRAS.
        assertEquals(listOf("error:ADAPTER_INVALID_SERVER_EXTRAS"), NativeEvents().also { loadNative(it, android.os.Bundle()) }.lines)
    }

    @Test
    fun nativeBannerNeedsAnIconAndNativeNeedsMedia() {
        val banner = NativeBannerAd(context, "meta-banner")
        val bannerAd = MetaCloudXNativeAd(banner, null, AdOptionsView(context), TestLogger)
        // With no media view, a banner ad refuses an empty view list but registers once given one
        // view.
        assertFalse(bannerAd.prepareForInteraction(emptyList(), FrameLayout(context)))
        assertTrue(bannerAd.prepareForInteraction(listOf(ImageView(context)), FrameLayout(context)))

        val noMedia = MetaCloudXNativeAd(NativeAd(context, "meta-native"), null, AdOptionsView(context), TestLogger)
        // A full native ad with no media view refuses to register even when given a view.
        assertFalse(noMedia.prepareForInteraction(listOf(ImageView(context)), FrameLayout(context)))
    }
}
