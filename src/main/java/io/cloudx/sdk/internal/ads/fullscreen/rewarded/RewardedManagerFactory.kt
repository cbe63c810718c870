/*
 * Builds the rewarded-ad stack for one ad unit at a time. A manager request creates an
 * AuctionCoordinator and a CXAdLoader. The loader is wrapped in an OrchestratorAdLoader when the
 * unit has a load plan. Before the RewardedManager is returned, a separate PreloadLoader is
 * registered for the unit with AdUnitCoordinators. Each winning bid becomes a
 * RewardedAdapterWrapper whose adapter is created on demand: CloudX bids get a renderer adapter,
 * and other networks get the factory registered in adapterFactories. All components share the
 * application context, the telemetry trackers and timeProvider given to the constructor.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.internal.ads.PubBidRequestExtrasProvider
import android.content.Context

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.toCloudXAd
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.toAdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.coordinator.PreloadConfig
import io.cloudx.sdk.internal.ads.coordinator.PreloadLoader
import io.cloudx.sdk.internal.ads.coordinator.PreloadOutcome
import io.cloudx.sdk.internal.ads.coordinator.resolveFillTtl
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
 * Creates rewarded-ad components: each [RewardedManager] and its ad loaders.
 */
internal class RewardedManagerFactory(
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
    private val awaitAdapterInitConcluded: AwaitAdapterInitConcluded,
    private val neftaService: CXNeftaService? = null,
    internal val timeProvider: TimeProviderService = TimeProviderService(),
) {

    /**
     * Every component built here is handed this application context, never the constructor's
     * context.
     */
    private val appContext = context.applicationContext

    /**
     * A single wrapper factory serves every manager this factory creates; only the orchestrator's
     * createMediatorWrapper lambda uses it.
     */
    private val mediatorWrapperFactory = MediatorFullscreenWrapperFactory(
        appContext,
        mediatorFactories,
        mediatorReadiness,
    )

    /**
     * Returns a RewardedManager for the unit, and registers the unit's preload loader as a side
     * effect, so calling it twice for the same unit registers a loader twice.
     */
    fun createRewardedManager(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: PubBidRequestExtrasProvider,
    ): CloudXRewardedAd {
        // A null loadPlan yields the bare CXAdLoader. Otherwise the orchestrator wraps it and
        // builds mediator wrappers and lifecycle trackers per attempt through the two lambdas
        // below.
        val adLoader = createCXAdLoader(adUnit, pubBidRequestExtrasProvider).let { cxLoader ->
            when (val plan = adUnit.loadPlan) {
                null -> cxLoader
                else -> OrchestratorAdLoader(
                    adUnitId = adUnit.id,
                    adUnitName = adUnit.name,
                    adType = AdType.Rewarded,
                    loadPlan = plan,
                    cxAdLoader = cxLoader,
                    createMediatorWrapper = { attempt, tracker ->
                        mediatorWrapperFactory.createRewarded(adUnit.id, attempt, tracker)
                    },
                    createMediatorAdLifecycleTracker = ::createMediatorAdLifecycleTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    timeProvider = timeProvider,
                )
            }
        }

        // Caching applies only when both the global and the per-unit flags are true, e.g. global
        // true and unit false gives false; the value is fixed here, so cacheEnabledProvider always
        // returns this snapshot.
        val effectiveCacheEnabled = config.adCacheConfig.enabled && adUnit.adCacheEnabled
        // The same resolved TTL is passed both to the preload config and to the manager as
        // expirationMs.
        val fillTtlMs = resolveFillTtl(adUnit.cacheTtlMs, Long.MAX_VALUE, 240_000L)
        val preloadConfig = PreloadConfig.from(config.adCacheConfig, adUnit, effectiveCacheEnabled, fillTtlMs, pubBidRequestExtrasProvider)
        // Registration happens before the manager is constructed, so the preload loader for
        // adUnit.id already exists when the manager starts.
        registerPreloadLoader(adUnit, AdType.Rewarded, preloadConfig)

        // Each manager gets its own BroadcastFillSourceNotifier, and its concurrency limit comes
        // from the config resolved for this unit.
        return RewardedManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            showConfirmationTimeoutMs = adUnit.showConfirmationTimeoutMillis.toLong(),
            cacheEnabledProvider = { effectiveCacheEnabled },
            expirationMs = fillTtlMs,
            fillSourceNotifier = BroadcastFillSourceNotifier(appContext),
            maxConcurrentLoads = config.resolveMaxConcurrentLoads(adUnit),
            preloadConfig = preloadConfig,
        )
    }

    /**
     * Passed to the orchestrator as a function reference, so one tracker is created per auction
     * attempt context, always tagged as Rewarded.
     */
    internal fun createMediatorAdLifecycleTracker(context: TelemetryAuctionContext): MediatorAdLifecycleTracker =
        MediatorAdLifecycleTracker(
            attemptContext = context,
            adType = AdType.Rewarded,
            sessionMetricsTracker = sessionMetricsTracker,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
        )

    /**
     * Gives the manager's loader its own coordinator that carries the publisher's bid-request
     * extras provider.
     */
    private fun createCXAdLoader(
        rewarded: Config.AdUnit.Rewarded,
        pubExtrasProvider: PubBidRequestExtrasProvider,
    ): CXAdLoader<RewardedWrapper> {
        val coordinator =
            buildAuctionCoordinator(rewarded, AdType.Rewarded, pubExtrasProvider)
        return buildAdLoader(rewarded, AdType.Rewarded, coordinator)
    }

    /**
     * Build an [AuctionCoordinator] for [unit] of [type]. Used both by the standalone [RewardedManager]
     * loader and by the preload loader.
     */
    internal fun buildAuctionCoordinator(
        unit: Config.AdUnit,
        type: AdType,
        pubBidRequestExtrasProvider: PubBidRequestExtrasProvider,
    ): AuctionCoordinator {
        // A new BidApi is built per coordinator, using this unit's response timeout and retry
        // count and a freshly created override loader.
        val bidApi = BidApi(
            context = appContext,
            endpointUrl = config.auctionEndpointUrl,
            timeoutMs = unit.bidResponseTimeoutMillis,
            maxRetries = unit.bidRequestMaxRetries,
            eventTelemetryTracker = eventTelemetryTracker,
            bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(appContext),
        )
        // The arbiter flag is read from config once, when the coordinator is built; later config
        // changes do not reach an existing coordinator.
        return AuctionCoordinator(
            appKey = appKey,
            adUnitId = unit.id,
            adUnitName = unit.name,
            adType = type,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = neftaService,
            arbiterEnabled = config.isArbiterEnabledFor(unit),
            bidApi = bidApi,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenRefiller = bidTokenRefiller,
        )
    }

    /**
     * Build a [CXAdLoader] backed by [coordinator]. The loader's `loadAd` lambda wraps
     * bids in [RewardedAdapterWrapper].
     */
    internal fun buildAdLoader(
        rewarded: Config.AdUnit.Rewarded,
        type: AdType,
        coordinator: AuctionCoordinator,
    ): CXAdLoader<RewardedWrapper> {
        // createAd runs once per bid context the loader produces. Only CloudX bids are marked
        // transferable. The adapter itself is not created until the wrapper invokes
        // createRewardedAdapter with its listener. The post-bid token flag is also fixed at build
        // time.
        return CXAdLoader(
            awaitAdapterInitConcluded = awaitAdapterInitConcluded,
            adUnitId = rewarded.id,
            adUnitName = rewarded.name,
            auctionCoordinator = coordinator,
            adapterLoadTimeoutMillis = rewarded.adapterLoadTimeoutMillis.toLong(),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = type,
            createAd = { bidContext ->
                val adObj = bidContext.toCloudXAd(CloudXAdFormat.REWARDED)
                val adLifecycleTracker = AdLifecycleTracker(
                    context = bidContext.toAdLifecycleTrackingContext(),
                    sessionMetricsTracker = sessionMetricsTracker,
                    eventTelemetryTracker = eventTelemetryTracker,
                    metricsTelemetryTracker = metricsTelemetryTracker,
                    realizedPriceFeed = realizedPriceFeed,
                )
                LoadedAd(
                    wrapper = RewardedAdapterWrapper(
                        ad = adObj,
                        adLifecycleTracker = adLifecycleTracker,
                        bidPayload = bidContext.bidPayload,
                        isTransferable = bidContext.bid.adNetwork == AdNetwork.CloudX,
                        createRewardedAdapter = { adapterListener ->
                            createAdapter(bidContext, rewarded.name, rewarded.reward, adapterListener)
                        }),
                    ad = adObj,
                )
            },
            postBidTokensEnabled = config.isPostBidEnabledFor(rewarded),
        )
    }

    /**
     * Build and register the [PreloadLoader] for [rewarded]. Runs a CloudX auction and returns
     * the loaded wrapper as a [FillEntry.Loaded] ready to be stored in the fill cache.
     */
    private fun registerPreloadLoader(
        rewarded: Config.AdUnit.Rewarded,
        type: AdType,
        config: PreloadConfig,
    ) {
        // Each preload run builds a fresh coordinator and loader, so preload auctions share no
        // state with the manager's own loader.
        val loader = PreloadLoader {
            // The extras provider here always returns an empty map, so preload bid requests never
            // carry the publisher's extras.
            val coordinator = buildAuctionCoordinator(rewarded, type) { emptyMap() }
            val cxLoader = buildAdLoader(rewarded, type, coordinator)
            // Maps the load result onto a preload outcome; any Failure becomes Failed without
            // details.
            when (val r = cxLoader.load()) {
                is CXResult.Success -> {
                    // A successful load still counts as Failed unless both its telemetry and the
                    // telemetry's auction context are present, since the fill entry needs the
                    // auction id and payload.
                    val loaded = r.value
                    val telemetry = loaded.telemetry
                    val auction = telemetry?.auction
                    if (telemetry != null && auction != null) {
                        // Both casts require the loaded wrapper to be a TransferableFillWrapper
                        // and a RewardedWrapper; otherwise a ClassCastException is thrown inside
                        // the loader. createdAt uses elapsed realtime, so TTL checks do not depend
                        // on wall-clock changes. The entry has no originating activity and is
                        // labelled with source "preload".
                        PreloadOutcome.Loaded(
                            entry = FillEntry.Loaded(
                                wrapper = loaded.wrapper as TransferableFillWrapper,
                                auctionContext = auction,
                                auctionPayload = telemetry.auctionPayload,
                                bidPayload = (loaded.wrapper as RewardedWrapper).bidPayload,
                                auctionId = auction.auctionId,
                                createdAt = timeProvider.elapsedRealtime(),
                                ttlMs = config.fillTtlMs,
                                originatingActivity = null,
                                source = "preload",
                            ),
                        )
                    } else {
                        // Reached when the auction succeeded but returned no telemetry or no
                        // auction context.
                        PreloadOutcome.Failed
                    }
                }

                is CXResult.Failure -> PreloadOutcome.Failed
            }
        }
        // Stored under the ad unit id, so fills for this unit can later be produced without the
        // manager.
        AdUnitCoordinators.forAdUnit(rewarded.id).setPreloadLoader(loader)
    }

    /**
     * Builds the network adapter for one bid when the wrapper asks for it, passing the unit's
     * configured reward through.
     */
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        reward: CloudXReward,
        adapterListener: CloudXRewardedAdapterListener,
    ): CloudXRewardedAdapter {
        // CloudX bids are rendered in-SDK from the bid's markup. requireNotNull throws
        // IllegalArgumentException if the bid lacks a creativeType. Renderer telemetry is keyed by
        // this bid, its auction id and payload, and the Rewarded ad type name.
        return if (bidContext.bid.adNetwork == AdNetwork.CloudX) {

            // Renderer.
            adapterFactories.renderer.rewarded.create(
                context = appContext,
                adm = bidContext.bid.adm,
                reward = reward,
                listener = adapterListener,
                creativeType = requireNotNull(bidContext.bid.creativeType) {
                    "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
                },
                config = bidContext.bid.playerConfig,
                rendererTelemetry = MetricsRendererTelemetry(
                    tracker = metricsTelemetryTracker,
                    rendererContext = buildRendererTelemetryContext(
                        bidContext.bid,
                        bidContext.auctionId,
                        AdType.Rewarded.name,
                        bidContext.auctionPayload,
                    ),
                ),
                adomains = bidContext.bid.adomain,
            )
        } else {
            // Other networks receive the bid's server extras, an empty local-extras map and a log
            // tag such as "<network>RewardedAdapter". The `!!` throws a NullPointerException when
            // no rewarded factory is registered for the bid's network.
            AdapterParamsFactory.createRewardedParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bidContext.bid.adm,
                serverExtras = bidContext.bid.adapterExtras,
                localExtras = mapOf(),
                reward = reward,
                listener = adapterListener,
                logTag = "${bidContext.bid.adNetwork}RewardedAdapter",
            ).let { params ->
                adapterFactories.rewardedAds[bidContext.bid.adNetwork]!!.create(params)
            }
        }
    }
}
