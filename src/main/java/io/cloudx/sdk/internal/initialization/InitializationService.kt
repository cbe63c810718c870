/*
 * Builds the SDK's runtime context from an app key by resolving remote config, then creating
 * telemetry, crash, metrics and remote-log tracking, privacy forwarding, bid-token machinery, the
 * optional revenue, Nefta and arbiter services, and five ad manager factories that go into the
 * returned CXSdkContext. Control enters through the public initialize, which creates the config
 * service and wraps the private sequence so that a thrown error wipes the config cache before it
 * is rethrown. Adapter and mediator initialization run concurrently, and the adapter side passes
 * its resolved bid-request extras providers back through a wiring seam that later steps read.
 * Bidder DNS probes run in a scope owned by the service, and a network watcher registered once
 * restarts them against whatever store and hosts the latest initialize left in probeTarget.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.LogcatHandler
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.coordinator.FillInventoryFlushHooks
import io.cloudx.sdk.internal.ads.banner.AdViewManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.arbiter.ArbiterApi
import io.cloudx.sdk.internal.arbiter.ArbiterRequestProvider
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.bid.BidTokenPrefetcher
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.bidTokenRefiller
import io.cloudx.sdk.internal.bid.BidTokenScope
import io.cloudx.sdk.internal.bid.bidTokenScope
import io.cloudx.sdk.internal.bid.BidTokenStore
import io.cloudx.sdk.internal.config.toAdType
import io.cloudx.sdk.internal.config.appLovinInitializationConfig
import io.cloudx.sdk.internal.config.appLovinAuctionPlacements
import io.cloudx.sdk.internal.config.diagnostics
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigService
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.connector.AdRevenueConnectorResolver
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.httpclient.BidderDnsProber
import io.cloudx.sdk.internal.httpclient.BidderReachabilityStore
import io.cloudx.sdk.internal.httpclient.NetworkChangeWatcher
import io.cloudx.sdk.internal.ilrd.IlrdService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.ilrd.provider.ApplovinIlrd
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.ilrd.provider.LevelPlayIlrd
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.mediator.MediatorFactories
import io.cloudx.sdk.internal.mediator.MediatorInitializerService
import io.cloudx.sdk.internal.mediator.MediatorReadinessRegistry
import io.cloudx.sdk.internal.nefta.CXNeftaApi
import io.cloudx.sdk.internal.nefta.CXNeftaRequestProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.nefta.CXNeftaStateRepository
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.realizedprice.SharedPrefsRealizedPriceStore
import io.cloudx.sdk.internal.remotelog.RemoteLogHandler
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.CrashTelemetryApi
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryApi
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.crash.CrashReportingService
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider

import java.io.File
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Each instance keeps the probe target and the watcher flag across initialize calls, so repeated
 * initialization on one instance shares a single probe scope and a single network watcher. The
 * adapter and mediator services are constructor parameters with defaults and are each invoked once
 * per initialize.
 */
