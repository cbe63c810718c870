/*
 * Loads one native ad through the GMA AdLoader and reports the outcome to an AdLoadCallbacks. load
 * builds a request with requestFactory and hands buildFn a NativeLoadCallbacks; the default
 * realBuild maps AdLoader's native-ad delivery and AdListener events onto it and starts the load.
 * A loaded ad is wrapped in GwNativeAd, linked back to this loader and held, so later impression
 * and click events reach that wrapper's handlers. destroy unlinks and destroys the held ad; pause,
 * resume and detachForServe do nothing.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.nativead.NativeAd
import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.sdk.CloudXLogger

/**
 * [WaterfallAdLoader] for the `AdLoader` native GMA API.
 * GMA routes the loaded `NativeAd` and the `AdListener` callbacks
 * to separate surfaces; we marshal both into the single
 * [AdLoadCallbacks] surface.
 *
 * The loader holds a single [NativeAd] for the lifetime of the load
 * session.
 */
internal class NativeLoader(
    private val context: Context,
    private val adUnitId: String,
    private val logger: CloudXLogger,
    private val requestFactory: () -> AdRequest = { AdRequest.Builder().setRequestAgent("cloudx").build() },
    private val buildFn: (Context, String, AdRequest, NativeLoadCallbacks) -> AdLoader = ::realBuild,
) : WaterfallAdLoader<GwNativeAd> {

    // Only stored and cleared here; no method reads it back.
    private var gmaLoader: AdLoader? = null
    // The wrapper last delivered; impression or click events that arrive before any load succeeds
    // are dropped through the null check.
    private var held: GwNativeAd? = null

    // Calling load again replaces gmaLoader, and the ad it delivers replaces held.
    override fun load(callbacks: AdLoadCallbacks<in GwNativeAd>) {
        val request = requestFactory()
        gmaLoader = buildFn(
            context,
            adUnitId,
            request,
            object : NativeLoadCallbacks {
                override fun onNativeLoaded(ad: NativeAd) {
                    // The owner link is set before the ad is handed to callbacks and is cleared
                    // again in destroy.
                    val wrapped = GwNativeAd(ad).also { it.owner = this@NativeLoader }
                    held = wrapped
                    // The fill info comes from the native ad's own responseInfo.
                    callbacks.onLoaded(this@NativeLoader, wrapped, AdapterResponseReader.extract(ad.responseInfo))
                }

                override fun onImpression() {
                    held?.onImpression?.invoke()
                }

                override fun onClick() {
                    held?.onClick?.invoke()
                }

                // The raw GMA error code is mapped through toLoadErrorKind; a null info is passed
                // to extract as is.
                override fun onFailed(errorCode: Int, info: ResponseInfo?) {
                    callbacks.onFailed(
                        this@NativeLoader,
                        toLoadErrorKind(errorCode),
                        AdapterResponseReader.extract(info),
                    )
                }
            },
        )
    }

    override fun pause() {}

    override fun resume() {}

    override fun detachForServe() {}

    // With nothing loaded, every step except the log line does nothing, because of the null-safe
    // calls.
    override fun destroy() {
        // Releases the held `GwNativeAd` and its GMA `NativeAd`.
        held?.owner = null
        held?.ad?.destroy()
        held = null
        gmaLoader = null
        logger.d("[$adUnitId] NativeLoader destroy (NativeAd destroyed)")
    }

    private companion object {
        /**
         * Default buildFn; loadAd is called inside also, so the returned AdLoader is already
         * loading when load stores it.
         */
        fun realBuild(
            context: Context,
            adUnitId: String,
            request: AdRequest,
            cb: NativeLoadCallbacks,
        ): AdLoader {
            val adListener = object : AdListener() {
                override fun onAdImpression() {
                    cb.onImpression()
                }

                override fun onAdClicked() {
                    cb.onClick()
                }

                // Passes both the code and the error's response info so the failure report can
                // carry fill details.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    cb.onFailed(error.code, error.responseInfo)
                }
            }
            return AdLoader.Builder(context, adUnitId)
                .forNativeAd { cb.onNativeLoaded(it) }
                .withAdListener(adListener)
                .build()
                .also { it.loadAd(request) }
        }
    }
}
