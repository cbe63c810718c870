/*
 * Builds the banner stack for one ad unit and connects each part to the next. A BidApi feeds an
 * AuctionCoordinator, which feeds a CXAdLoader, and an AdViewManager drives that loader with
 * refresh, cache and concurrency settings. For each winning bid, the loader's createAd lambda
 * wraps the bid in an AdViewAdapterWrapper. The wrapper builds the real adapter later, by calling
 * createAdapter with its own listener. The trackers, signals provider and token refiller held by
 * this factory are shared by every manager it creates.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context

import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.size
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.resolveFillTtl
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapter
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAdapterFactory
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.OpenRtbMarkupType
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

import kotlinx.coroutines.flow.StateFlow

/**
 * Holds SDK-wide dependencies that are reused across ad units. awaitAdapterInitConcluded is handed
 * to every loader unchanged, and the nullable bidTokenRefiller and realizedPriceFeed are passed
 * through as they are.
 */
internal class AdViewManagerFactory(
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    internal val sessionMetricsTracker: SessionMetricsTracker,
    internal val eventTelemetryTracker: EventTelemetryTracker,
    internal val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    internal val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> Unit,
) {

    /**
     * Each call builds a new BidApi, coordinator and loader, so ad units never share auction
     * state. The placement and custom-data providers are read inside createAd, so a value changed
     * after this call applies to the next ad that loads.
     */
    fun createAdViewManager(
        context: Context,
        adUnit: Config.AdUnit.AdView,
        adType: AdType,
        adViewContainer: CXAdViewContainer,
        bannerVisibility: StateFlow<Boolean>,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>?,
    ): AdViewManager {
        // Converts the unit's refresh rate from milliseconds to seconds for AdViewManager, so
        // 30000 ms becomes 30.
        val autoRefreshDurationSec = adUnit.refreshRateMillis / 1000
        // Computed once per manager. The same size goes to every adapter and to the native
        // renderability check in createAdapter.
        val adViewSize = adType.size()

        // The endpoint comes from the global config, while the timeout and retry count come from
        // this ad unit.
        val bidApi = BidApi(
            context = context,
            endpointUrl = config.auctionEndpointUrl,
            timeoutMs = adUnit.bidResponseTimeoutMillis,
            maxRetries = adUnit.bidRequestMaxRetries,
            eventTelemetryTracker = eventTelemetryTracker,
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(context),
        )
        // Whether the arbiter is used is decided per ad unit from the config when the manager is
        // built.
        val auctionCoordinator = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            arbiterEnabled = config.isArbiterEnabledFor(adUnit),
            bidApi = bidApi,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
        )
        // createAd runs once per winning bid. isVast is true only for a CloudX bid whose
        // creativeType is VAST, and it turns on suspendsRefreshWhileDisplayed. isNativeInBanner is
        // true unless the bid is either a CloudX NATIVE creative or a non-CloudX bid with Native
        // mtype. It is passed as transferable. For example, a CloudX VAST bid gives true and true,
        // and a third-party Native-mtype bid gives false and false.
        val loader = CXAdLoader<AdViewWrapper>(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            createAd = { bidContext ->
                val placement = placementProvider()
                val payload = customDataProvider()
                // VAST typed signal — CloudX-rendered VAST (network == CloudX, creativeType == VAST).
                val isVast = bidContext.bid.adNetwork == AdNetwork.CloudX &&
                    bidContext.bid.creativeType == CreativeType.VAST
                val isNativeInBanner = !(
                    (bidContext.bid.adNetwork == AdNetwork.CloudX && bidContext.bid.creativeType == CreativeType.NATIVE)
                        || (bidContext.bid.adNetwork != AdNetwork.CloudX && bidContext.bid.mtype == OpenRtbMarkupType.Native)
                    )
                val ad = bidContext.toCloudXAd(
                    adFormat = adType.toCloudXAdFormat(),
                    placement = placement,
                )
                val adLifecycleTracker = bidContext.toAdLifecycleTrackingContext().run {
                    // Each ad gets its own lifecycle tracker, built from the bid's tracking
                    // context. The session, event and metrics trackers and the price feed are the
                    // shared ones held by this factory.
                    AdLifecycleTracker(
                        context = this,
                        sessionMetricsTracker = sessionMetricsTracker,
                        eventTelemetryTracker = eventTelemetryTracker,
                        metricsTelemetryTracker = metricsTelemetryTracker,
                        realizedPriceFeed = realizedPriceFeed,
                    )
                }
                LoadedAd(
                    AdViewAdapterWrapper(
                        ad = ad,
                        customData = payload,
                        adLifecycleTracker = adLifecycleTracker,
                        bidPayload = bidContext.bidPayload,
                        adViewContainer = adViewContainer,
                        suspendsRefreshWhileDisplayed = isVast,
                        transferable = isNativeInBanner,
                    ) { adapterListener ->
                        createAdapter(context, bidContext, adViewSize, adType, adUnit.name, adapterListener)
                    },
                    ad,
                )
            },
            optimisticLoadingEnabled = config.deviceConfig.optimisticLoadingEnabled,
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        )
        // cacheEnabledProvider is a lambda that is re-evaluated on every use, but
        // preloadConfig.cacheEnabled is a snapshot taken now. Both preload flags are hard-coded to
        // false. Both TTL fields come from the same resolveFillTtl call, so their values always
        // match.
        return AdViewManager(
            adUnitId = adUnit.id,
            adLoader = loader,
            bannerVisibility = bannerVisibility,
            refreshSeconds = autoRefreshDurationSec,
            autoRefreshDisabled = adUnit.autoRefreshDisabled,
            metricsTelemetryTracker = metricsTelemetryTracker,
            optimisticLoadingEnabled = config.deviceConfig.optimisticLoadingEnabled,
            // Banner preload: feature flag and per-adUnit opt-in.
            cacheEnabledProvider = {
                config.adCacheConfig.enabled && adUnit.adCacheEnabled
            },
            fillTtlMs = resolveFillTtl(adUnit.cacheTtlMs, Long.MAX_VALUE, 240_000L),
            fillSourceNotifier = BroadcastFillSourceNotifier(context),
            maxConcurrentLoads = config.resolveMaxConcurrentLoads(adUnit),
            preloadConfig = PreloadConfig(
                globalEnabled = false,
                adUnitEnabled = false,
                commitRateFloorPct = config.adCacheConfig.preloadCommitRateFloorPct,
                cacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled,
                fillTtlMs = resolveFillTtl(adUnit.cacheTtlMs, Long.MAX_VALUE, 240_000L),
            ),
            adViewContainer = adViewContainer,
        )
    }

    /**
     * Called lazily by AdViewAdapterWrapper. The checks run in order: CloudX network first, then
     * Native mtype, then the third-party banner map. Because of this order, a CloudX bid always
     * takes the renderer path, whatever its mtype.
     */
    @VisibleForTesting
    internal fun createAdapter(
        context: Context,
        bidContext: BidContext,
        adViewSize: CloudXAdViewSize,
        adType: AdType,
        adUnitName: String,
        listener: CloudXAdViewAdapterListener,
    ): CloudXAdViewAdapter {
        val bid = bidContext.bid

        // CloudX rendered bid — construct renderer adapter directly, not via factory lookup.
        if (bid.adNetwork == AdNetwork.CloudX) {
            // A CloudX bid without a creativeType fails here with IllegalArgumentException, before
            // any adapter is built.
            val ct = requireNotNull(bid.creativeType) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            }

            // Native CloudX creatives ride the banner slot and go through the native renderer.
            // A native ad that cannot be rendered in this slot throws, so the loader treats it as
            // an adapter-load failure.
            if (ct == CreativeType.NATIVE) {
                // One telemetry instance serves parse failures, the renderability check and the
                // native renderer factory, so all their events share the same auction context.
                val renderTelemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker,
                    buildRendererTelemetryContext(bid, bidContext.auctionId, adType.name, bidContext.auctionPayload),
                )

                // Parse + validate the ADM eagerly, track the failure reason and let the exception propagate.
                val assets = try {
                    // Only IllegalStateException is caught and tracked, and any other exception
                    // propagates without a telemetry event. A non-null cause is reported as
                    // parse_failure, and no cause as no_renderable_asset.
                    CloudXRendererNativeAdapter.parseAndValidateAdm(bid.adm)
                } catch (e: IllegalStateException) {
                    renderTelemetry.track(
                        "renderer_native_parse_error",
                        if (e.cause != null) "parse_failure" else "no_renderable_asset",
                    )
                    // Rethrowing makes the loader treat the failed parse as a failed adapter load.
                    throw e
                }

                // An image counts only when its non-blank URL passes RendererClickUrlPolicy.
                val hasImage = assets.mainImageUrl
                    ?.takeIf { it.isNotBlank() }
                    ?.let { RendererClickUrlPolicy.toImageUrl(it) } != null
                // Blank strings count as missing, so a title made only of spaces does not make the
                // ad renderable.
                val hasTitleOrCta = !assets.title.isNullOrBlank() || !assets.callToAction.isNullOrBlank()
                // On the standard slot only a title or call-to-action makes the ad renderable;
                // other slots also accept a body or an image.
                val isStandardSlot = adViewSize == CloudXAdViewSize.standard
                // For example, a bid with only a body and an image cannot render on the standard
                // slot, while the same bid on any other size renders because of its body. A bid
                // with a call-to-action alone renders on every size.
                val isRenderable = hasTitleOrCta ||
                    (!isStandardSlot && !assets.body.isNullOrBlank()) ||
                    (!isStandardSlot && hasImage)

                // Reached only after parsing succeeded, so this event carries its own reason,
                // not_renderable_in_slot.
                if (!isRenderable) {
                    renderTelemetry.track("renderer_native_parse_error", "not_renderable_in_slot")
                    throw IllegalStateException(
                        "CloudX native bid is not renderable in a $adViewSize slot",
                    )
                }

                // Uses the caller's context as given, unlike the Native-mtype path, which passes
                // applicationContext. No local extras are supplied.
                val adapterParams = AdapterParamsFactory.createAdViewParams(
                    context = context,
                    adUnitId = bidContext.adUnitId,
                    adm = bid.adm,
                    serverExtras = bid.adapterExtras,
                    localExtras = emptyMap(),
                    adViewSize = adViewSize,
                    listener = listener,
                    logTag = "CloudXRendererNativeInBanner",
                )
                // Wraps the native renderer in a banner-shaped adapter, and the factory reuses
                // this path's telemetry.
                return NativeAdViewBridge(
                    adViewParams = adapterParams,
                    nativeFactory = CloudXRendererNativeAdapterFactory(renderTelemetry),
                )
            }

            // Every other CloudX creative type goes to the renderer banner factory, with a new
            // telemetry instance. The OMID and inline-mute switches come from the device config.
            return adapterFactories.renderer.banner.create(
                context = context,
                adm = bid.adm,
                adapterListener = listener,
                creativeType = ct,
                config = bid.playerConfig,
                size = adViewSize,
                rendererTelemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker,
                    buildRendererTelemetryContext(bid, bidContext.auctionId, adType.name, bidContext.auctionPayload),
                ),
                creativeId = bid.creativeId,
                adomain = bid.adomain,
                isOmidEnabled = config.deviceConfig.omidInlineVideoEnabled,
                inlineVideoMuteEnabled = config.deviceConfig.inlineVideoMuteEnabled,
            )
        }

        // Native ad-markup (Native mtype) bid routed onto the banner slot — rendered through the
        // network's registered native adapter factory.
        if (bid.mtype == OpenRtbMarkupType.Native) {
            // Lookup is keyed by the bid's network. If the map has no entry, this throws
            // IllegalStateException naming the raw network string, which the loader sees as an
            // adapter-load failure.
            val nativeFactory = adapterFactories.nativeAds[bid.adNetwork]
                ?: throw IllegalStateException(
                    "No native ad factory registered for '${bid.networkNameRaw}' " +
                        "— required for native-in-banner routing",
                )
            // The application context is passed here, and the log tag is built from the network
            // name.
            val adapterParams = AdapterParamsFactory.createAdViewParams(
                context = context.applicationContext,
                adUnitId = bidContext.adUnitId,
                adm = bid.adm,
                serverExtras = bid.adapterExtras,
                localExtras = emptyMap(),
                adViewSize = adViewSize,
                listener = listener,
                logTag = "${bid.adNetwork.networkName}BannerAdapter",
            )
            return NativeAdViewBridge(
                adViewParams = adapterParams,
                nativeFactory = nativeFactory,
            )
        }

        // Third-party banner — use factory lookup keyed by AdNetwork
        val params = AdapterParamsFactory.createAdViewParams(
            context = context,
            adUnitId = bidContext.adUnitId,
            adm = bid.adm,
            serverExtras = bid.adapterExtras,
            localExtras = emptyMap(),
            adViewSize = adViewSize,
            listener = listener,
            logTag = "${bid.adNetwork.networkName}BannerAdapter",
        )
        // The !! throws NullPointerException when no banner factory is registered for the network.
        // No message or telemetry comes with it, unlike the native path above.
        return adapterFactories.banners[bid.adNetwork]!!.create(params)
    }

}