internal class InitializationService(
    internal val adapterService: AdapterInitializerService = AdapterInitializerService(),
    internal val mediatorInitializerService: MediatorInitializerService = MediatorInitializerService(),
    // Scope hosting the bidder DNS probes; its children are cancelled on a network change
    // so the probe batch restarts.
    private val probeScope: CoroutineScope = ThreadUtils.createIOScope("BidderDnsProber"),
) {

    private val logger = CXLogger.forComponent("InitializationService")

    // Store and hosts the network watcher re-probes; replaced by each initialize call.
    @Volatile
    private var probeTarget: Pair<BidderReachabilityStore, Map<AdNetwork, List<String>>>? = null

    // The network watcher is registered once and reused by later initialize calls.
    @Volatile
    private var networkWatcherStarted = false

    /**
     * Builds the privacy service, clock and ConfigService, hands the config service to
     * onConfigReady before anything is resolved, then runs the full sequence. A Failure result
     * passes through unchanged, while a thrown non-cancellation exception wipes the config cache
     * and is rethrown. The steps before the try, including ConfigService.create and the
     * onConfigReady callback, are outside that cleanup.
     */
    suspend fun initialize(
        context: Context,
        appKey: String,
        accountId: String? = null,
        onConfigReady: (ConfigService) -> Unit = {},
        onCoalescer: (io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer) -> Unit = {},
    ): CXResult<CXSdkContext> {
        // Only the application context is passed on from here, so the services built below hold no
        // reference to the caller's context; `!!` throws a NullPointerException before the cleanup
        // try if it is null.
        val applicationContext = context.applicationContext!!

        val privacyService = PrivacyService(applicationContext)
        val clock = TrustedClock()
        val config = ConfigService.create(
            applicationContext,
            appKey,
            accountId,
            privacyService,
            clock,
        )
        onConfigReady(config)
        try {
            val deviceInfoProvider = DeviceInfoProvider.instance(applicationContext)
            return initialize(
                context = applicationContext,
                deviceInfoProvider = deviceInfoProvider,
                appKey = appKey,
                accountId = accountId,
                clock = clock,
                configService = config,
                onCoalescer = onCoalescer,
            )
        } catch (ce: CancellationException) {
            // CancellationException is itself an Exception, so without this branch a cancelled
            // init would fall into the generic catch and wipe the config cache.
            throw ce
        } catch (e: Exception) {
            // Best-effort cleanup: never mask the original exception if wiping the cache throws.
            try {
                config.wipeCache()
            } catch (t: Throwable) {
                // intentional — failure-path cleanup must not replace the original initialization error
            }
            throw e
        }
    }

    /**
     * Returns a Failure in two places: config resolution, where nothing has been registered yet
     * apart from the handler reset, and adapter init, which tears down the privacy listener,
     * logger handlers and config cache first. Thrown exceptions propagate to the public
     * initialize.
     */
    private suspend fun initialize(
        context: Context,
        deviceInfoProvider: DeviceInfoProvider,
        appKey: String,
        accountId: String? = null,
        clock: TrustedClock,
        configService: ConfigService,
        onCoalescer: (io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer) -> Unit = {},
    ): CXResult<CXSdkContext> {
        // Reset logger handlers so a repeated initialize() doesn't stack them.
        CXLogger.resetHandlers()
        logger.i("Starting SDK initialization with appKey: $appKey")

        // Resolve config
        val configResult = configService.resolveConfig()
        // No exception is thrown on this path, so the public wrapper does not wipe the cache for a
        // config failure.
        if (configResult is CXResult.Failure) {
            return configResult.error.toFailure()
        }
        val config = configResult.requireSuccess()
        val serverConfig = config.configPayload

        // Update debug logging level if remote config explicitly requests it
        if (config.deviceConfig.debug) {
            // Only raises the level; a false debug flag leaves whatever level was set earlier
            // unchanged.
            LogcatHandler.minLevel = CloudXLogLevel.VERBOSE
            logger.d("Debug logging enabled via deviceConfig")
        }

        // --- Test mode detection --------------------------------------------------

        val test = config.deviceConfig.test
        // Any non-zero value counts as test mode, e.g. test=2 gives true and only 0 gives false.
        val isTestMode = test != 0

        if (isTestMode) {
            logger.d(
                "Test mode enabled via deviceConfig " +
                        "(test=$test, forceTestMode=${CXDebugConfig.forceTestMode})"
            )
        }

        // The provider lambda captures this run's flag, so a later initialize replaces it with its
        // own value.
        AdRevenueDispatcher.setTestModeProvider { isTestMode }

        // --- Collect device signals (cached) --------------------------------------

        deviceInfoProvider.deviceInfo

        // --- Build wire blocks ----------------------------------------------------

        val sdkBlockProvider = SDKBlockProvider(context, accountId = accountId)
        // The block is built once here and passed to the crash tracker, while the event, metrics
        // and log trackers receive the provider itself.
        val sdkBlock = sdkBlockProvider.create()

        // --- Initialize telemetry tracker & related components --------------------

        val telemetryEventsConfig = config.telemetryEventsConfig
        val endpoints = EventTelemetryEndpoints.create(config)

        // The retry base delay is converted from seconds to milliseconds, e.g. 2 seconds becomes
        // 2000.
        val telemetryApi = EventTelemetryApi(
            context,
            appKey,
            telemetryEventsConfig.maxRetries,
            (telemetryEventsConfig.retryBaseDelaySeconds * 1000).toLong(),
        )

        // Pending events are kept one per line in a JSON-lines file under the app's files
        // directory, written and read with PendingTelemetryEvent's line converters and given the
        // configured maximum store size in bytes.
        val telemetryStore = CXPendingEventStore(
            File(context.filesDir, "cloudx_pending_telemetry_events.jsonl"),
            PendingTelemetryEvent::toJsonLine,
            { line: String -> PendingTelemetryEvent.fromJsonLine(line) },
            telemetryEventsConfig.maxPendingStoreSizeBytes,
        )

        val telemetryTracker = EventTelemetryTracker(
            sdkBlockProvider,
            serverConfig,
            endpoints,
            telemetryApi,
            telemetryStore,
            clock,
            telemetryEventsConfig.oncePerAuctionEvents,
        )

        val sessionTracker = SessionMetricsTracker()
        // Events left in the pending store by an earlier run are retried before this run's init
        // event is recorded.
        telemetryTracker.retryPendingEvents()
        telemetryTracker.trackInit()

        // --- Initialize crash tracker ---------------------------------------------

        val crashTracker = CrashTelemetryTracker.create(
            context = context,
            sdkBlock = sdkBlock,
            serverConfig = serverConfig,
            crashEndpointUrl = config.sdkCrashEndpointUrl,
            api = CrashTelemetryApi(context, appKey),
            clock = clock,
        )

        val crashReportingService = CrashReportingService(crashTelemetryTracker = crashTracker)
        // The SDK crash handler is registered first, then any crash kept from an earlier run is
        // sent.
        crashReportingService.registerSdkCrashHandler()
        crashReportingService.sendPendingCrash()

        // --- Initialize metrics tracker -------------------------------------------

        val metricsTracker = MetricsTelemetryTracker(
            sdkBlockProvider,
            serverConfig,
            config.sdkMetricsEndpointUrl,
            MetricsTelemetryApi(context, appKey),
            config.telemetryMetricsConfig,
            clock,
        )
        // The process-wide metrics collector and the ad revenue connector resolver both receive
        // this run's metrics tracker.
        TelemetryMetricsCollector.getInstance().attachTracker(metricsTracker)
        AdRevenueConnectorResolver.resolveAndRegister(tracker = metricsTracker)

        // --- Initialize remote log handler (if enabled) ---------------------------

        val sdkLogEndpointUrl = config.sdkLogEndpointUrl
        // Remote logging needs both a remote log config and an endpoint; if either is missing no
        // handler is added. Because handlers were reset at the start, at most one remote log
        // handler comes from each initialize.
        if (config.remoteLogConfig != null && sdkLogEndpointUrl != null) {
            val logTracker = RemoteLogTelemetryTracker(
                sdkBlockProvider,
                serverConfig,
                sdkLogEndpointUrl,
                RemoteLogTelemetryApi(context, appKey),
                config.telemetryLogsConfig,
                clock,
            )
            val remoteLogHandler = RemoteLogHandler(config.remoteLogConfig, logTracker)
            CXLogger.addHandler(remoteLogHandler)
        }

        // Delete the leftover "cloudx" database together with its SQLite companion files.
        val dbPath = context.getDatabasePath("cloudx")
        // File.delete returns false rather than throwing when a file is absent, so companion files
        // that never existed cause no error; the return values are ignored.
        if (dbPath.exists()) {
            dbPath.delete()
            File(dbPath.path + "-shm").delete()
            File(dbPath.path + "-wal").delete()
            File(dbPath.path + "-journal").delete()
        }

        // Purge obsolete on-disk tracking queues.
        File(context.filesDir, "cloudx_pending_winloss.jsonl").delete()
        File(context.filesDir, "cloudx_pending_tracking.jsonl").delete()

        // LinkedHashSet keeps the config's mediator order and drops repeated names, e.g. [A, B, A]
        // becomes {A, B}.
        val mediatorNames = config.mediators.mapTo(LinkedHashSet()) { it.mediatorName }
        val privacyForwarder = PrivacyForwarder(
            context = context,
            tracker = metricsTracker,
            mediatorNames = mediatorNames,
        )
        // The listener started here is stopped again on the adapter-failure path below.
        privacyForwarder.startListening()
        privacyForwarder.pushPrivacy()

        // --- Init adapters & mediators -------------------------------------------

        val adapterRegistry = AdapterReadinessRegistry()
        // The adapter registry also feeds the prefetcher's ready listener, the extras collector
        // and the awaitAdapterReady lambda given to the ad factories.
        val mediatorRegistry = MediatorReadinessRegistry()

        // Evaluate the AppLovin integration config once: surface its warnings and log
        // the conflict when both AppLovin modes are referenced.
        val appLovinConfig = config.appLovinInitializationConfig()
        appLovinConfig.diagnostics().forEach { logger.w(it) }
        if (appLovinConfig.hasAppLovinModeConflict) {
            logger.e("AppLovin Auction and Orchestrator are both referenced; disabling both modes")
        }

        // The seam carries the providers and collector from the adapter service's
        // onFactoriesResolved callback to later steps; its collector is read with requireNotNull
        // after the concurrent init, which throws if the callback never set it.
        val bidTokenWiringSeam = BidTokenWiringSeam()

        // On-device bid-token store; tokens expire after the bidder's max age (5 minutes by default).
        val bidTokenStore = BidTokenStore(
            maxAgeMsFor = { network: AdNetwork -> config.bidders[network]?.tokenMaxAgeMs ?: 300_000L },
        )

        // Session-scoped token target: for each ad format the smallest ad unit id, then the
        // entry whose format name sorts first.
        val sessionTokenTarget: Pair<String, CloudXAdFormat>? = config.adUnits.values
            .mapNotNull { adUnit -> adUnit.toAdType()?.let { it.toCloudXAdFormat() to adUnit.id } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, ids) -> ids.min() }
            .map { (format, id) -> id to format }
            .minByOrNull { it.second.name }
        // For example, ad units u7 and u2 of one format and u5 of another reduce to u2 and u5, and
        // the pair whose format name sorts first alphabetically wins; ids compare as strings, so
        // u10 sorts before u9. Units whose type does not map drop out, and with none left the
        // target is null. This lambda offers the target only to networks whose token scope is
        // SESSION and null to all others.
        val sessionTokenTargetFor: (AdNetwork) -> Pair<String, CloudXAdFormat>? = { network ->
            if (network.bidTokenScope() == BidTokenScope.SESSION) sessionTokenTarget else null
        }

        // Every collected token is persisted into the on-device store.
        val storeBidTokenCollector: (AdNetwork, String, CloudXAdFormat, Bundle) -> Unit =
            { network, adUnitId, format, bundle ->
                bidTokenStore.put(network, adUnitId, format, bundle)
            }

        // One coalescer serves the whole run: its collect lambda goes through the wiring seam, it
        // runs in its own IO scope, and each collected token is written to the store. The same
        // instance goes to onCoalescer, the prefetcher, the extras collector and the returned
        // context.
        val coalescer = BidTokenCollectionCoalescer(
            { network: AdNetwork, format: CloudXAdFormat, adUnitId: String ->
                bidTokenCollect(network, format, adUnitId, bidTokenWiringSeam)
            },
            ThreadUtils.createIOScope("BidTokenCollection"),
            storeBidTokenCollector,
        )
        onCoalescer(coalescer)
        // A network with no timeout resolved from config falls back to 1000 ms; the same resolver
        // serves as both the per-extras and the batch timeout in the collector.
        val timeoutResolver: (AdNetwork) -> Long = { network ->
            config.bidders[network]?.bidRequestExtrasTimeoutMs ?: 1000L
        }

        // The refiller built here is shared by the extras collector, as its abandoned-take
        // refiller, and by every ad manager factory.
        val refillEntry: BidTokenRefiller = bidTokenRefiller(coalescer, config.tokenRefillEnabled)

        val bidTokenPrefetchEnabled = config.tokenPrefetchEnabled
        // The prefetcher works per network from the coalescer, the global enable flag, the
        // bidder's token strategy (AFTER_INIT when the bidder has no entry), the SESSION-only
        // target and a freshness check against the store.
        val bidTokenPrefetcher = BidTokenPrefetcher(
            coalescer,
            bidTokenPrefetchEnabled,
            { network -> config.bidders[network]?.tokenStrategy ?: TokenStrategy.AFTER_INIT },
            sessionTokenTargetFor,
            { network, adUnitId, format -> bidTokenStore.hasFresh(network, adUnitId, format) },
        )
        // Adapter readiness reaches the prefetcher through this listener, while the adapter
        // service's onInitTriggered callback reports when each network's init starts.
        adapterRegistry.setOnReadyListener { network -> bidTokenPrefetcher.onAdapterReady(network) }

        // Called from onFactoriesResolved once the adapter service knows its bid-request extras
        // providers, so the collector is built with them. Timeouts arrive both as the raw
        // per-bidder config map and through the resolver with its 1000 ms default, and the session
        // target is offered to every network regardless of its token scope.
        fun buildBidTokenCollector(
            bidRequestExtrasProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
        ): AdapterBidRequestExtrasCollector {
            return AdapterBidRequestExtrasCollector(
                context = context,
                providers = bidRequestExtrasProviders,
                readiness = adapterRegistry,
                bidderInitData = config.bidders.mapValues { it.value.initData },
                timeoutsMs = config.bidders.mapValues { it.value.bidRequestExtrasTimeoutMs },
                metricsTelemetryTracker = metricsTracker,
                store = bidTokenStore,
                coalescer = coalescer,
                abandonedTakeRefiller = refillEntry,
                // A missing bidder entry resolves to AFTER_INIT.
                strategyFor = { network -> config.bidders[network]?.tokenStrategy ?: TokenStrategy.AFTER_INIT },
                extrasTimeoutMsFor = timeoutResolver,
                batchTimeoutMsFor = timeoutResolver,
                sessionTokenTarget = { _: AdNetwork -> sessionTokenTarget },
            )
        }

        // Adapters and mediators init concurrently. If adapter init fails, the mediator
        // init is cancelled and empty mediator factories are returned alongside the failure.
        val (adapterFactoriesResult, mediatorFactories) = coroutineScope {
            // Both jobs are children of coroutineScope, so an exception thrown in either cancels
            // the other and propagates to the public initialize, which then wipes the config
            // cache.
            val adapterDeferred = async {
                // Bidders and mediators come from the AppLovin-evaluated config rather than
                // directly from the resolved config.
                adapterService.resolveAndInitialize(
                    context = context,
                    bidders = appLovinConfig.bidders,
                    metricsTracker = metricsTracker,
                    eventTracker = telemetryTracker,
                    registry = adapterRegistry,
                    testMode = isTestMode,
                    onFactoriesResolved = { factories ->
                        bidTokenWiringSeam.providers = factories.adapterBidRequestExtrasProviders
                        bidTokenWiringSeam.collector = buildBidTokenCollector(factories.adapterBidRequestExtrasProviders)
                    },
                    onInitTriggered = { network -> bidTokenPrefetcher.onInitTriggered(network) },
                )
            }
            val mediatorDeferred = async {
                mediatorInitializerService.resolveAndInitialize(
                    context = context,
                    mediators = appLovinConfig.mediators,
                    readinessRegistry = mediatorRegistry,
                    isDebug = isTestMode,
                    metricsTracker = metricsTracker,
                    eventTracker = telemetryTracker,
                )
            }

            // Only the adapter result is checked. On Failure the mediator job is cancelled and
            // awaited before returning, so no mediator work is still running once this block
            // completes; otherwise the mediator factories are awaited.
            val adapterResult = adapterDeferred.await()
            if (adapterResult is CXResult.Failure) {
                mediatorDeferred.cancelAndJoin()
                return@coroutineScope adapterResult to MediatorFactories.empty()
            }
            adapterResult to mediatorDeferred.await()
        }

        // Undoes this run's privacy listener, its logger handlers, including any remote log
        // handler, and the config cache before the failure is returned.
        if (adapterFactoriesResult is CXResult.Failure) {
            // Tear down what this init registered before bailing.
            privacyForwarder.stopListening()
            CXLogger.resetHandlers()
            configService.wipeCache()
            return adapterFactoriesResult
        }
        val adapterFactories = adapterFactoriesResult.requireSuccess()

        // --- Revenue & reliability trackers -------------------------------------

        val realizedPriceStore = SharedPrefsRealizedPriceStore.from(context)
        // One realized price store is shared by the feed, the arbiter request provider and the bid
        // signals provider.
        val realizedPriceFeed = RealizedPriceFeed(realizedPriceStore)

        // ILRD tracking, enabled only when the ad revenue endpoint is configured.
        val ilrdTracker: IlrdTracker? =
            if (config.sdkAdRevenueEndpointUrl != null) {
                logger.i("adRevenue (ILRD) tracking enabled")
                val publisherReportedIlrd = PublisherReportedIlrd()
                // The same PublisherReportedIlrd instance is both the PublisherReported entry in
                // the service map and the tracker's publisherReportedIlrd argument.
                val ilrdService = IlrdService(
                    mapOf(
                        IlrdProvider.Platform.AppLovin to
                                ApplovinIlrd(
                                    context = context,
                                    accountName = config.accountName,
                                ),
                        IlrdProvider.Platform.LevelPlay to LevelPlayIlrd(),
                        IlrdProvider.Platform.PublisherReported to publisherReportedIlrd,
                    )
                )
                IlrdTracker(
                    ilrdService = ilrdService,
                    eventTelemetryTracker = telemetryTracker,
                    auctionResults = CXAdLoader.auctionResults,
                    publisherReportedIlrd = publisherReportedIlrd,
                    // No AppLovin Auction placements while both AppLovin modes conflict.
                    appLovinAuctionPlacements =
                        if (appLovinConfig.hasAppLovinModeConflict) emptySet()
                        else config.appLovinAuctionPlacements(),
                )
            } else {
                null
            }

        // Nefta — created only when its init URL is configured.
        val neftaInitUrl = config.neftaInitUrl
        val neftaService = if (neftaInitUrl == null) {
            null
        } else {
            CXNeftaService(
                stateRepo = CXNeftaStateRepository.create(context),
                requestProvider = CXNeftaRequestProvider(
                    context,
                    config.country
                ),
                api = CXNeftaApi(
                    context,
                    neftaInitUrl
                ),
            )
        }

        // Arbiter — enabled iff the endpoint is configured.
        val arbiterService: ArbiterService? =
            config.arbiterEndpointUrl?.let { endpoint ->
                logger.i("Arbiter enabled: $endpoint")
                ArbiterService(
                    appKey,
                    ArbiterApi(context, endpoint, config.arbiterTimeoutMs),
                    ArbiterRequestProvider(sdkBlockProvider, serverConfig, realizedPriceStore),
                )
            }

        // --- Ad factories ---------------------------------------------------------

        // Set by the adapter init above.
        val bidTokenCollector = requireNotNull(bidTokenWiringSeam.collector)

        // Reachability gate: bidder hosts are DNS-probed once here, and the probes are
        // cancelled and restarted on every network change.
        val reachabilityStore = BidderReachabilityStore()
        // Only bidders with non-null probe hosts are kept, e.g. bidder A with hosts [h1] and
        // bidder B with none give {A: [h1]}.
        val bidderProbeHosts: Map<AdNetwork, List<String>> =
            config.bidders.mapNotNull { (network, bidder) ->
                bidder.probeHosts?.let { network to it }
            }.toMap()
        // probeTarget is overwritten on every run, with null when no bidder has probe hosts, so
        // the watcher callback then returns without probing.
        probeTarget = if (bidderProbeHosts.isNotEmpty()) reachabilityStore to bidderProbeHosts else null
        if (bidderProbeHosts.isNotEmpty()) {
            // This first batch runs in probeScope, so a later network change cancels it along with
            // any restarted batch.
            probeScope.launch { runProbe(reachabilityStore, bidderProbeHosts) }
            // The watcher is started once, the first time at least one bidder has probe hosts.
            if (!networkWatcherStarted) {
                networkWatcherStarted = true
                NetworkChangeWatcher.forContext(context) {
                    // The callback reads probeTarget when the network changes, not when it is
                    // registered, so it probes the store and hosts of the latest initialize; if
                    // that run had no probe hosts the field is null and nothing is probed.
                    val (store, hosts) = probeTarget ?: return@forContext
                    // `cancelChildren`, not `cancel` — the scope itself stays usable for the restarted probes.
                    probeScope.coroutineContext.cancelChildren()
                    // The store is cleared after the old probes are cancelled and before the new
                    // batch starts, so results gathered on the previous network do not remain.
                    store.clear()
                    probeScope.launch { runProbe(store, hosts) }
                }.start()
            }
        }

        val signalsDeviceInfoProvider = DeviceInfoProvider.instance(context)
        val advertisingIdProvider = AdvertisingIdProvider.instance(context)
        // The bid signals provider gets the extras collector built by the adapter callback, not
        // the coalescer, together with the reachability store that the probes fill.
        val bidSignalsProvider = BidSignalsProvider(
            sessionTracker,
            sdkBlockProvider,
            bidTokenCollector,
            serverConfig,
            signalsDeviceInfoProvider,
            advertisingIdProvider,
            realizedPriceStore,
            reachabilityStore,
        )

        // Fills held for the ad units are flushed on activity end, memory pressure and privacy changes.
        FillInventoryFlushHooks(context).start()

        // Every factory gets the same awaitAdapterReady lambda, which suspends until the adapter
        // registry reports that network's init has concluded. The returned context then exposes
        // the coalescer as its bidTokenCollector.
        val factories = createAdFactories(
            context = context,
            appKey = appKey,
            config = config,
            adapterFactories = adapterFactories,
            mediatorFactories = mediatorFactories,
            mediatorRegistry = mediatorRegistry,
            sessionMetricsTracker = sessionTracker,
            telemetryTracker = telemetryTracker,
            metricsTracker = metricsTracker,
            bidSignalsProvider = bidSignalsProvider,
            refillEntry = refillEntry,
            neftaService = neftaService,
            realizedPriceFeed = realizedPriceFeed,
            awaitAdapterReady = { network -> adapterRegistry.awaitInitConcluded(network) },
        )

        // --- Assemble and return context -----------------------------------------
        return CXSdkContext(
            config = config,
            configService = configService,
            adViewManagerFactory = factories.adView,
            interstitialManagerFactory = factories.interstitial,
            appOpenManagerFactory = factories.appOpen,
            rewardedManagerFactory = factories.rewarded,
            nativeManagerFactory = factories.native,
            telemetryTracker = telemetryTracker,
            metricsTracker = metricsTracker,
            privacyForwarder = privacyForwarder,
            arbiterService = arbiterService,
            ilrdTracker = ilrdTracker,
            realizedPriceStore = realizedPriceStore,
            realizedPriceFeed = realizedPriceFeed,
            neftaService = neftaService,
            bidTokenCollector = coalescer,
        ).toSuccess()
    }

    /** Runs the per-host DNS probes to [store]. */
    internal suspend fun runProbe(
        store: BidderReachabilityStore,
        hosts: Map<AdNetwork, List<String>>,
    ) {
        // The prober is built with probeScope, the scope whose children a network change cancels.
        BidderDnsProber(store = store, scope = probeScope).probe(hosts)
    }

    /**
     * Builds the five ad manager factories from the shared dependencies. Interstitial and rewarded
     * also receive the mediator factories and registry; interstitial, app-open and rewarded
     * receive the Nefta service; the banner factory is the only one built without the context.
     */
    private fun createAdFactories(
        context: Context,
        appKey: String,
        config: Config,
        adapterFactories: AdapterFactories,
        mediatorFactories: MediatorFactories,
        mediatorRegistry: MediatorReadinessRegistry,
        sessionMetricsTracker: SessionMetricsTracker,
        telemetryTracker: EventTelemetryTracker,
        metricsTracker: MetricsTelemetryTracker,
        bidSignalsProvider: BidSignalsProvider,
        refillEntry: BidTokenRefiller,
        neftaService: CXNeftaService?,
        realizedPriceFeed: RealizedPriceFeed,
        awaitAdapterReady: suspend (AdNetwork) -> Unit,
    ): AdManagerFactories = AdManagerFactories(
        adView = AdViewManagerFactory(
            appKey,
            config,
            adapterFactories,
            sessionMetricsTracker,
            telemetryTracker,
            metricsTracker,
            bidSignalsProvider,
            refillEntry,
            realizedPriceFeed,
            awaitAdapterReady,
        ),
        interstitial = InterstitialManagerFactory(
            context,
            appKey,
            config,
            adapterFactories,
            sessionMetricsTracker,
            telemetryTracker,
            metricsTracker,
            bidSignalsProvider,
            mediatorFactories,
            mediatorRegistry,
            refillEntry,
            realizedPriceFeed,
            awaitAdapterReady,
            neftaService,
        ),
        appOpen = AppOpenManagerFactory(
            context,
            appKey,
            config,
            adapterFactories,
            sessionMetricsTracker,
            telemetryTracker,
            metricsTracker,
            bidSignalsProvider,
            refillEntry,
            realizedPriceFeed,
            awaitAdapterReady,
            neftaService,
        ),
        rewarded = RewardedManagerFactory(
            context,
            appKey,
            config,
            adapterFactories,
            sessionMetricsTracker,
            telemetryTracker,
            metricsTracker,
            bidSignalsProvider,
            mediatorFactories,
            mediatorRegistry,
            refillEntry,
            realizedPriceFeed,
            awaitAdapterReady,
            neftaService,
        ),
        native = NativeManagerFactory(
            context,
            appKey,
            config,
            adapterFactories,
            sessionMetricsTracker,
            telemetryTracker,
            metricsTracker,
            bidSignalsProvider,
            refillEntry,
            realizedPriceFeed,
            awaitAdapterReady,
        ),
    )

    /**
     * Groups the five factories so initialize can hand each one to its CXSdkContext field.
     */
    private data class AdManagerFactories(
        val adView: AdViewManagerFactory,
        val interstitial: InterstitialManagerFactory,
        val appOpen: AppOpenManagerFactory,
        val rewarded: RewardedManagerFactory,
        val native: NativeManagerFactory,
    )

    /**
     * Builds an extras collector the way the local builder inside initialize does, but from
     * explicit parameters. Here the refiller may be null, and the session target pairs an ad unit
     * id with a list of formats of which only the first is used, e.g. (u2, [F1, F2]) yields (u2,
     * F1); an empty list or a null target yields null for every network.
     */
    companion object {
        /** The bid token collector that [adapterJob] wires, as the init sequence builds it. */
        fun buildBidTokenCollector(
            config: Config,
            appContext: Context,
            adapterReadiness: AdapterReadinessRegistry,
            metricsTelemetryTracker: MetricsTelemetryTracker,
            bidTokenStore: BidTokenStore,
            bidTokenCoalescer: BidTokenCollectionCoalescer,
            tokenRefiller: BidTokenRefiller?,
            extrasTimeoutMsFor: (AdNetwork) -> Long,
            sessionTokenTarget: Pair<String, List<CloudXAdFormat>>?,
            providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
        ) = AdapterBidRequestExtrasCollector(
            context = appContext,
            providers = providers,
            readiness = adapterReadiness,
            bidderInitData = config.bidders.mapValues { it.value.initData },
            timeoutsMs = config.bidders.mapValues { it.value.bidRequestExtrasTimeoutMs },
            metricsTelemetryTracker = metricsTelemetryTracker,
            store = bidTokenStore,
            coalescer = bidTokenCoalescer,
            abandonedTakeRefiller = tokenRefiller,
            strategyFor = { network -> config.bidders[network]?.tokenStrategy ?: TokenStrategy.AFTER_INIT },
            extrasTimeoutMsFor = extrasTimeoutMsFor,
            batchTimeoutMsFor = extrasTimeoutMsFor,
            sessionTokenTarget = { _: AdNetwork -> sessionTokenTarget?.let { (id, formats) -> formats.firstOrNull()?.let { id to it } } },
        )
    }
}
