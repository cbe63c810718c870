/*
 * Builds the app-open adapter as a thin wrapper that owns one interstitial adapter made from the
 * same params. The wrapper holds no state of its own, so readiness, showing and cleanup all follow
 * the interstitial's state.
 */
package io.cloudx.adapter.vungle

import androidx.annotation.Keep
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams

/**
 * Vungle serves app-open ads as interstitials: the adapter is a [VungleInterstitialAdapter] whose
 * events reach the app-open listener through [asInterstitialAdapterListener].
 */
@Keep
object AppOpenFactory : CloudXAppOpenAdapterFactory() {
    override fun create(params: CloudXAppOpenAdapterParams): CloudXAppOpenAdapter {
        // InterstitialFactory leaves adapterAdFormat at its default; this call passes the app-open
        // adapter name instead.
        val interstitial = VungleInterstitialAdapter(
            context = params.context,
            serverExtras = params.serverExtras,
            adm = params.adm,
            listener = asInterstitialAdapterListener(params.listener),
            logger = params.logger,
            adapterAdFormat = "CloudXAppOpenAdapter",
        )
        // Each of the four calls goes straight to the interstitial. Destroying this wrapper
        // destroys the interstitial, and nothing else.
        return object : CloudXAppOpenAdapter() {
            override fun load(params: CloudXAdapterLoadParams) = interstitial.load(params)
            override fun isAdReady(): Boolean = interstitial.isAdReady()
            override fun show(params: CloudXAdapterShowParams) = interstitial.show(params)
            override fun destroy() = interstitial.destroy()
        }
    }
}
