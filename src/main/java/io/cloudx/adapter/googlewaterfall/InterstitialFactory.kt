/*
 * Exposes a singleton interstitial factory that hands the SDK's adapter params to a
 * GoogleWaterfallInterstitialAdapter, passing markup, server extras, listener and logger through
 * unchanged.
 */
package io.cloudx.adapter.googlewaterfall

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

@Keep
object InterstitialFactory : CloudXInterstitialAdapterFactory() {

    /**
     * Each call constructs a fresh adapter; nothing is cached between requests.
     */
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter =
        GoogleWaterfallInterstitialAdapter(
            adm = params.adm,
            serverExtras = params.serverExtras,
            listener = params.listener,
            logger = params.logger,
        )
}
