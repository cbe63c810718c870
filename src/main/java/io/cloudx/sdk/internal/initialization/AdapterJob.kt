package io.cloudx.sdk.internal.initialization

import android.content.Context

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer
import io.cloudx.sdk.internal.bid.BidTokenPrefetcher
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.bid.BidTokenStore
import io.cloudx.sdk.internal.config.AppLovinInitializationConfig
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Resolves and initializes the configured bidder adapters, wiring the bid token
 * providers and collector into [bidTokenSeam] once the adapter factories are known.
 */
internal suspend fun adapterJob(
    initializationService: InitializationService,
    appContext: Context,
    appLovinConfig: AppLovinInitializationConfig,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    eventTelemetryTracker: EventTelemetryTracker,
    adapterReadiness: AdapterReadinessRegistry,
    testModeEnabled: Boolean,
    bidTokenSeam: BidTokenWiringSeam,
    config: Config,
    bidTokenStore: BidTokenStore,
    bidTokenCoalescer: BidTokenCollectionCoalescer,
    tokenRefiller: BidTokenRefiller?,
    extrasTimeoutMsFor: (AdNetwork) -> Long,
    sessionTokenTarget: Pair<String, List<CloudXAdFormat>>?,
    bidTokenPrefetcher: BidTokenPrefetcher,
) = initializationService.adapterService.resolveAndInitialize(
    context = appContext,
    bidders = appLovinConfig.bidders,
    metricsTracker = metricsTelemetryTracker,
    eventTracker = eventTelemetryTracker,
    registry = adapterReadiness,
    testMode = testModeEnabled,
    onFactoriesResolved = { factories ->
        bidTokenSeam.providers = factories.adapterBidRequestExtrasProviders
        bidTokenSeam.collector = InitializationService.buildBidTokenCollector(
            config = config,
            appContext = appContext,
            adapterReadiness = adapterReadiness,
            metricsTelemetryTracker = metricsTelemetryTracker,
            bidTokenStore = bidTokenStore,
            bidTokenCoalescer = bidTokenCoalescer,
            tokenRefiller = tokenRefiller,
            extrasTimeoutMsFor = extrasTimeoutMsFor,
            sessionTokenTarget = sessionTokenTarget,
            providers = factories.adapterBidRequestExtrasProviders,
        )
    },
    onInitTriggered = { network ->
        bidTokenPrefetcher.onInitTriggered(network)
    },
)
