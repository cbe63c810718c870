/*
 * Builds an MRAID full-screen ad and a FullscreenBidAdapterDelegate around it, without a reward
 * callback. load, isAdReady, show and destroy all forward to the delegate. When show returns an
 * error value, that error is sent to the adapter listener.
 */
package io.cloudx.sdk.internal.renderer.mraid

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
import kotlin.time.Duration

/** CloudX interstitial bid whose markup is MRAID HTML, rendered by [MraidFullscreenAd]. */
internal class MraidBidInterstitial(
    context: Context,
    adm: String,
    webView: MraidWebView,
    private val listener: CloudXInterstitialAdapterListener,
    rendererTelemetry: RendererTelemetry,
    closeDelay: Duration,
    timeProvider: TimeProviderService,
) : CloudXInterstitialAdapter() {

    /**
     * The listener receives a lambda that reads delegate only when a callback fires, because
     * delegate is still unassigned while this initializer runs.
     */
    private val ad = MraidFullscreenAd(
        context = context,
        adm = adm,
        mraidWebView = webView,
        closeButtonDelay = closeDelay,
        listener = FullscreenBidListener({ delegate }, listener),
        rendererTelemetry = rendererTelemetry,
        isRewarded = false,
    )

    /**
     * The telemetry event name identifies an interstitial destroyed before any terminal callback;
     * ads use the shared full-screen TTL.
     */
    private val delegate: FullscreenBidAdapterDelegate = FullscreenBidAdapterDelegate(
        rendererTelemetry, ad, "renderer_interstitial_destroyed_without_terminal",
        FullscreenBidAdapterDelegate.FULLSCREEN_AD_TTL, timeProvider,
    )

    override fun load(params: CloudXAdapterLoadParams): Unit = delegate.load()

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun show(params: CloudXAdapterShowParams) {
        // A non-null result from show means the ad could not be shown, and that error is converted
        // and reported here.
        delegate.show()?.let { listener.onAdError(it.toCloudXError(), null) }
    }

    override fun destroy() = delegate.destroy()
}
