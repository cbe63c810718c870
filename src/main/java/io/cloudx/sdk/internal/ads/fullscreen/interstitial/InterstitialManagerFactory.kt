/*
 * Builds the interstitial ad object for one ad unit by chaining loaders: an SDK auction loader
 * made of an AuctionCoordinator and a CXAdLoader, which is wrapped by an OrchestratorAdLoader when
 * the ad unit has a load plan. Before the manager is returned, the cache flag and fill TTL are
 * worked out once and shared by the manager and by a preload loader registered with the ad unit's
 * coordinator. Each preload builds its own coordinator and loader through the same two builders as
 * immediate loads. When a bid wins, the createAd callback wraps it, and its adapter is built
 * lazily: by the SDK renderer for CloudX bids, or by the network's adapter factory otherwise.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.internal.ads.PubBidRequestExtrasProvider
import android.content.Context

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.resolveFillTtl
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.coordinator.PreloadLoader
import io.cloudx.sdk.internal.ads.coordinator.PreloadOutcome
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.resolveMaxConcurrentLoads
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.MediatorFullscreenWrapperFactory
import io.cloudx.sdk.internal.mediator.MediatorReadinessRegistry
import io.cloudx.sdk.internal.mediator.OrchestratorAdLoader
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult

/**
 * Holds the dependencies shared by every interstitial manager it creates; the application context
 * and the mediator wrapper factory are made once per factory instance and reused across ad units.
 */
