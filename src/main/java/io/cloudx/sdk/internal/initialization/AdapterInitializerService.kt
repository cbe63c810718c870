/*
 * Resolves adapter factories for the configured bidders, starts each adapter's initializer, and
 * reports readiness and telemetry. resolveAndInitialize resolves the factories on IO and passes
 * them to an optional callback. It then runs initializeAdapters and records one total-duration
 * metric. initializeAdapters launches each init in backgroundScope, and a per-network async waits
 * until that init completes or the bidder's soft timeout passes; ON_INIT_START networks do that
 * wait in the background instead, so they never hold up the caller. The registry is marked started
 * before each launch and ready or failed afterwards, and awaitAdapterInit turns the adapter's
 * listener callbacks into a suspend result.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.TokenStrategy
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.time.TimeSource
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Init jobs run in backgroundScope rather than the caller's scope, so cancelling or returning from
 * resolveAndInitialize does not cancel adapter initialization already in flight.
 */
internal class AdapterInitializerService(
    private val adapterResolver: AdapterFactoryResolver = AdapterFactoryResolver(),
    private val backgroundScope: CoroutineScope = ThreadUtils.createIOScope(AdapterInitializerService::class.simpleName!!),
    private val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.getInstance(),
) {
    private val logger = CXLogger.forComponent("AdapterInitializerService")

    /**
     * A resolution failure is returned unchanged and no adapter is started. On success, the
     * factories are returned only after every gating init has finished or passed its soft
     * deadline.
     */
    suspend fun resolveAndInitialize(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        metricsTracker: MetricsTelemetryTracker,
        eventTracker: EventTelemetryTracker,
        registry: AdapterReadinessRegistry,
        testMode: Boolean,
        onFactoriesResolved: ((AdapterFactories) -> Unit)? = null,
        onInitTriggered: ((AdNetwork) -> Unit)? = null,
    ): CXResult<AdapterFactories> {
        val factories = withIOContext {
            adapterResolver.resolveAdapterFactories(
                needed = bidders.keys,
                metricsTracker = metricsTracker,
            )
        }
        if (factories is CXResult.Failure) return factories

        val resolved = factories.requireSuccess()
        onFactoriesResolved?.invoke(resolved)

        // Counts networks that have an initializer and also appear in bidders, not successful
        // inits; for example, bidders A, B, C with initializers for A, B, D gives 2.
        val adaptersInited = resolved.initializers.count { it.key in bidders }

        // The mark is taken after factory resolution, so durationMs covers only the initialization
        // phase.
        val time = TimeSource.Monotonic.markNow()
        initializeAdapters(
            context = context,
            bidders = bidders,
            factories = resolved,
            metricsTracker = metricsTracker,
            eventTracker = eventTracker,
            registry = registry,
            testMode = testMode,
            onInitTriggered = onInitTriggered,
        )
        metricsTracker.track(
            TelemetryMetric.AdapterInitAll(
                adaptersInited = adaptersInited,
                durationMs = time.elapsedNow().inWholeMilliseconds,
            )
        )

        return resolved.toSuccess()
    }

    private suspend fun initializeAdapters(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        factories: AdapterFactories,
        metricsTracker: MetricsTelemetryTracker,
        eventTracker: EventTelemetryTracker,
        registry: AdapterReadinessRegistry,
        testMode: Boolean,
        onInitTriggered: ((AdNetwork) -> Unit)?,
    ) {
        val initializers = factories.initializers

        logger.i("Initializing adapters for: ${bidders.keys.map { it.networkName }.sorted().joinToString()}")

        // A network missing from bidders falls back to AFTER_INIT, which matters for the partition
        // below, since the registry may report networks that this call never started.
        fun strategyFor(network: AdNetwork) =
            bidders[network]?.tokenStrategy ?: TokenStrategy.AFTER_INIT

        // coroutineScope does not return until every async child has finished, and it also hosts
        // the in-progress logging once they have.
        coroutineScope {
            bidders.map { (network, bidder) ->
                val initializer = initializers[network] ?: run {
                    logger.w("No initializer found for $network")
                    return@map null
                }

                async {
                    val time = TimeSource.Monotonic.markNow()

                    val softTimeoutMs = bidder.softInitTimeoutMs

                    logger.i("Initializing adapter for $network (softTimeoutMs=$softTimeoutMs)")

                    // Completed only by the launched block below, after the registry and telemetry
                    // updates, so the select can tell completion apart from the soft deadline.
                    val result = CompletableDeferred<Unit>()

                    // Start init in the background
                    // Fly & forget
                    registry.markStarted(network)
                    // The registry is marked started and the callback fires before the init job is
                    // launched, so any observer sees the network as started before it can become
                    // ready or failed.
                    onInitTriggered?.invoke(network)

                    // Launched outside the coroutineScope, so hitting the soft timeout only stops
                    // the wait and never cancels the init itself.
                    backgroundScope.launch {
                        val r = awaitAdapterInit(initializer, context, bidder.initData, testMode, network)

                        when (r) {
                            is CXResult.Success -> registry.markReady(network)
                            is CXResult.Failure -> registry.markFailed(network)
                        }

                        // failureOrNull is null on success, so only failures are logged and passed
                        // on as a telemetry error.
                        val error = r.failureOrNull()

                        if (error != null) {
                            logger.e(
                                message = "Failed to initialize adapter for $network: ${error.formattedMessage}",
                                throwable = error.cause,
                            )
                        }

                        trackAdapterInit(
                            metricsTracker = metricsTracker,
                            eventTracker = eventTracker,
                            network = network,
                            elapsedMs = time.elapsedNow().inWholeMilliseconds,
                            error = error,
                        )

                        result.complete(Unit)
                    }

                    // Kept as a lambda so the same wait can run inline for gating networks or
                    // inside backgroundScope for ON_INIT_START ones.
                    val softDeadlinePassedBlock: suspend () -> Unit = {
                        select {
                            result.onAwait {
                                // Completed before soft timeout (success or failure).
                                // Already logged/notified inside the launched block above.
                            }
                            // Only a metric is emitted here, with version fields left null when no
                            // metadata is found; the registry keeps whatever state the init later
                            // sets.
                            onTimeout(softTimeoutMs) {
                                // Soft deadline expired: emit a timeout signal. We do NOT stop the
                                // in-flight init (it is allowed to keep going past this window) and
                                // we do NOT force-flip the readiness flag.
                                val adapterMetadata = adapterMetadataResolver.metadataFor(network)
                                metricsTracker.track(
                                    TelemetryMetric.AdapterInitSoftTimeout(
                                        adapterNetworkName = network.networkName,
                                        softTimeoutMs = softTimeoutMs,
                                        adapterVersion = adapterMetadata?.adapterVersion,
                                        networkSdkVersion = adapterMetadata?.networkSdkVersion,
                                        minimumSdkVersion = adapterMetadata?.minimumSdkVersion,
                                        adapterApiVersion = adapterMetadata?.adapterApiVersion,
                                    ),
                                )
                            }
                        }
                    }

                    // onInitStart adapters never gate the SDK on init (that is what onInitStart means).
                    // Use fire & forget semantics
                    if (strategyFor(network) == TokenStrategy.ON_INIT_START) {
                        logger.i("$network is onInitStart, not gating SDK init on its adapter")
                        // The async returns at once here, so awaitAll does not wait on this
                        // network, but the soft-timeout metric can still fire later from the
                        // background.
                        backgroundScope.launch {
                            softDeadlinePassedBlock.invoke()
                        }
                    } else {
                        // blocks SDK init until the adapter finishes or the soft deadline passes
                        softDeadlinePassedBlock.invoke()
                    }
                }
            }
                .filterNotNull()
                .awaitAll()

            // After awaitAll, whatever the registry still reports as in progress is split by
            // strategy only for logging. ON_INIT_START entries are expected and logged at info
            // level, while AFTER_INIT entries outran their soft deadline and are logged as a
            // warning.
            val (onInitStartInProgress, afterInitInProgress) = registry.inProgress().partition {
                strategyFor(it) == TokenStrategy.ON_INIT_START
            }

            if (onInitStartInProgress.isNotEmpty()) {
                logger.i(
                    "Init complete; onInitStart adapters still initializing: " +
                        onInitStartInProgress.map { it.networkName }.sorted().joinToString(),
                )
            }

            if (afterInitInProgress.isNotEmpty()) {
                logger.w(
                    "Init complete; afterInit adapters still initializing past soft deadline: " +
                        afterInitInProgress.map { it.networkName }.sorted().joinToString(),
                )
            }
        }
    }

    /**
     * Bridges the adapter's callback-based initialize into a single suspend CXResult. The isActive
     * checks ignore a second callback, or one that arrives after cancellation, because resuming
     * the continuation twice would throw.
     */
    private suspend fun awaitAdapterInit(
        initializer: CloudXAdapterInitializer,
        context: Context,
        serverExtras: Bundle?,
        testMode: Boolean,
        network: AdNetwork,
    ): CXResult<Unit> {
        val block = suspend {
            suspendCancellableCoroutine<CXResult<Unit>> { continuation ->
                val params = AdapterParamsFactory.createInitParams(
                    context = context,
                    serverExtras = serverExtras,
                    testMode = testMode,
                    listener = object : CloudXAdapterInitListener {
                        override fun onInitialized() {
                            if (continuation.isActive) {
                                continuation.resume(Unit.toSuccess())
                            }
                        }

                        override fun onInitializationFailed(error: CloudXError) {
                            if (continuation.isActive) {
                                continuation.resume(error.toFailure())
                            }
                        }
                    },
                    logTag = "${network}AdapterInitializer",
                )
                // A synchronous exception from initialize becomes a failure result instead of
                // escaping the coroutine. CancellationException is rethrown so cancellation still
                // propagates.
                try {
                    initializer.initialize(params)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (continuation.isActive) {
                        continuation.resume(e.toCloudXError().toFailure())
                    }
                }
            }
        }
        // The adapter declares which thread its initializer needs; any other value runs the block
        // on the current dispatcher, which here is backgroundScope's.
        return when (initializer.initThreadRequirement) {
            CloudXAdapterThreadRequirement.MAIN -> withMainContext { block() }
            CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { block() }
            else -> block()
        }
    }

    /**
     * Sends exactly one AdapterInit metric per attempt, carrying the error only on failure, and an
     * error event only for failures, with the cause's stack trace when there is one.
     */
    private fun trackAdapterInit(
        metricsTracker: MetricsTelemetryTracker,
        eventTracker: EventTelemetryTracker,
        network: AdNetwork,
        elapsedMs: Long,
        error: CloudXError?,
    ) {
        // Metadata may be absent, in which case every version field in the metric is null.
        val meta = adapterMetadataResolver.metadataFor(network)

        metricsTracker.track(
            TelemetryMetric.AdapterInit(
                adapterNetworkName = network.networkName,
                durationMs = elapsedMs,
                error = error?.toTelemetryError(),
                adapterVersion = meta?.adapterVersion,
                networkSdkVersion = meta?.networkSdkVersion,
                minimumSdkVersion = meta?.minimumSdkVersion,
                adapterApiVersion = meta?.adapterApiVersion,
            )
        )

        if (error != null) {
            eventTracker.trackError(
                message = "Adapter initialization failed: ${network.networkName} - ${error.formattedMessage}",
                details = error.cause?.stackTraceToString(),
            )
        }
    }
}
