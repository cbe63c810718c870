package io.cloudx.sdk.internal.bid

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterBidRequestExtrasProvider
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toBundle
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.time.TimeSource

/**
 * Collects bid request extras from the eligible adapter networks.
 *
 * A prewarmed token from [BidTokenStore] is used before a provider is contacted; the remaining networks
 * are asked live in parallel, optionally through the [BidTokenCollectionCoalescer]. Networks using
 * [TokenStrategy.ON_INIT_START] are eligible as soon as they have started initializing.
 *
 * The live batch is bounded by the widest [batchTimeoutMsFor] among its networks: when it expires,
 * anything not yet collected is dropped from that request. Coalesced collection is bounded per network
 * by [extrasTimeoutMsFor].
 */
internal class AdapterBidRequestExtrasCollector(
    private val context: Context,
    private val providers: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
    private val readiness: AdapterReadinessRegistry,
    private val bidderInitData: Map<AdNetwork, Bundle>,
    private val timeoutsMs: Map<AdNetwork, Long> = emptyMap(),
    private val metricsTelemetryTracker: MetricsTelemetryTracker? = null,
    private val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.getInstance(),
    private val store: BidTokenStore? = null,
    private val coalescer: BidTokenCollectionCoalescer? = null,
    private val abandonedTakeRefiller: BidTokenRefiller? = null,
    private val strategyFor: (AdNetwork) -> TokenStrategy = { TokenStrategy.AFTER_INIT },
    private val extrasTimeoutMsFor: (AdNetwork) -> Long = { Long.MAX_VALUE },
    private val batchTimeoutMsFor: (AdNetwork) -> Long = { Long.MAX_VALUE },
    private val sessionTokenTarget: (AdNetwork) -> Pair<String, CloudXAdFormat>? = { null },
) {

    // Result of one collection. The extras hold only the networks that produced a bundle, whether
    // cached or live in time.
    data class CollectedExtras(
        val extras: Map<AdNetwork, Bundle>,
        /** Refill targets whose slot was emptied by this request. */
        val emptiedSlots: Set<BidTokenRefillTarget>,
    )

    private val logger = CXLogger.forComponent("AdapterBidRequestExtrasCollector")

    /**
     * Collects bid request extras for [adUnitId] and [format]. Returns empty extras when no network is
     * eligible, otherwise the collected extras plus the slots to refill.
     */
    suspend fun collect(adUnitId: String, format: CloudXAdFormat): CollectedExtras? {
        val eligibleProviders = providers.filterKeys(::isEligible)
        /**
         * No network is contacted and no batch metric is recorded when nothing is eligible.
         */
        if (eligibleProviders.isEmpty()) return CollectedExtras(emptyMap(), emptySet())
        logger.i("Collecting bid request extras for: ${eligibleProviders.keys.map { it.networkName }.sorted().joinToString()}")

        /**
         * A monotonic mark is used so that wall-clock changes cannot skew the duration.
         */
        val start = TimeSource.Monotonic.markNow()

        val result = collectBidRequestExtras(
            eligibleProviders = eligibleProviders,
            adUnitId = adUnitId,
            adFormat = format,
        )
        /**
         * The batch metric is recorded only when collection returns normally. A thrown failure
         * skips it.
         */
        metricsTelemetryTracker?.track(
            TelemetryMetric.BidTokenCollectionAll(
                durationMs = start.elapsedNow().inWholeMilliseconds,
                networksRequested = eligibleProviders.size,
            ),
        )
        return result
    }

    /**
     * Collects extras from partners using prewarmed cached tokens when available and live providers otherwise.
     * The live batch is bounded by the widest batch timeout among those networks; cached results are retained
     * when that deadline expires.
     */
    private suspend fun collectBidRequestExtras(
        eligibleProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): CollectedExtras {
        // The set is created outside the try so the catch can still see the slots taken before a
        // failure.
        val emptiedSlots = mutableSetOf<BidTokenRefillTarget>()
        // When this call fails or is cancelled mid-fan-out, hand the slots already taken to the refiller.
        return try {
            collectWithTakenSlots(eligibleProviders, adUnitId, adFormat, emptiedSlots)
        } catch (t: Throwable) {
            // This runs on any Throwable, cancellation included. Slots emptied before the failure
            // still get refilled, and the caller never sees them because the throwable is
            // rethrown. The toSet copy is what gets passed, not the mutable set.
            if (emptiedSlots.isNotEmpty()) {
                abandonedTakeRefiller?.onBidRequestSent(emptiedSlots.toSet())
            }
            throw t
        }
    }

    private suspend fun collectWithTakenSlots(
        eligibleProviders: Map<AdNetwork, CloudXAdapterBidRequestExtrasProvider>,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        emptiedSlots: MutableSet<BidTokenRefillTarget>,
    ): CollectedExtras = coroutineScope {
        // Store takes run one after another before any live call starts. A network served here is
        // never asked live.
        val cachedExtras = eligibleProviders.keys.mapNotNull { network ->
            takeFromStore(network, adUnitId, adFormat, emptiedSlots)?.let { extras -> network to extras }
        }.toMap()

        val liveProviders = eligibleProviders.filterKeys { network -> network !in cachedExtras }
        // Fan out before awaiting so every partner is in flight at once; the batch deadline is the widest
        // per-network timeout across the live providers in this call.
        val liveCallsInFlight = liveProviders.map { (network, provider) ->
            network to async { collectLive(network, provider, adUnitId, adFormat)?.let { network to it } }
        }

        // The batch waits for its slowest-allowed network. With batch timeouts of 500 and 1200 ms,
        // the deadline is 1200 ms, and the 500 ms network has to stop itself through its own
        // bound. With no live providers, awaitAll on an empty list returns at once, so
        // Long.MAX_VALUE never applies.
        val deadlineMs =
            liveProviders.keys.maxOfOrNull { network -> batchTimeoutMsFor(network) } ?: Long.MAX_VALUE
        // When the deadline fires, the calls that already completed are still used; the rest are
        // dropped from this request and cancelled.
        val deadlineLiveExtras =
            withTimeoutOrNull(deadlineMs) { liveCallsInFlight.map { (_, call) -> call }.awaitAll() }
                ?: run {
                    // This is computed only to log which networks missed the deadline.
                    val dropped = liveCallsInFlight.filter { (_, call) -> !call.isCompleted }
                    logger.i(
                        "Bid token batch hit its ${deadlineMs}ms deadline, dropping from this request: " +
                            dropped.map { (network, _) -> network.networkName }.sorted().joinToString(),
                    )
                    // isCompleted is checked first, so getCompleted never meets a running call.
                    // Every call is then cancelled. Cancelling one that already finished changes
                    // nothing, so this stops only the dropped ones.
                    liveCallsInFlight.map { (_, call) -> if (call.isCompleted) call.getCompleted() else null }
                        .also { liveCallsInFlight.forEach { (_, call) -> call.cancel() } }
                }

        // The key sets never overlap, because live providers exclude every cached network.
        val completedExtras =
            cachedExtras +
                deadlineLiveExtras.filterNotNull().toMap()
        CollectedExtras(extras = completedExtras, emptiedSlots = emptiedSlots.toSet())
    }

    private fun isEligible(network: AdNetwork): Boolean = when {
        // The order matters: ready wins even if failed is also set, and a failed network is
        // skipped whatever its strategy.
        readiness.isReady(network) -> true
        readiness.isFailed(network) -> false
        !readiness.isStarted(network) -> false
        // Started but not ready yet: only `ON_INIT_START` networks are asked before init completes.
        strategyFor(network) == TokenStrategy.ON_INIT_START -> true
        else -> false
    }

    /**
     * Resolves the slot to refill for [network]: placement-scoped tokens use the requested ad unit,
     * format-scoped ones prefer the session ad unit, and all others use the session target, if any.
     */
    private fun refillTargetFor(
        network: AdNetwork,
        adUnitId: String,
        format: CloudXAdFormat,
    ): BidTokenRefillTarget? {
        val scope = network.bidTokenScope()
        if (scope.isPlacementScoped) {
            return BidTokenRefillTarget(network, adUnitId, format)
        }
        if (scope.isFormatScoped) {
            // A format-scoped token keeps the requested format but goes to the session ad unit
            // when there is one.
            val targetAdUnitId = sessionTokenTarget(network)?.first ?: adUnitId
            return BidTokenRefillTarget(network, targetAdUnitId, format)
        }
        // A network that is neither placement- nor format-scoped is refilled only when a session
        // target exists. Without one there is nothing to refill.
        val (sessionAdUnitId, sessionFormat) = sessionTokenTarget(network) ?: return null
        return BidTokenRefillTarget(network, sessionAdUnitId, sessionFormat)
    }

    /**
     * Takes a valid cached extras bundle for [network] when available. A refill target is registered when
     * the matching prewarm slot emptied, whether the bundle was fresh or stale.
     *
     * @return Cached extras bundle that can be used for this partner, or `null` otherwise.
     */
    private fun takeFromStore(
        network: AdNetwork,
        adUnitId: String,
        format: CloudXAdFormat,
        emptiedSlots: MutableSet<BidTokenRefillTarget>,
    ): Bundle? {
        val store = store ?: return null
        // Taking empties the slot. A STALE state with no bundle still empties it, so it is queued
        // for refill. A plain miss queues nothing.
        val (state, bundle) = store.takeWithState(network, adUnitId, format)
        if (bundle != null) {
            metricsTelemetryTracker?.track(TelemetryMetric.TokenStoreHit(networkId = network.networkName))
            logger.i("Serving prewarmed bid token for $network")
            refillTargetFor(network, adUnitId, format)?.let { emptiedSlots.add(it) }
            return bundle
        }
        val metric = when (state) {
            BidTokenStore.State.STALE -> {
                // Stale counts as an emptied slot as well, so a stale token gets replaced.
                refillTargetFor(network, adUnitId, format)?.let { emptiedSlots.add(it) }
                TelemetryMetric.TokenStoreStale(networkId = network.networkName)
            }
            else -> TelemetryMetric.TokenStoreMiss(networkId = network.networkName)
        }
        metricsTelemetryTracker?.track(metric)
        return null
    }

    /**
     * Collects one network's extras live. With a [BidTokenCollectionCoalescer], the call goes through it
     * bounded by [extrasTimeoutMsFor]; otherwise it delegates to [collectOne], which bounds by the regular
     * `timeoutsMs`.
     */
    private suspend fun collectLive(
        network: AdNetwork,
        provider: CloudXAdapterBidRequestExtrasProvider,
        adUnitId: String,
        format: CloudXAdFormat,
    ): Bundle? {
        // Copying to a local lets the null check smart-cast the property.
        val coalescer = coalescer
        if (coalescer == null) {
            // The timeout comes from the default parameter: the network's timeoutsMs entry, or
            // unbounded when there is none.
            return collectOne(network, provider, adUnitId, format).successOrNull()
        }
        return coalescer.collect(
            network,
            format,
            adUnitId,
            extrasTimeoutMsFor(network),
        ).successOrNull()
    }

    /**
     * Bounds one provider call by [timeoutMs]. [timeoutMs] defaults to the network's regular `timeoutsMs`
     * entry. A `null` timeout waits forever.
     *
     * @throws TimeoutCancellationException When an enclosing timeout cancels this collection; it is tracked first.
     */
    internal suspend fun collectOne(
        network: AdNetwork,
        provider: CloudXAdapterBidRequestExtrasProvider,
        adUnitId: String,
        format: CloudXAdFormat,
        timeoutMs: Long? = (timeoutsMs[network] ?: Long.MAX_VALUE),
    ): CXResult<Bundle> {
        // The mark is taken before the try so that a timeout from an enclosing scope still reports
        // the time spent.
        val startedAt = TimeSource.Monotonic.markNow()

        logger.i("Collecting bid request extras for $network")

        return try {
            collectOneTracked(network, provider, adUnitId, format, timeoutMs, startedAt)
        } catch (t: TimeoutCancellationException) {
            trackBidRequestExtrasCollection(
                network = network,
                durationMs = startedAt.elapsedNow().inWholeMilliseconds,
                error = CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT
                    .toFailure(message = "Bid token collection cancelled by an enclosing timeout")
                    .failureOrNull(),
            )
            throw t
        }
    }

    private suspend fun collectOneTracked(
        network: AdNetwork,
        provider: CloudXAdapterBidRequestExtrasProvider,
        adUnitId: String,
        format: CloudXAdFormat,
        timeoutMs: Long?,
        startedAt: TimeSource.Monotonic.ValueTimeMark,
    ): CXResult<Bundle> {
        // `withTimeoutOrNull` turns this call's own timeout into a failure result instead of an exception.
        val result = withTimeoutOrNull(timeoutMs ?: Long.MAX_VALUE) {
            // A network with no init data is sent an empty bundle.
            val bundle = bidderInitData[network] ?: Bundle.EMPTY
            awaitBidRequestExtras(provider, context, adUnitId, format, bundle, network)
        } ?: CloudXErrorCode.ADAPTER_BID_TOKEN_TIMEOUT.toFailure(
            message = timeoutMs?.let { "Bid token collection timed out after ${it}ms" }
                ?: "Bid token collection timed out with no timeout set",
        )

        // Only failures are logged, but every outcome is tracked below.
        val error = result.failureOrNull()
        if (error != null) {
            logger.e("Failed to collect bid request extras for $network: ${error.formattedMessage}", error.cause)
        }
        // Timeouts and provider failures are tracked here. A timeout from an enclosing scope is
        // tracked in collectOne instead.
        trackBidRequestExtrasCollection(
            network = network,
            durationMs = startedAt.elapsedNow().inWholeMilliseconds,
            error = error,
        )
        return result
    }

    /**
     * Runs the provider's extras call on the thread its
     * [CloudXAdapterBidRequestExtrasProvider.extrasThreadRequirement] asks for: the main thread for
     * [CloudXAdapterThreadRequirement.MAIN], the IO context for [CloudXAdapterThreadRequirement.BACKGROUND],
     * and the caller's thread otherwise.
     */
    private suspend fun awaitBidRequestExtras(
        provider: CloudXAdapterBidRequestExtrasProvider,
        context: android.content.Context,
        adUnitId: String,
        format: CloudXAdFormat,
        bundle: Bundle,
        network: AdNetwork,
    ): CXResult<Bundle> {
        val awaitExtras: suspend () -> CXResult<Bundle> = {
            suspendCancellableCoroutine { cont ->
                val listener = object : CloudXAdapterBidExtrasListener {
                    override fun onExtrasProvided(extras: Map<String, String>) {
                        // The first callback wins. The isActive guard makes repeated, late or
                        // post-cancellation callbacks no-ops instead of a second resume, which
                        // would throw.
                        if (cont.isActive) cont.resume(extras.toBundle().toSuccess())
                    }

                    override fun onExtrasProvided(extras: Bundle) {
                        if (cont.isActive) cont.resume(extras.toSuccess())
                    }

                    override fun onExtrasProvisionFailed(error: io.cloudx.sdk.CloudXError) {
                        if (cont.isActive) cont.resume(error.toFailure())
                    }
                }
                val params: CloudXAdapterBidExtrasParams = AdapterParamsFactory.createBidExtrasParams(
                    context = context,
                    adUnitId = adUnitId,
                    format = format,
                    bundle = bundle,
                    listener = listener,
                    loggerNamespace = "${network}BidRequestExtrasProvider",
                )
                try {
                    provider.provideExtras(params)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: LinkageError) {
                    if (cont.isActive) cont.resume(e.toCloudXError().toFailure())
                } catch (e: Exception) {
                    if (cont.isActive) cont.resume(e.toCloudXError().toFailure())
                }
            }
        }
        // Any other requirement runs on the caller's context.
        return when (provider.extrasThreadRequirement) {
            CloudXAdapterThreadRequirement.MAIN -> withMainContext { awaitExtras() }
            CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { awaitExtras() }
            else -> awaitExtras()
        }
    }

    /** Emits the per-adapter collection outcome together with the adapter's metadata. */
    private fun trackBidRequestExtrasCollection(
        network: AdNetwork,
        durationMs: Long,
        error: io.cloudx.sdk.CloudXError?,
    ) {
        // When metadata is missing, every version field is sent as null.
        val metadata = adapterMetadataResolver.metadataFor(network)
        metricsTelemetryTracker?.track(
            TelemetryMetric.BidTokenCollection(
                networkId = network.networkName,
                durationMs = durationMs,
                error = error?.toTelemetryError(),
                adapterVersion = metadata?.adapterVersion,
                networkSdkVersion = metadata?.networkSdkVersion,
                minimumSdkVersion = metadata?.minimumSdkVersion,
                adapterApiVersion = metadata?.adapterApiVersion,
            ),
        )
    }
}
