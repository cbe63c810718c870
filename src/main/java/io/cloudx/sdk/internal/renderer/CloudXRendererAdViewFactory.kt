/*
 * Turns a banner bid's markup into a renderer adapter by switching on its CreativeType. Each
 * renderable arm builds its web view, records how long that construction took under the
 * "renderer_webview_create_ms" telemetry key, and then wraps the web view in an adapter together
 * with the raw adm and the listener. Both arms package the creative id and an adomain-derived
 * content URL into an OmidCreativeInfo. The HTML arm hands it to the web view, and the VAST arm
 * hands it to the adapter.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.CXLogger
import android.content.Context
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidBidBanner
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidBanner
import io.cloudx.sdk.internal.renderer.vast.VastWebView
import kotlin.math.roundToInt

/**
 * A **static factory** that dispatches a bid `adm` + [CreativeType] to the right renderer
 * [CloudXAdViewAdapter] for a banner placement.
 *
 * **Banner only.** A `NATIVE` creative is not renderable here and throws.
 *
 * AdVerification (OMID) is packaged as an [OmidCreativeInfo] here for the two HTML-shaped paths
 * (MRAID, VAST), with the `contentUrl` derived from `adomain` via
 * [OmidSessionFactory.contentUrlFromAdomain].
 *
 * [CreativeType.VAST] constructs a [VastBidBanner] passing `isSkippable`; the MRAID arm ignores it.
 */
internal object CloudXRendererAdViewFactory {

    private val logger = CXLogger.forComponent("CloudXRendererAdViewFactory")

    /**
     * Build the renderer adapter for [creativeType]; throws for [CreativeType.NATIVE].
     */
    fun create(
        context: Context,
        adm: String,
        adapterListener: CloudXAdViewAdapterListener,
        creativeType: CreativeType,
        config: PlayerConfig? = null,
        size: CloudXAdViewSize? = null,
        provider: AdvertisingIdProvider? = null,
        rendererTelemetry: RendererTelemetry,
        creativeId: String? = null,
        adomain: List<String>? = null,
        isSkippable: Boolean = false,
        isOmidEnabled: Boolean,
        inlineVideoMuteEnabled: Boolean = true,
    ): CloudXAdViewAdapter {
        logger.d("Creating banner adapter with creativeType=$creativeType")
        // The when is an expression with no else branch, so each arm's last value is the returned
        // adapter, and a new CreativeType value will not compile until it gets an arm here.
        return when (creativeType) {
            CreativeType.HTML -> {
                // One link handler instance is shared by the MRAID web view and MraidBidBanner, so
                // both sides of the HTML arm route external links through the same object.
                val externalLinkHandler = ExternalLinkHandlerImpl(context)
                val timeProvider = TimeProviderService()
                // The timestamp is taken just before the web view is built and read again right
                // after it, so the tracked duration covers only the MraidWebView constructor;
                // coerceAtLeast(0L) keeps the reported value from going negative.
                val renderStart = timeProvider.uptimeMillis()
                val mraidWebView = MraidWebView(
                    context = context,
                    placementType = MraidPlacementType.INLINE,
                    externalLinkHandler = externalLinkHandler,
                    rendererTelemetry = rendererTelemetry,
                    omidCreativeInfo = OmidCreativeInfo(creativeId, OmidSessionFactory.contentUrlFromAdomain(adomain)),
                    isOmidEnabled = isOmidEnabled,
                    inlineVideoMuteEnabled = inlineVideoMuteEnabled,
                )
                rendererTelemetry.track(
                    "renderer_webview_create_ms",
                    durationMs = (timeProvider.uptimeMillis() - renderStart).coerceAtLeast(0L),
                )
                // Only this arm uses the advertising-id provider, and a null provider argument
                // falls back to AdvertisingIdProvider.instance(context). This arm does not read
                // config or size.
                MraidBidBanner(
                    context = context,
                    placementType = MraidPlacementType.INLINE,
                    adm = adm,
                    adapterListener = adapterListener,
                    mraidWebView = mraidWebView,
                    provider = provider ?: AdvertisingIdProvider.instance(context),
                    rendererTelemetry = rendererTelemetry,
                    externalLinkHandler = externalLinkHandler,
                )
            }

            CreativeType.VAST -> {
                val timeProvider = TimeProviderService()
                val renderStart = timeProvider.uptimeMillis()
                // Unlike the interstitial factory, this VastWebView gets no time provider of its
                // own.
                val webView = VastWebView(
                    context,
                    rendererTelemetry = rendererTelemetry,
                )
                rendererTelemetry.track(
                    "renderer_webview_create_ms",
                    durationMs = (timeProvider.uptimeMillis() - renderStart).coerceAtLeast(0L),
                )
                val omidCreativeInfo =
                    OmidCreativeInfo(creativeId, OmidSessionFactory.contentUrlFromAdomain(adomain))
                // Slot size comes from the banner size (dp); without one, default to the full
                // screen area.
                val densityFactor = context.resources.displayMetrics.density
                // Each side is converted from dp to pixels on its own. For example, a 320x50 dp
                // size at density 2.75 gives 880 by 137.5, which rounds to 880 by 138 px.
                val slotWidthPx = size?.let { (it.w * densityFactor).roundToInt() }
                    ?: context.resources.displayMetrics.widthPixels
                val slotHeightPx = size?.let { (it.h * densityFactor).roundToInt() }
                    ?: context.resources.displayMetrics.heightPixels
                // playerConfig may be null because config defaults to null. The isOmidEnabled and
                // inlineVideoMuteEnabled flags are not passed into this arm.
                VastBidBanner(
                    context = context,
                    adm = adm,
                    adapterListener = adapterListener,
                    webView = webView,
                    playerConfig = config,
                    omidCreativeInfo = omidCreativeInfo,
                    rendererTelemetry = rendererTelemetry,
                    slotWidthPx = slotWidthPx,
                    slotHeightPx = slotHeightPx,
                    isSkippable = isSkippable,
                )
            }

            // Native creatives are not rendered by this banner-only factory.
            CreativeType.NATIVE ->
                error("CloudX NATIVE creative on a banner placement -- not renderable")
        }
    }
}
