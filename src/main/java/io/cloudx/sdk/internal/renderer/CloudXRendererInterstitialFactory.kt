/*
 * Builds a full-screen renderer adapter from an interstitial bid's markup by switching on its
 * CreativeType, in the same shape as the banner factory. Each renderable arm constructs its web
 * view, reports the construction time as "renderer_webview_create_ms", and passes the web view,
 * adm, listener and telemetry sink into MraidBidInterstitial or VastBidInterstitial. The MRAID arm
 * uses the INTERSTITIAL placement type and derives its close delay from the player config. NATIVE
 * fails with an IllegalStateException from error().
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.CXLogger
import android.content.Context
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidBidInterstitial
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidInterstitial
import io.cloudx.sdk.internal.renderer.vast.VastWebView

/**
 * Interstitial analogue of [CloudXRendererAdViewFactory]: a **static factory** that dispatches a bid
 * `adm` + [CreativeType] to the right full-screen renderer adapter — [MraidBidInterstitial] or
 * [VastBidInterstitial] (built here from [VastWebView]).
 *
 * **Interstitial only.** A `NATIVE` creative is not renderable here and throws.
 *
 * AdVerification (OMID) is packaged as an [OmidCreativeInfo] here from creativeId/adomain and
 * passed into both the MRAID and the VAST paths.
 */
internal object CloudXRendererInterstitialFactory {

    private val logger = CXLogger.forComponent("CloudXRendererInterstitialFactory")

    /**
     * Unlike the banner factory, config has no default and must be passed explicitly, though null
     * is accepted. There are no size, provider, skippability or OMID toggle parameters.
     */
    fun create(
        context: Context,
        adm: String,
        listener: CloudXInterstitialAdapterListener,
        creativeType: CreativeType,
        config: PlayerConfig?,
        rendererTelemetry: RendererTelemetry,
        creativeId: String? = null,
        adomain: List<String>? = null,
    ): CloudXInterstitialAdapter {
        logger.d("Creating interstitial adapter with creativeType=$creativeType")
        return when (creativeType) {
            CreativeType.HTML -> {
                val timeProvider = TimeProviderService()
                // The timing brackets only the MraidWebView constructor, and coerceAtLeast(0L)
                // keeps the reported duration from going negative.
                val renderStart = timeProvider.uptimeMillis()
                val mraidWebView = MraidWebView(
                    context = context,
                    placementType = MraidPlacementType.INTERSTITIAL,
                    externalLinkHandler = ExternalLinkHandlerImpl(context),
                    rendererTelemetry = rendererTelemetry,
                    omidCreativeInfo = OmidCreativeInfo(creativeId, OmidSessionFactory.contentUrlFromAdomain(adomain)),
                )
                rendererTelemetry.track(
                    "renderer_webview_create_ms",
                    durationMs = (timeProvider.uptimeMillis() - renderStart).coerceAtLeast(0L),
                )
                // config?.closeDelay is null whenever config is null, and that null is still
                // handed to resolveCloseButtonDelay. The adapter receives a new
                // TimeProviderService rather than the one used for timing above.
                MraidBidInterstitial(
                    context = context,
                    adm = adm,
                    webView = mraidWebView,
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    closeDelay = resolveCloseButtonDelay(config?.closeDelay),
                    timeProvider = TimeProviderService(),
                )
            }

            CreativeType.VAST -> {
                // One time source shared by the web view and the adapter.
                val timeProvider = TimeProviderService()
                val renderStart = timeProvider.uptimeMillis()
                // The web view and VastBidInterstitial share this one timeProvider, so both read
                // time from the same instance. OmidCreativeInfo goes to the adapter, not the web
                // view.
                val vastWebView = VastWebView(
                    context = context,
                    rendererTelemetry = rendererTelemetry,
                    timeProvider = timeProvider,
                )
                rendererTelemetry.track(
                    "renderer_webview_create_ms",
                    durationMs = (timeProvider.uptimeMillis() - renderStart).coerceAtLeast(0L),
                )
                val omidCreativeInfo = OmidCreativeInfo(creativeId, OmidSessionFactory.contentUrlFromAdomain(adomain))

                VastBidInterstitial(
                    context = context,
                    adm = adm,
                    webView = vastWebView,
                    config = config,
                    omidCreativeInfo = omidCreativeInfo,
                    listener = listener,
                    rendererTelemetry = rendererTelemetry,
                    timeProvider = timeProvider,
                )
            }

            // Native creatives are not rendered by this interstitial-only factory.
            CreativeType.NATIVE ->
                error("CloudX NATIVE creative on an interstitial placement -- not renderable")
        }
    }
}
