/*
 * Adapts VastFullscreenAd to the rewarded adapter API in the same way as the interstitial. The
 * delegate handles load, readiness, show and destroy. The FullscreenBidListener relays events and
 * also receives a callback that grants the fixed reward passed to the constructor. The ad runs
 * with isRewarded = true, and the delegate reaches it through its constructor while the listener
 * reaches the delegate lazily.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.FullscreenBidListener
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo

/** CloudX rewarded bid whose markup is VAST XML, played by [VastFullscreenAd]. */
internal class VastBidRewarded(
    context: Context,
    adm: String,
    webView: VastWebView,
    config: PlayerConfig?,
    omidCreativeInfo: OmidCreativeInfo,
    private val reward: CloudXReward,
    private val listener: CloudXRewardedAdapterListener,
    rendererTelemetry: RendererTelemetry,
    timeProvider: TimeProviderService,
) : CloudXRewardedAdapter() {

    /**
     * Initialized before delegate; the listener lambda reads delegate only when invoked, so a call
     * during this constructor would see null.
     */
    private val ad = VastFullscreenAd(
        context = context,
        adm = adm,
        vastWebView = webView,
        config = config,
        omidCreativeInfo = omidCreativeInfo,
        // The creative played through (rewarded close gating passed): grant before the hide.
        listener = FullscreenBidListener({ delegate }, listener) { listener.onUserRewarded(reward, null) },
        rendererTelemetry = rendererTelemetry,
        isRewarded = true,
        timeProviderService = timeProvider,
    )

    /**
     * Given the ad, the rewarded telemetry event name and the shared fullscreen TTL measured with
     * timeProvider.
     */
    private val delegate: FullscreenBidAdapterDelegate = FullscreenBidAdapterDelegate(
        rendererTelemetry, ad, "renderer_vast_rewarded_destroyed_without_terminal",
        FullscreenBidAdapterDelegate.FULLSCREEN_AD_TTL, timeProvider,
    )

    override fun load(params: CloudXAdapterLoadParams): Unit = delegate.load()

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun show(params: CloudXAdapterShowParams) {
        // A non-null result from show is reported through onAdError with no extra info; null means
        // the show went ahead.
        delegate.show()?.let { listener.onAdError(it.toCloudXError(), null) }
    }

    override fun destroy() = delegate.destroy()
}