internal class InterstitialManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    mediatorFactories: MediatorFactories = MediatorFactories.empty(),
    mediatorReadiness: MediatorReadinessRegistry = MediatorReadinessRegistry(),
    private val bidTokenRefiller: BidTokenRefiller?,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val awaitAdapterInitConcluded: AwaitAdapterInit,
    private val neftaService: CXNeftaService? = null,
    internal val timeProvider: TimeProviderService = TimeProviderService(),
) {

    /**
     * Everything built here gets the application context rather than the passed context, so none
     * of it keeps a reference to an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * A single mediator wrapper factory serves all ad units from this factory, so every mediated
     * attempt uses the same mediator factories and readiness registry.
     */
    private val mediatorWrapperFactory = MediatorFullscreenWrapperFactory(
        context = appContext,
        factories = mediatorFactories,
        readiness = mediatorReadiness,
    )

    fun createInterstitialManager(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: PubBidRequestExtrasProvider,
    ): CloudXInterstitialAd {
        // Declared var because the orchestrator may replace it below while keeping the original as
        // its inner SDK loader.
        var loader: AdLoader<InterstitialWrapper> = createCXAdLoader(adUnit, pubBidRequestExtrasProvider)

        // With a load plan the SDK loader is wrapped by the mediation orchestrator;
        // without one the plain SDK auction loader is used.
        val loadPlan = adUnit.loadPlan
        if (loadPlan != null) {
            // The orchestrator gets the SDK loader as cxAdLoader and two factory lambdas, so
            // mediator wrappers and their lifecycle trackers are created per attempt, not up
            // front.
            loader = OrchestratorAdLoader(
                adUnitId = adUnit.id,
                adUnitName = adUnit.name,
                adType = AdType.Interstitial,
                loadPlan = loadPlan,
                cxAdLoader = loader,
                createMediatorWrapper = { attempt, tracker ->
                    mediatorWrapperFactory.createInterstitial(
                        adUnitId = adUnit.id,
                        attempt = attempt,
                        adLifecycleTracker = tracker,
                    )
                },
                createMediatorAdLifecycleTracker = ::createMediatorAdLifecycleTracker,
                eventTelemetryTracker = eventTelemetryTracker,
                metricsTelemetryTracker = metricsTelemetryTracker,
                timeProvider = timeProvider,
            )
        }

        // Caching needs both the global ad cache switch and the ad unit's own flag; if either is
        // false, cacheEnabled is false.
        val cacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled
        // No per-fill TTL exists yet, so Long.MAX_VALUE is passed for it, along with the ad unit's
        // cap and a default of 240,000 ms (4 minutes); the resulting ttlMs goes to both the
        // preload config and the manager.
        val ttlMs = resolveFillTtl(
            capMs = adUnit.cacheTtlMs,
            ttlMs = Long.MAX_VALUE,
            defaultTtlMs = 240_000L,
        )
        // Built from the same cacheEnabled and ttlMs values as the manager, so preloaded fills and
        // loaded fills get the same cache settings.
        val preloadConfig = PreloadConfig.from(
            adCacheConfig = config.adCacheConfig,
            adUnit = adUnit,
            cacheEnabled = cacheEnabled,
            fillTtlMs = ttlMs,
            publisherExtrasProvider = pubBidRequestExtrasProvider,
        )
        // Runs on every createInterstitialManager call, before the manager exists, so the ad
        // unit's coordinator already has a preload loader by the time the manager is returned.
        registerPreloadLoader(adUnit, AdType.Interstitial, preloadConfig)

        // A new notifier is created per manager and bound to the application context.
        val notifier = BroadcastFillSourceNotifier(appContext)
        // Per-ad-unit cap on concurrent loads.
        val limiter = config.resolveMaxConcurrentLoads(adUnit)
        // cacheEnabledProvider returns the value captured above, so a later change to the config
        // does not affect this manager; the confirmation timeout is widened to Long here.
        return InterstitialManager(
            adUnitId = adUnit.id,
            adLoader = loader,
            showConfirmationTimeoutMillis = adUnit.showConfirmationTimeoutMillis.toLong(),
            cacheEnabledProvider = { cacheEnabled },
            fillTtlMs = ttlMs,
            notifier = notifier,
            limiter = limiter,
            preloadConfig = preloadConfig,
        )
    }

    /**
     * Creates the lifecycle tracker that [OrchestratorAdLoader] uses for mediated attempts.
     */
    internal fun createMediatorAdLifecycleTracker(context: TelemetryAuctionContext): MediatorAdLifecycleTracker =
        MediatorAdLifecycleTracker(
            attemptContext = context,
            adType = AdType.Interstitial,
            sessionMetricsTracker = sessionMetricsTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
        )

    /**
     * The loader used for immediate loads is the only one that gets the publisher's extras
     * provider; preloads pass an empty map instead.
     */
    private fun createCXAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        pubBidRequestExtrasProvider: PubBidRequestExtrasProvider,
    ): CXAdLoader<InterstitialWrapper> {
        // Route auction construction through `buildAuctionCoordinator` so preload and
        // immediate load() share the same factory args.
        return buildAdLoader(
            adUnit = adUnit,
            adType = AdType.Interstitial,
            coordinator = buildAuctionCoordinator(
                adUnit = adUnit,
                adType = AdType.Interstitial,
                pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            ),
        )
    }

    /** Builds a per-call auction coordinator. */
    internal fun buildAuctionCoordinator(
        adUnit: Config.AdUnit,
        adType: AdType,
        pubBidRequestExtrasProvider: PubBidRequestExtrasProvider,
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
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(appContext),
        ),
        eventTelemetryTracker = eventTelemetryTracker,
        metricsTelemetryTracker = metricsTelemetryTracker,
        bidTokenRefiller = bidTokenRefiller,
    )

    /** Builds a per-call ad loader around the given auction [coordinator]. */
    internal fun buildAdLoader(
        adUnit: Config.AdUnit.Interstitial,
        adType: AdType,
        coordinator: AuctionCoordinator,
    ): CXAdLoader<InterstitialWrapper> {
        // createAd runs once per winning bid: it turns the BidContext into a CloudX ad, a
        // lifecycle tracker and a wrapper, then pairs the wrapper with the ad in a LoadedAd. Only
        // bids whose network is CloudX are marked transferable. The adapter is not created here:
        // adapterProducer defers createAdapter until the wrapper supplies its listener.
        return CXAdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = coordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis.toLong(),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            createAd = { bidContext ->
                val ad = bidContext.toCloudXAd(adFormat = CloudXAdFormat.INTERSTITIAL)

                val adapterProducer = { adapterListener: CloudXInterstitialAdapterListener ->
                    createAdapter(bidContext, adUnit.name, adapterListener)
                }

                val adLifecycleTracker = AdLifecycleTracker(
                    context = bidContext.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker = sessionMetricsTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    realizedPriceFeed = realizedPriceFeed,
                )

                LoadedAd(
                    wrapper = InterstitialAdapterWrapper(
                        ad = ad,
                        adLifecycleTracker = adLifecycleTracker,
                        bidPayload = bidContext.bidPayload,
                        isTransferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
                        createInterstitialAdapter = adapterProducer,
                    ),
                    ad = ad,
                )
            },
            postBidTokensEnabled = config.isPostBidEnabledFor(adUnit),
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
        )
    }

    /** Registers a [PreloadLoader] for [adUnit] with its ad unit coordinator. */
    private fun registerPreloadLoader(adUnit: Config.AdUnit.Interstitial, adType: AdType, config: PreloadConfig) {
        // Each load() builds a fresh coordinator and loader, so preloads share no auction state
        // with the manager's loader or with earlier preloads.
        val loader = object : PreloadLoader {
            override suspend fun load(): PreloadOutcome {
                val coordinator = buildAuctionCoordinator(
                    adUnit = adUnit,
                    adType = adType,
                    pubBidRequestExtrasProvider = { emptyMap() },
                )
                val adLoader = buildAdLoader(
                    adUnit = adUnit,
                    adType = adType,
                    coordinator = coordinator,
                )
                // A failed load maps to Failed. A successful load also maps to Failed if it has no
                // telemetry or no auction context, because the fill entry needs the auction
                // context and its auctionId.
                return when (val r = adLoader.load()) {
                    is CXResult.Success -> {
                        val loaded = r.value
                        val provenance = loaded.telemetry
                        val tx = provenance?.auction
                        if (provenance == null || tx == null) {
                            PreloadOutcome.Failed
                        } else {
                            // The fill's age starts at elapsedRealtime when the preload finishes,
                            // and it lives for the config's fillTtlMs. It is tagged with source
                            // "preload" and carries no originating activity.
                            PreloadOutcome.Loaded(
                                FillEntry.Loaded(
                                    wrapper = loaded.wrapper,
                                    auctionContext = tx,
                                    auctionPayload = provenance.auctionPayload,
                                    bidPayload = loaded.wrapper.bidPayload,
                                    auctionId = tx.auctionId,
                                    createdAt = timeProvider.elapsedRealtime(),
                                    ttlMs = config.fillTtlMs,
                                    originatingActivity = null,
                                    source = "preload",
                                ),
                            )
                        }
                    }
                    is CXResult.Failure -> PreloadOutcome.Failed
                }
            }
        }
        // The coordinator is looked up by ad unit id, so every manager created for the same id
        // registers its loader on the same coordinator.
        AdUnitCoordinators.forAdUnit(adUnit.id).setPreloadLoader(loader)
    }

    /**
     * Called through adapterProducer when a wrapper needs its adapter; the bid's network decides
     * which creation path is used.
     */
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        adapterListener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter {
        // CloudX bids are rendered by the SDK's own renderer from the bid's markup. A missing
        // creativeType throws IllegalArgumentException, and renderer telemetry is tagged with the
        // auction id, the bid and the format name "Interstitial".
        if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
            return adapterFactories.renderer.interstitial.create(
                context = appContext,
                adm = bidContext.bid.adm,
                listener = adapterListener,
                creativeType = bidContext.bid.creativeType ?: throw IllegalArgumentException(
                    "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
                ),
                config = bidContext.bid.playerConfig,
                rendererTelemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    rendererContext = buildRendererTelemetryContext(
                        bid = bidContext.bid,
                        auctionId = bidContext.auctionId,
                        adFormat = AdType.Interstitial.name,
                        auctionTelemetryPayload = bidContext.auctionPayload,
                    ),
                ),
                creativeId = bidContext.bid.creativeId,
                adomain = bidContext.bid.adomain,
            )
        } else {
            // Other networks get generic adapter params: server extras come from the bid, local
            // extras are always empty, and the log tag is the network's string form followed by
            // "InterstitialAdapter".
            val params = AdapterParamsFactory.createInterstitialParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bidContext.bid.adm,
                serverExtras = bidContext.bid.adapterExtras,
                localExtras = emptyMap(),
                listener = adapterListener,
                logTag = "${bidContext.bid.adNetwork}InterstitialAdapter",
            )
            // The factory is looked up by the bid's network; if no factory is registered for that
            // network, `!!` throws NullPointerException from inside adapterProducer.
            return adapterFactories.interstitials[bidContext.bid.adNetwork]!!.create(params)
        }
    }
}
