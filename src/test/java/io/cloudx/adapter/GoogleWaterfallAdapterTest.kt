/*
 * Checks the Google waterfall adapter from init to serving. initialize passes three placements
 * through server extras, and the initializer preloads them. Factories loaded by class name then
 * create interstitial, rewarded and native adapters that serve those ads. The static
 * MobileAds.loadErrorCode makes every load fail with a chosen code and is reset before and after
 * each test. Initializer.ioDispatcher is set to Unconfined, and the main looper is idled so posted
 * callbacks run before asserts. The last test drives GooglePrefetchWorker directly with
 * SilentLoader on the looper's virtual clock.
 */
package io.cloudx.adapter

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.GooglePrefetchWorker
import io.cloudx.adapter.googlecommon.LoadErrorKind
import io.cloudx.adapter.googlecommon.LoadedAdResponse
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementFormat
import io.cloudx.adapter.googlecommon.PlacementType
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.adapter.googlewaterfall.Initializer
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Google waterfall adapter, loaded by class name and driven through the GMA stand-in. */
@RunWith(RobolectricTestRunner::class)
class GoogleWaterfallAdapterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Prefix joined with the simple class names handed to adapterObject.
     */
    private val pkg = "io.cloudx.adapter.googlewaterfall."

    @Before
    fun setUp() {
        // The dispatcher is static, so it is set before every test. Unconfined runs init work on
        // the calling thread up to its first suspension.
        Initializer.ioDispatcher = Dispatchers.Unconfined
        MobileAds.loadErrorCode = null
        // Every test starts with an app id in the manifest meta-data; missingAppIdRefusesInit
        // overwrites it with none.
        setManifestAppId("ca-app-pub-0000000000000000~0000000000")
    }

    @After
    fun tearDown() {
        MobileAds.loadErrorCode = null
    }

    private fun setManifestAppId(appId: String?) {
        // The mutable package info changes what later meta-data lookups see. A null appId leaves
        // an empty Bundle, so the key is absent rather than the bundle being null.
        val info = shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
        info.applicationInfo!!.metaData = Bundle().apply {
            appId?.let { putString("com.google.android.gms.ads.APPLICATION_ID", it) }
        }
    }

    private fun placement(adUnitId: String, format: String) =
        Bundle().apply { putString("adUnitId", adUnitId); putString("format", format) }

    private fun initialize(): InitEvents {
        val events = InitEvents()
        val extras = Bundle().apply {
            // Each placement Bundle carries "adUnitId" and "format"; these three unit ids are the
            // ones the factories later request.
            putParcelableArrayList("googleWaterfallPlacements", arrayListOf(
                placement("gw-inter", "interstitial"),
                placement("gw-rewarded", "rewarded"),
                placement("gw-native", "native"),
            ))
        }
        (adapterObject(pkg + "Initializer") as CloudXAdapterInitializer).initialize(InitParams(context, extras, events))
        // Runs callbacks the initializer posted to the main thread, so "initialized" or the
        // failure is recorded before the events return.
        shadowOf(Looper.getMainLooper()).idle()
        return events
    }

    private fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun initPreloadsAndServesInterstitialRewardedAndNative() {
        assertEquals(listOf("initialized"), initialize().lines)

        val inter = FullscreenEvents()
        val interstitial = (adapterObject(pkg + "InterstitialFactory") as CloudXInterstitialAdapterFactory)
            .create(InterstitialParams(context, bundleOf("ad_unit_id" to "gw-inter"), "", inter))
        interstitial.load(LoadParams)
        // Ready right after load because the ad was preloaded during init.
        assertTrue(interstitial.isAdReady())
        interstitial.show(ShowParams(activity()))
        // show runs the whole sequence synchronously. The impression bundle must carry valueMicros
        // 1000 and the placement's adUnitId.
        assertEquals(listOf("loaded", "displayed", "impression", "hidden"), inter.lines)
        assertEquals(1_000L, inter.bundles["impression"]!!.getLong("valueMicros"))
        assertEquals("gw-inter", inter.bundles["impression"]!!.getString("adUnitId"))

        val rew = FullscreenEvents()
        val reward = object : CloudXReward {
            override val amount = 5
            override val label = "coins"
        }
        val rewarded = (adapterObject(pkg + "RewardedFactory") as CloudXRewardedAdapterFactory)
            .create(RewardedParams(context, bundleOf("ad_unit_id" to "gw-rewarded"), "", rew, reward))
        rewarded.load(LoadParams)
        rewarded.show(ShowParams(activity()))
        // The reward line uses the amount and label from the params' reward object.
        assertEquals(listOf("loaded", "displayed", "impression", "rewarded:5 coins", "hidden"), rew.lines)

        val nat = NativeEvents()
        val native = (adapterObject(pkg + "NativeFactory") as CloudXNativeAdAdapterFactory)
            .create(NativeParams(context, bundleOf("ad_unit_id" to "gw-native"), "", nat))
        native.load(LoadParams)
        assertEquals(listOf("loaded"), nat.lines)
        val ad = nat.nativeAd!!
        // The expected title is "Ad " followed by the unit id.
        assertEquals("Ad gw-native", ad.title)
        val container = FrameLayout(context).apply { addView(TextView(context)) }
        // Registration succeeds even with no clickable views, but it does not yet log an
        // impression.
        assertTrue(ad.prepareForInteraction(emptyList(), container))
        // The impression counts once the ad is on screen.
        assertEquals(listOf("loaded"), nat.lines)
        activity().setContentView(container)
        // Attaching the container and idling lets the on-screen check run, which logs the single
        // impression.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("loaded", "impression"), nat.lines)
        native.destroy()
    }

    @Test
    fun missingAppIdRefusesInit() {
        setManifestAppId(null)
        assertEquals(listOf("initFailed:ADAPTER_INVALID_CONFIGURATION"), initialize().lines)
    }

    @Test
    fun noFillAndNotReadyAreReported() {
        // Set before initialize, so the preloads fail as well and nothing is ready to serve.
        MobileAds.loadErrorCode = AdRequest.ERROR_CODE_NO_FILL
        initialize()
        val inter = FullscreenEvents()
        val interstitial = (adapterObject(pkg + "InterstitialFactory") as CloudXInterstitialAdapterFactory)
            .create(InterstitialParams(context, bundleOf("ad_unit_id" to "gw-inter"), "", inter))
        interstitial.show(ShowParams(activity()))
        interstitial.load(LoadParams)
        // Show before any load reports ADAPTER_AD_NOT_READY; the load then reports
        // ADAPTER_NO_FILL, in call order.
        assertEquals(listOf("error:ADAPTER_AD_NOT_READY", "error:ADAPTER_NO_FILL"), inter.lines)

        val nat = NativeEvents()
        (adapterObject(pkg + "NativeFactory") as CloudXNativeAdAdapterFactory)
            .create(NativeParams(context, bundleOf("ad_unit_id" to "gw-native"), "", nat)).load(LoadParams)
        assertEquals(listOf("error:ADAPTER_NO_FILL"), nat.lines)

        val noUnit = FullscreenEvents()
        (adapterObject(pkg + "InterstitialFactory") as CloudXInterstitialAdapterFactory)
            .create(InterstitialParams(context, Bundle(), "", noUnit)).load(LoadParams)
        // With no "ad_unit_id" in server extras, load reports ADAPTER_INVALID_SERVER_EXTRAS.
        assertEquals(listOf("error:ADAPTER_INVALID_SERVER_EXTRAS"), noUnit.lines)
    }

    /** A loader that never answers until the test makes it fail. */
    private class SilentLoader : WaterfallAdLoader<Any> {
        /**
         * Keeps the callbacks so the test can end the load later; the other methods do nothing.
         */
        var callbacks: AdLoadCallbacks<Any>? = null
        override fun load(callbacks: AdLoadCallbacks<Any>) { this.callbacks = callbacks }
        override fun pause() {}
        override fun resume() {}
        override fun detachForServe() {}
        override fun destroy() {}
    }

    @Test
    fun prefetchLoadTimesOutBacksOffRetriesAndStopsOnInvalidRequest() {
        val loaders = mutableListOf<SilentLoader>()
        // Main.immediate runs on the Robolectric main looper, so idleFor advances the worker's
        // coroutine delays.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val worker = GooglePrefetchWorker(
            placements = listOf(PlacementConfig("gw-banner", PlacementFormat.Native, PlacementType.AdMob)),
            logger = TestLogger,
            scope = scope,
            adLoaderFactory = { SilentLoader().also { loaders += it } },
        )
        val looper = shadowOf(Looper.getMainLooper())
        worker.start()
        // start begins the first load without waiting for the looper.
        assertEquals(1, loaders.size)
        looper.idleFor(Duration.ofSeconds(60))
        // At 60 s the first load is still waiting and no retry has started.
        assertEquals(1, loaders.size)
        // Past the 61 s load timeout the placement backs off for 5 s, then loads again.
        looper.idleFor(Duration.ofSeconds(8))
        // By 68 s the timeout and backoff have passed and a second attempt is running.
        assertEquals(2, loaders.size)
        // An INVALID_REQUEST failure stops the placement: no new loader appears in the next ten
        // minutes.
        loaders.last().callbacks!!.onFailed(loaders.last(), LoadErrorKind.INVALID_REQUEST, LoadedAdResponse.EMPTY)
        looper.idleFor(Duration.ofMinutes(10))
        assertEquals(2, loaders.size)
        // The worker is shut down before its scope is cancelled.
        worker.shutdown()
        scope.cancel()
    }
}
