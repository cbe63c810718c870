/*
 * Adapts one GMA preloader's static start, availability, poll and destroy calls, passed in as
 * function references, to GmaPreloaderFacade, and caches fill details per preload id. start builds
 * a PreloadConfiguration from the placement type, ad unit and buffer size, and registers a
 * callback that records extracted response info and forwards each event to PreloadEvents.
 * latestResponse reads that cache, while destroy and destroyAll clear entries before releasing the
 * GMA preloader.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration
import io.cloudx.adapter.googlecommon.GmaPreloaderFacade
import io.cloudx.adapter.googlecommon.LoadedAdResponse
import io.cloudx.adapter.googlecommon.PlacementType
import io.cloudx.adapter.googlecommon.PreloadConfig
import io.cloudx.adapter.googlecommon.PreloadEvents
import java.util.concurrent.ConcurrentHashMap

/**
 * [GmaPreloaderFacade] backed by a legacy GMA `<X>AdPreloader`. The
 * `InterstitialAdPreloader` / `RewardedAdPreloader` / `AppOpenAdPreloader`
 * APIs share the same static shape (`start` / `isAdAvailable` / `pollAd` /
 * `destroy` / `destroyAll`), so each per-format factory wires its function
 * references into one of these.
 */
internal class LegacyPreloaderFacade(
    private val startFn: (preloadId: String, config: PreloadConfiguration, callback: PreloadCallbackV2) -> Boolean,
    private val isAdAvailableFn: (preloadId: String) -> Boolean,
    private val pollFn: (preloadId: String) -> Any?,
    private val destroyFn: (preloadId: String) -> Boolean,
    private val destroyAllFn: () -> Unit,
) : GmaPreloaderFacade {

    /**
     * Latest extracted fill per preload id, written on preload and removed on exhaustion or
     * destroy, so latestResponse gives null for an id with no cached fill.
     */
    private val responses = ConcurrentHashMap<String, AdapterResponseReader.ExtractedFill>()

    override fun start(preloadId: String, config: PreloadConfig, events: PreloadEvents): Boolean {
        // Used as an expression, so the when must cover every PlacementType; adding a type
        // requires a branch here.
        val request = when (config.type) {
            PlacementType.Gam -> GamSource.request()
            PlacementType.AdMob -> AdMobSource.request()
        }
        val configuration = PreloadConfiguration.Builder(config.adUnitId)
            .setAdRequest(request)
            .setBufferSize(config.bufferSize)
            .build()
        val callback = object : PreloadCallbackV2() {
            override fun onAdPreloaded(preloadId: String, info: ResponseInfo?) {
                // Overwrites any earlier entry, so only the most recently preloaded ad's info is
                // kept even when the buffer holds several ads.
                responses[preloadId] = AdapterResponseReader.extract(info)
                events.onAdPreloaded(preloadId)
            }

            // A failure leaves any previously cached fill for this id in place.
            override fun onAdFailedToPreload(preloadId: String, error: AdError) {
                events.onAdFailedToPreload(preloadId, "code=${error.code} ${error.message}")
            }

            override fun onAdsExhausted(preloadId: String) {
                responses.remove(preloadId)
                events.onAdsExhausted(preloadId)
            }
        }
        // Returns GMA's start result directly; the callback events arrive later through the object
        // above.
        return startFn(preloadId, configuration, callback)
    }

    override fun isAdAvailable(preloadId: String): Boolean = isAdAvailableFn(preloadId)

    /**
     * The cached ExtractedFill is returned as a LoadedAdResponse.
     */
    override fun latestResponse(preloadId: String): LoadedAdResponse? = responses[preloadId]

    override fun poll(preloadId: String): Any? = pollFn(preloadId)

    override fun destroy(preloadId: String): Boolean {
        responses.remove(preloadId)
        return destroyFn(preloadId)
    }

    override fun destroyAll() {
        responses.clear()
        destroyAllFn()
    }
}
