/*
 * Adapts VastFullscreenAd to the interstitial adapter API. The ad does the playing, a
 * FullscreenBidAdapterDelegate handles load, readiness, show and destroy, and a
 * FullscreenBidListener relays the ad's events to the adapter listener. The delegate takes the ad
 * in its constructor, while the listener reaches the delegate through a lambda, which lets the ad
 * be built first.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.FullscreenBidListener
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo

/** CloudX interstitial bid whose markup is VAST XML, played by [VastFullscreenAd]. */
internal class VastBidInterstitial(
    context: Context,
    adm: String,
    webView: VastWebView,
    config: PlayerConfig?,
    omidCreativeInfo: OmidCreativeInfo,
    private val listener: CloudXInterstitialAdapterListener,
    rendererTelemetry: RendererTelemetry,
    timeProvider: TimeProviderService,
) : CloudXInterstitialAdapter() {

    /**
     * Initialized before delegate; the lambda reads delegate only when invoked, so it would see
     * null if called while this constructor runs.
     */
    private val ad = VastFullscreenAd(
        context = context,
        adm = adm,
        vastWebView = webView,
        config = config,
        omidCreativeInfo = omidCreativeInfo,
        listener = FullscreenBidListener({ delegate }, listener),
        rendererTelemetry = rendererTelemetry,
        isRewarded = false,
        timeProviderService = timeProvider,
    )

    /**
     * Given the ad, this format's telemetry event name and the shared fullscreen TTL measured with
     * timeProvider.
     */
    private val delegate: FullscreenBidAdapterDelegate = FullscreenBidAdapterDelegate(
        rendererTelemetry, ad, "renderer_vast_interstitial_destroyed_without_terminal",
        FullscreenBidAdapterDelegate.FULLSCREEN_AD_TTL, timeProvider,
    )

    override fun load(params: CloudXAdapterLoadParams): Unit = delegate.load()

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun show(params: CloudXAdapterShowParams) {
        // A non-null result from show is an error that went to onAdError with no extra info; null
        // means the show went ahead.
        delegate.show()?.let { listener.onAdError(it.toCloudXError(), null) }
    }

    override fun destroy() = delegate.destroy()
}
