/*
 * Assembles the native ad pipeline for one ad unit. It builds a NativeManager whose loader runs
 * auctions through an AuctionCoordinator backed by a BidApi, then turns each winning bid into a
 * LoadedAd that wraps a NativeAdapterWrapper. The wrapper gets a factory callback rather than an
 * adapter, so createAdapter runs only when the wrapper supplies a listener. At that point
 * createAdapter picks between the built-in CloudX renderer and a third-party adapter factory keyed
 * by ad network. Constructor dependencies are shared by every manager this factory creates, while
 * the provider lambdas are captured per ad unit.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.resolveFillTtl
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/**
 * Holds the SDK-wide services (config, trackers, bid signals, adapter factories) that every native
 * manager built here reuses. awaitAdapterInitConcluded is handed unchanged to each loader, and the
 * nullable bidTokenRefiller and realizedPriceFeed are passed through as they are.
 */
internal class NativeManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> Unit,
) {
    /**
     * Only the application context is kept, so the BidApi, override loader, broadcast notifier and
     * adapters created here never retain the caller's context, which may be an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * Each call returns a new, independent manager. placementProvider is read once per created ad
     * and adapterLocalExtrasProvider once per adapter build, so publisher changes to either apply
     * to later ads without rebuilding the manager.
     */
    fun createNativeManager(
        adUnit: Config.AdUnit.Native,
        placementProvider: () -> String?,
        customDataProvider: () -> String?,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>?,
        adapterLocalExtrasProvider: () -> Map<String, Any>,
    ): NativeManager {
        // The cache switch is read in two ways: cacheEnabledProvider re-evaluates the global and
        // per-unit flags on every call, while PreloadConfig.cacheEnabled takes a snapshot of the
        // same expression here. Both preload enable flags are passed as false, and the concurrency
        // limit comes from config.resolveMaxConcurrentLoads for this unit.
        return NativeManager(
            adUnitId = adUnit.id,
            adLoader = CXAdLoader<NativeWrapper>(
                adUnitId = adUnit.id,
                adUnitName = adUnit.name,
                auctionCoordinator = AuctionCoordinator(
                    appKey = appKey,
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = AdType.Native,
                    bidSignalsProvider = bidSignalsProvider,
                    pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
                    arbiterEnabled = config.isArbiterEnabledFor(adUnit),
                    bidApi = BidApi(
                        context = appContext,
                        endpointUrl = config.auctionEndpointUrl,
                        timeoutMs = adUnit.bidResponseTimeoutMillis,
                        maxRetries = adUnit.bidRequestMaxRetries,
                        eventTelemetryTracker = eventTelemetryTracker,
                        bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(appContext),
                    ),
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    bidTokenRefiller = bidTokenRefiller,
                ),
                adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                adType = AdType.Native,
                createAd = { bidContext ->
                    val placement = placementProvider()
                    val cloudXBid = bidContext.toCloudXAd(
                        adFormat = AdType.Native.toCloudXAdFormat(), placement = placement
                    )

                    LoadedAd(
                        NativeAdapterWrapper(
                            ad = cloudXBid,
                            adLifecycleTracker = AdLifecycleTracker(
                                context = bidContext.toAdLifecycleTrackingContext(),
                                sessionMetricsTracker = sessionMetricsTracker,
                                eventTelemetryTracker = eventTelemetryTracker,
                                metricsTelemetryTracker = metricsTelemetryTracker,
                                realizedPriceFeed = realizedPriceFeed,
                            ),
                            bidPayload = bidContext.bidPayload,
                            transferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
                            // Adapter is created lazily, with fresh local extras, once a listener is available
                            createNativeAdapter = { listener ->
                                createAdapter(
                                    bidContext = bidContext,
                                    localExtras = adapterLocalExtrasProvider(),
                                    listener = listener,
                                )
                            },
                        ),
                        ad = cloudXBid,
                    )
                },
                awaitAdapterInitConcluded = awaitAdapterInitConcluded,
            ),
            cacheEnabledProvider = {
                config.adCacheConfig.enabled && adUnit.adCacheEnabled
            },
            fillTtlMs = resolveFillTtl(adUnit.cacheTtlMs, 3600000L, 3600000L),
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            maxConcurrentLoads = config.resolveMaxConcurrentLoads(adUnit),
            preloadConfig = PreloadConfig(
                globalEnabled = false,
                adUnitEnabled = false,
                commitRateFloorPct = config.adCacheConfig.preloadCommitRateFloorPct,
                cacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled,
                fillTtlMs = resolveFillTtl(adUnit.cacheTtlMs, 3600000L, 3600000L),
            ),
        )
    }

    /**
     * Picks the native-ad renderer for a winning bid and constructs it. CloudX-branded bids render
     * [CloudXRendererNativeAdapter]; third-party bids route through [AdapterFactories.nativeAds].
     */
    @VisibleForTesting
    internal fun createAdapter(
        bidContext: BidContext,
        localExtras: Map<String, Any>,
        listener: CloudXNativeAdAdapterListener,
    ): CloudXNativeAdAdapter {
        // CloudX bids are rendered in-process from the bid's adm. Every other network must have a
        // registered factory, otherwise the build throws.
        val bid = bidContext.bid
        if (bid.adNetwork == AdNetwork.CloudX) {
            // A null creativeType throws IllegalArgumentException, so a CloudX bid that reaches
            // this point without one fails the adapter build instead of rendering with an assumed
            // type.
            val creativeType = bid.creativeType
                ?: throw IllegalArgumentException("CloudX bid missing creativeType -- should be filtered in jsonToBidResponse")
            // Any type other than NATIVE, such as a banner creative, throws IllegalStateException
            // through error(). Only NATIVE continues to the renderer.
            if (creativeType != CreativeType.NATIVE) {
                // Server-side mismatch (CloudX gave us a non-Native creative on a Native placement).
                error("CloudX ${creativeType.name} creative on a native placement -- not renderable")
            }
            // The renderer gets a logger scoped to this ad unit and a telemetry context that
            // carries the bid, auction id, format name and auction payload, so its metrics are
            // recorded against that auction.
            return CloudXRendererNativeAdapter(
                context = appContext,
                adm = bid.adm,
                listener = listener,
                logger = CXLogger.forAdUnit("CloudXRendererNative", bidContext.adUnitId),
                rendererTelemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    rendererContext = buildRendererTelemetryContext(
                        bid = bid,
                        auctionId = bidContext.auctionId,
                        adFormat = AdType.Native.name,
                        auctionTelemetryPayload = bidContext.auctionPayload,
                    ),
                ),
            )
        }
        // Lookup is by ad network in adapterFactories.nativeAds. A network with no entry fails
        // with an IllegalStateException that names the network instead of returning a null
        // adapter.
        val factory = adapterFactories.nativeAds[bid.adNetwork] ?: error(
            "No native ad adapter factory registered for '${bid.adNetwork.networkName}'. " +
                    "Ensure the ${bid.adNetwork.networkName} adapter module is included as a dependency and registers a native ad factory."
        )
        // Server extras come from the bid and local extras from adapterLocalExtrasProvider as read
        // at build time. The log tag is the network's string form followed by NativeAdapter.
        return factory.create(
            AdapterParamsFactory.createNativeParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bidContext.bid.adm,
                serverExtras = bidContext.bid.adapterExtras,
                localExtras = localExtras,
                listener = listener,
                logTag = "${bidContext.bid.adNetwork}NativeAdapter",
            )
        )
    }
}
