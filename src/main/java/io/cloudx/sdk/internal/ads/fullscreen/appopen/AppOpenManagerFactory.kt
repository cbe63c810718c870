/*
 * Builds one app-open manager per ad unit from shared config, trackers and adapter factories.
 * createAppOpenManager builds an auction coordinator and hands it to an ad loader, resolves
 * caching and fill TTL once, and registers a preload loader for the ad unit before returning the
 * manager. Each loaded bid becomes a wrapper holding a lifecycle tracker and a callback that
 * creates its adapter. That adapter is a network's own app-open adapter when one exists for a
 * non-CloudX bid. Otherwise an interstitial adapter is wrapped to act as app-open, and when no
 * interstitial adapter exists either, a failing adapter that carries an internal error is used.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.coordinator.PreloadLoader
import io.cloudx.sdk.internal.ads.coordinator.PreloadOutcome
import io.cloudx.sdk.internal.ads.coordinator.resolveFillTtl
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.common.service.TimeProviderService as TimeProviderServiceFactory

/**
 * Holds the dependencies shared by every manager it creates. The nullable bidTokenRefiller,
 * realizedPriceFeed and neftaService are passed on unchanged to coordinators and trackers, so this
 * class never checks them.
 */
internal class AppOpenManagerFactory(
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
    private val neftaService: CXNeftaService? = null,
    internal val timeProvider: TimeProviderService = TimeProviderServiceFactory(),
) {
    /**
     * Only the application context is kept, and it is what BidApi, adapters, renderers and the
     * broadcast notifier receive. None of them holds the context passed to the constructor.
     */
    private val appContext = context.applicationContext

    /**
     * Each call builds a fresh coordinator, loader and preload registration for the given ad unit.
     * The publisher extras provider is used for the manager's own auctions and the preload config.
     */
    fun createAppOpenManager(
        adUnit: Config.AdUnit.AppOpen,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>?,
    ): AppOpenManager {
        val adType = AdType.AppOpen
        // The coordinator must exist first because the loader runs its auctions through it.
        val auctionCoordinator = buildAuctionCoordinator(adUnit, adType, pubBidRequestExtrasProvider)
        val adLoader = buildAdLoader(adUnit, adType, auctionCoordinator)

        // Caching eligibility is resolved once per ad unit.
        val cachingEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled
        // The same resolved TTL goes both into the preload config and to the manager, so preloaded
        // and on-demand fills are given one expiry value.
        val ttlMs = resolveFillTtl(adUnit.cacheTtlMs, Long.MAX_VALUE, 240_000L)
        val preloadConfig = PreloadConfig.from(
            adCacheConfig    = config.adCacheConfig,
            adUnit           = adUnit,
            cacheEnabled     = cachingEnabled,
            fillTtlMs        = ttlMs,
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )
        // The preload loader is registered under the ad unit id before the manager is returned.
        registerPreloadLoader(adUnit, adType, preloadConfig)

        return AppOpenManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            showConfirmationTimeoutMs = adUnit.showConfirmationTimeoutMillis.toLong(),
            cacheEnabledProvider = { cachingEnabled },
            cacheTtlMs = ttlMs,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            // Resolved once from config and the per-ad-unit override.
            maxConcurrentLoads = config.resolveMaxConcurrentLoads(adUnit),
            preloadConfig = preloadConfig,
        )
    }

    /**
     * Creates a new BidApi on every call, using this ad unit's bid timeout and retry count with
     * the shared auction endpoint. Preload loads therefore never share a BidApi with the manager's
     * coordinator.
     */
    internal fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: () -> Map<String, Any?>?,
    ): AuctionCoordinator = AuctionCoordinator(
        appKey = appKey,
        adUnitId = adUnit.id,
        adUnitName = adUnit.name,
        adType = adType,
        bidSignalsProvider = bidSignalsProvider,
        pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
        neftaService = neftaService,
        arbiterEnabled = config.isArbiterEnabledFor(adUnit),
        bidApi = BidApi(
            appContext,
            config.auctionEndpointUrl,
            adUnit.bidResponseTimeoutMillis,
            adUnit.bidRequestMaxRetries,
            eventTelemetryTracker,
            BidResponseOverrideLoaderFactory.create(appContext),
        ),
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        bidTokenRefiller = bidTokenRefiller,
    )

    /**
     * Builds the loader's createAd step, which runs once per winning bid. It turns the bid context
     * into a CloudXAd and a lifecycle tracker. The wrapper's transferable flag is true only for
     * CloudX bids. The adapter is not built here; the wrapper calls the trailing lambda with its
     * own listener to get one.
     */
    internal fun buildAdLoader(
        appOpen: Config.AdUnit.AppOpen,
        adType: AdType,
        auctionCoordinator: AuctionCoordinator,
    ): CXAdLoader<AppOpenWrapper> = CXAdLoader(
        adUnitId = appOpen.id,
        adUnitName = appOpen.name,
        auctionCoordinator = auctionCoordinator,
        adapterLoadTimeoutMillis = appOpen.adapterLoadTimeoutMillis.toLong(),
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        adType = adType,
        createAd = { ctx ->
            val cloudXAd = ctx.toCloudXAd(CloudXAdFormat.APP_OPEN)
            val tracker = AdLifecycleTracker(
                context = ctx.toAdLifecycleTrackingContext(),
                sessionMetricsTracker = sessionMetricsTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                realizedPriceFeed = realizedPriceFeed,
            )
            LoadedAd(
                wrapper = AppOpenAdapterWrapper(
                    ad = cloudXAd,
                    adLifecycleTracker = tracker,
                    bidPayload = ctx.bidPayload,
                    transferable = ctx.bid.adNetwork == AdNetwork.CloudX,
                ) { listener ->
                    createAdapter(ctx, appOpen.name, listener)
                },
                ad = cloudXAd,
            )
        },
        awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        postBidTokensEnabled = config.isPostBidEnabledFor(appOpen),
    )

    /**
     * Registers a [PreloadLoader] for this ad unit. Each load builds a fresh coordinator and
     * loader via [buildAuctionCoordinator]/[buildAdLoader]; load failures and fills without
     * auction telemetry become [PreloadOutcome.Failed]. Loaded fills are tagged with the
     * origin `"preload"`.
     */
    private fun registerPreloadLoader(
        appOpen: Config.AdUnit.AppOpen,
        adType: AdType,
        preloadConfig: PreloadConfig,
    ) {
        AdUnitCoordinators.forAdUnit(appOpen.id).setPreloadLoader(object : PreloadLoader {
            override suspend fun load(): PreloadOutcome {
                // Preload auctions get an empty map in place of the publisher's bid request
                // extras, so publisher extras are not in the bid request.
                val coord = buildAuctionCoordinator(appOpen, adType) { emptyMap() }
                val loader = buildAdLoader(appOpen, adType, coord)
                // Each preload builds a new coordinator and loader. Only a Success result that
                // carries both telemetry and its auction becomes a Loaded outcome.
                return when (val loadResult = loader.load()) {
                    is CXResult.Success -> {
                        val loaded = loadResult.value
                        val loadedTelemetry = loaded.telemetry
                            ?: return PreloadOutcome.Failed
                        // The fill entry needs the auction context and its auctionId, so a success
                        // without them cannot be stored.
                        val auction = loadedTelemetry.auction ?: return PreloadOutcome.Failed
                        // The fill's TTL comes from the preload config, and its creation time
                        // comes from timeProvider, which can be swapped through the constructor.
                        PreloadOutcome.Loaded(
                            FillEntry.Loaded(
                                wrapper = loaded.wrapper,
                                auctionContext = auction,
                                auctionPayload = loadedTelemetry.auctionPayload,
                                bidPayload = loaded.wrapper.bidPayload,
                                auctionId = auction.auctionId,
                                createdAt = timeProvider.elapsedRealtime(),
                                ttlMs = preloadConfig.fillTtlMs,
                                originatingActivity = null,
                                source = "preload",
                            )
                        )
                    }
                    is CXResult.Failure -> PreloadOutcome.Failed
                }
            }
        })
    }

    /**
     * Picks the adapter in order. For example, a non-CloudX network that has an app-open factory
     * gets that adapter. A CloudX bid always takes the interstitial path, even if an app-open
     * factory is registered for CloudX. A network that has only an interstitial factory gets that
     * adapter wrapped.
     */
    private fun createAdapter(
        context: BidContext,
        adUnitName: String,
        listener: CloudXAppOpenAdapterListener,
    ): CloudXAppOpenAdapter {
        val adNetwork = context.bid.adNetwork
        val appOpenAdapterFactory = adapterFactories.appOpens[adNetwork]
        if (adNetwork != AdNetwork.CloudX && appOpenAdapterFactory != null) {
            return appOpenAdapterFactory.create(
                params = AdapterParamsFactory.createAppOpenParams(
                    context = appContext,
                    adUnitId = context.adUnitId,
                    adm = context.bid.adm,
                    serverExtras = context.bid.adapterExtras,
                    localExtras = emptyMap(),
                    listener = listener,
                    logTag = "${adNetwork}AppOpenAdapter",
                )
            )
        }

        // The app-open listener is converted so the interstitial adapter's callbacks reach the
        // same listener the wrapper supplied.
        val interstitialAdapter = createInterstitialAdapter(
            context = context,
            adUnitName = adUnitName,
            listener = listener.asInterstitialAdapterListener(),
        )
        return InterstitialBackedAppOpenAdapter(interstitialAdapter = interstitialAdapter)
    }

    /**
     * CloudX bids are drawn by the renderer's interstitial and carry renderer telemetry tagged
     * with the AppOpen format. Other networks use their registered interstitial factory.
     */
    private fun createInterstitialAdapter(
        context: BidContext,
        adUnitName: String,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter {
        val adNetwork = context.bid.adNetwork

        if (adNetwork == AdNetwork.CloudX) {
            return adapterFactories.renderer.interstitial.create(
                context = appContext,
                adm = context.bid.adm,
                listener = listener,
                creativeType = requireNotNull(context.bid.creativeType) {
                    "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
                },
                config = context.bid.playerConfig,
                rendererTelemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    rendererContext = buildRendererTelemetryContext(
                        bid = context.bid,
                        auctionId = context.auctionId,
                        adFormat = AdType.AppOpen.name,
                        auctionTelemetryPayload = context.auctionPayload,
                    ),
                ),
                creativeId = context.bid.creativeId,
                adomain = context.bid.adomain,
            )
        }

        // When no interstitial factory is registered for the network, the null from the safe call
        // falls through to a FailedInterstitialAdapter. It is built with the listener and an
        // INTERNAL_ERROR naming the network, rather than an exception being thrown.
        val adapterFactory = AdapterParamsFactory.createInterstitialParams(
            context = appContext,
            adUnitId = context.adUnitId,
            adm = context.bid.adm,
            serverExtras = context.bid.adapterExtras,
            localExtras = emptyMap(),
            listener = listener,
            logTag = "${context.bid.adNetwork}InterstitialAdapter",
        ).let { params -> adapterFactories.interstitials[adNetwork]?.create(params) }
            ?: FailedInterstitialAdapter(
                listener = listener,
                error = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(
                    message = "No app-open or interstitial adapter for network ${adNetwork.networkName}"
                ),
            )

        // Returns an adapter in every case on this path, never null.
        return adapterFactory
    }
}
