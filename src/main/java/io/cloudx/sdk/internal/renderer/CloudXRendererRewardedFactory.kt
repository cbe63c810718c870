/*
 * Builds the rewarded adapter for a bid by branching on the creative type. HTML markup gets an
 * MRAID web view wrapped in MraidBidRewarded, VAST markup gets a VastWebView wrapped in
 * VastBidRewarded, and NATIVE throws. Both renderable branches time how long the web view takes to
 * construct and report it as renderer_webview_create_ms. They also build OMID creative info from
 * the languages and the advertiser domains, then hand the view, markup, reward and listener to the
 * rewarded wrapper.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.CXLogger
import android.content.Context

import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.mraid.MraidBidRewarded
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.vast.VastBidRewarded
import io.cloudx.sdk.internal.renderer.vast.VastWebView

object CloudXRendererRewardedFactory {
    private val logger = CXLogger.forComponent("CloudXRendererRewardedFactory")

    /**
     * Passing NATIVE makes this throw IllegalStateException instead of returning an adapter.
     * languages and adomains only feed OmidCreativeInfo, and either may be null.
     */
    fun create(
        context: Context,
        adm: String,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        creativeType: CreativeType,
        config: PlayerConfig?,
        rendererTelemetry: RendererTelemetry,
        languages: String? = null,
        adomains: List<String>? = null,
    ): CloudXRewardedAdapter {
        logger.d("Creating rewarded adapter with creativeType=$creativeType")

        return when (creativeType) {
            CreativeType.HTML -> {
                val createWebViewTimeService = TimeProviderService()
                val createWebViewStart = createWebViewTimeService.uptimeMillis()
                // The HTML web view uses the interstitial MRAID placement type and gets its own
                // ExternalLinkHandlerImpl for click-throughs.
                val webView = MraidWebView(
                    context = context,
                    placementType = MraidPlacementType.INTERSTITIAL,
                    externalLinkHandler = ExternalLinkHandlerImpl(context),
                    rendererTelemetry = rendererTelemetry,
                    omidCreativeInfo = OmidCreativeInfo(
                        languages = languages,
                        contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomains),
                    ),
                )
                // The elapsed time is clamped at zero, so a reading below the start records 0. For
                // example, start 1000 and end 1042 gives 42 ms.
                rendererTelemetry.track(
                    "renderer_webview_create_ms",
                    durationMs = (createWebViewTimeService.uptimeMillis() - createWebViewStart).coerceAtLeast(0L),
                )
                // A null config, or a closeDelay of zero or less, resolves to the 5-second
                // default. A positive value is used unchanged.
                val delay = resolveCloseButtonDelay(config?.closeDelay)
                // MraidBidRewarded gets a fresh TimeProviderService, not the one used for the
                // creation timing.
                val timeProviderService = TimeProviderService()
                MraidBidRewarded(context, adm, webView, reward, listener, rendererTelemetry, delay, timeProviderService)
            }

            CreativeType.VAST -> {
                val createWebViewTimeService = TimeProviderService()
                val createWebViewStart = createWebViewTimeService.uptimeMillis()
                // Unlike the HTML branch, the same TimeProviderService that times creation is
                // passed on to the VAST web view and to VastBidRewarded.
                val vastWebView = VastWebView(context, rendererTelemetry, createWebViewTimeService)
                rendererTelemetry.track(
                    "renderer_webview_create_ms",
                    durationMs = (createWebViewTimeService.uptimeMillis() - createWebViewStart).coerceAtLeast(0L),
                )
                val vastOmidCreativeInfo =
                    OmidCreativeInfo(
                        languages = languages,
                        contentUrl = OmidSessionFactory.contentUrlFromAdomain(adomains),
                    )
                // The raw PlayerConfig is forwarded here, and no close delay is resolved in this
                // branch.
                VastBidRewarded(
                    context, adm, vastWebView, config,
                    vastOmidCreativeInfo, reward, listener, rendererTelemetry,
                    createWebViewTimeService,
                )
            }

            CreativeType.NATIVE -> {
                // Native creatives cannot be rendered on a rewarded placement.
                error("CloudX NATIVE creative on a rewarded placement -- not renderable")
            }
        }
    }
}
