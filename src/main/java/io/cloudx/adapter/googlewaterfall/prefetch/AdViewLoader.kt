/*
 * Wraps one Google banner view as a waterfall loader. load() attaches the listeners and starts the
 * request, and the result is reported to the given callbacks together with the parsed response
 * info. The other methods pause or resume the view, cut it off from those callbacks, or tear it
 * down.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.sdk.CloudXLogger

/**
 * requestFactory is called once for each load(), so every load sends a newly built request. The
 * default matches AdMobSource, so callers with an Ad Manager view pass their own factory.
 */
internal class AdViewLoader(
    internal val adView: BaseAdView,
    private val logger: CloudXLogger,
    private val requestFactory: () -> AdRequest = { AdRequest.Builder().setRequestAgent("cloudx").build() },
) : WaterfallAdLoader<BaseAdView> {

    override fun load(callbacks: AdLoadCallbacks<BaseAdView>) {
        // The listener is installed before loadAd so no load or failure event can fire before it
        // is in place. Calling load() again replaces the previous listener, and its callbacks stop
        // getting events.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // The loader passes itself as the first argument, so a caller running several
                // loaders can tell which one filled.
                callbacks.onLoaded(this@AdViewLoader, adView, AdapterResponseReader.extract(adView.responseInfo))
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                // The numeric Google error code is reduced to a LoadErrorKind. For example, an
                // invalid-request code becomes INVALID_REQUEST.
                callbacks.onFailed(this@AdViewLoader, toLoadErrorKind(error.code), AdapterResponseReader.extract(error.responseInfo))
            }
        }
        // The paid-event listener only logs the value; it does not forward it to the callbacks.
        adView.onPaidEventListener = OnPaidEventListener { adValue ->
            logger.d(
                "[${adView.adUnitId}] OnPaidEvent " +
                        "valueMicros=${adValue.valueMicros} currency=${adValue.currencyCode} precision=${adValue.precisionType}"
            )
        }
        adView.loadAd(requestFactory())
    }

    override fun pause() {
        // A failure is logged as a warning and not rethrown, so pausing a view in a bad state does
        // not crash the caller.
        runCatching { adView.pause() }.onFailure {
            logger.w("[${adView.adUnitId}] pause failed: ${it.message}")
        }
    }

    override fun resume() {
        runCatching { adView.resume() }.onFailure {
            logger.w("[${adView.adUnitId}] resume failed: ${it.message}")
        }
    }

    // Swapping in the no-op listener stops later load or failure events on a view that is already
    // being shown from reaching the waterfall callbacks. The view itself stays alive.
    override fun detachForServe() {
        runCatching { adView.adListener = NoOpAdListener }.onFailure {
            logger.w("[${adView.adUnitId}] detachForServe failed: ${it.message}")
        }
    }

    // The listener is detached first so destroy cannot trigger a stale callback. Only the detach
    // step is guarded; an exception from adView.destroy() reaches the caller.
    override fun destroy() {
        runCatching { adView.adListener = NoOpAdListener }.onFailure {
            logger.w("[${adView.adUnitId}] destroy detach failed: ${it.message}")
        }
        adView.destroy()
    }

    private companion object {
        /**
         * One shared empty listener serves every loader, because it holds no state.
         */
        val NoOpAdListener = object : AdListener() {}
    }
}
