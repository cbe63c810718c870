/*
 * Wraps MRAID markup as a rewarded ad: an MRAID full-screen ad built with isRewarded set, plus a
 * FullscreenBidAdapterDelegate that every adapter call forwards to. The listener's completion
 * callback grants the configured reward unchanged, with null extras, and show errors are reported
 * to the adapter listener.
 */
package io.cloudx.sdk.internal.renderer.mraid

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
import kotlin.time.Duration

/** CloudX rewarded bid whose markup is MRAID HTML, rendered by [MraidFullscreenAd]. */
internal class MraidBidRewarded(
    context: Context,
    adm: String,
    webView: MraidWebView,
    private val reward: CloudXReward,
    private val listener: CloudXRewardedAdapterListener,
    rendererTelemetry: RendererTelemetry,
    closeDelay: Duration,
    timeProvider: TimeProviderService,
) : CloudXRewardedAdapter() {

    /**
     * Properties initialize in order, so delegate is still unassigned here; the lambda defers
     * reading it until the renderer calls back.
     */
    private val ad = MraidFullscreenAd(
        context = context,
        adm = adm,
        mraidWebView = webView,
        closeButtonDelay = closeDelay,
        // The creative played through (rewarded close gating passed): grant before the hide.
        listener = FullscreenBidListener({ delegate }, listener) { listener.onUserRewarded(reward, null) },
        rendererTelemetry = rendererTelemetry,
        isRewarded = true,
    )

    /**
     * The telemetry event name separates rewarded ads destroyed without a terminal callback from
     * interstitial ones.
     */
    private val delegate: FullscreenBidAdapterDelegate = FullscreenBidAdapterDelegate(
        rendererTelemetry, ad, "renderer_rewarded_destroyed_without_terminal",
        FullscreenBidAdapterDelegate.FULLSCREEN_AD_TTL, timeProvider,
    )

    override fun load(params: CloudXAdapterLoadParams): Unit = delegate.load()

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun show(params: CloudXAdapterShowParams) {
        // When show returns an error, no reward or hide follows, only this error report.
        delegate.show()?.let { listener.onAdError(it.toCloudXError(), null) }
    }

    override fun destroy() = delegate.destroy()
}
