/*
 * Looks up initializer factories for the configured mediator names on the resolver dispatcher,
 * then starts every configured mediator's initialization at once and waits for all of them. Each
 * init is a callback API turned into a suspending call, runs on the thread the initializer asks
 * for, and may be capped by a per-mediator hard timeout. Every outcome is written to the shared
 * readiness registry as ready or failed. Telemetry is sent for each mediator and once for the
 * whole batch, and the resolved factories are returned to the caller.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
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
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Resolves mediator factories and initializes each configured mediator, updating
 * [MediatorReadinessRegistry] entries as each init completes (success or failure). Emits telemetry
 * timing and version metadata per mediator.
 */
internal class MediatorInitializerService(
    private val factoryResolver: MediatorFactoryResolver = MediatorFactoryResolver(),
    private val metadataResolver: MediatorMetadataResolver = MediatorMetadataResolver.instance,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val resolverDispatcher: CoroutineDispatcher = ThreadUtils.IODispatcher,
    private val logger: CloudXLogger = CXLogger.forComponent("MediatorInitializerService"),
) {

    /**
     * Returns only after every mediator's attempt has finished. Init failures and timeouts are
     * recorded in the registry and telemetry rather than thrown, so one failing mediator does not
     * stop the others.
     */
    suspend fun resolveAndInitialize(
        context: Context,
        mediators: List<Config.Mediator>,
        readinessRegistry: MediatorReadinessRegistry,
        isDebug: Boolean,
        metricsTracker: MetricsTelemetryTracker,
        eventTracker: EventTelemetryTracker,
    ): MediatorFactories {
        // Names are deduplicated for resolution, but the map below starts one init per list entry,
        // so a name listed twice is initialized twice.
        val resolved = withContext(resolverDispatcher) {
            factoryResolver.resolveMediatorFactories(mediators.map { it.mediatorName }.toSet())
        }
        // The clock starts after resolution, so the MediatorInitAll duration covers only the init
        // phase and not factory lookup.
        val resolveStartMs = timeProvider.uptimeMillis()
        // Number of resolved initializers that belong to a configured mediator.
        val resolvedCount = resolved.initializers.keys.count { name -> mediators.any { it.mediatorName == name } }

        // coroutineScope suspends until all async children complete; if one throws, its siblings
        // are cancelled and the exception reaches the caller.
        coroutineScope {
            mediators
                .map { mediator ->
                    async {
                        initializeModule(
                            context = context,
                            mediator = mediator,
                            initializer = resolved.initializers[mediator.mediatorName],
                            registry = readinessRegistry,
                            isDebug = isDebug,
                            metricsTracker = metricsTracker,
                            eventTracker = eventTracker,
                        )
                    }
                }
                .awaitAll()
        }

        val durationMs = timeProvider.uptimeMillis() - resolveStartMs
        metricsTracker.track(
            TelemetryMetric.MediatorInitAll(
                durationMs = durationMs,
                resolvedCount = resolvedCount,
            )
        )

        return resolved
    }

    /**
     * Runs one mediator's init and records the result. A mediator with no resolved initializer is
     * marked failed and returns early, so it sends no MediatorInit metric and no error event.
     */
    private suspend fun initializeModule(
        context: Context,
        mediator: Config.Mediator,
        initializer: CloudXMediatorInitializer?,
        registry: MediatorReadinessRegistry,
        isDebug: Boolean,
        metricsTracker: MetricsTelemetryTracker,
        eventTracker: EventTelemetryTracker,
    ) {
        val name = mediator.mediatorName

        if (initializer == null) {
            val err = CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
                "No initializer found for $name mediator"
            )
            logger.e(err.message)
            registry.markFailed(name)
            return
        }

        val moduleStartMs = timeProvider.uptimeMillis()
        val hardInitTimeoutMs = mediator.hardInitTimeoutMs
        logger.i("Initializing mediator for $name (hardTimeoutMs=${hardInitTimeoutMs ?: "none"})")

        // With no hard timeout this waits as long as the mediator takes to call back.
        val result = if (hardInitTimeoutMs == null) {
            awaitInitialization(initializer, context, mediator.initData, isDebug, name)
        } else {
            // awaitInitialization always yields a non-null result, so null here means only the
            // timeout fired. For example, with hardInitTimeoutMs = 3000 and no callback within 3
            // s, the inner coroutine is cancelled and a failure reading "timed out after 3000ms"
            // is used.
            withTimeoutOrNull(hardInitTimeoutMs.toLong()) {
                awaitInitialization(initializer, context, mediator.initData, isDebug, name)
            } ?: CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
                "$name mediator initialization timed out after ${hardInitTimeoutMs.toLong()}ms"
            ).toFailure()
        }

        when (result) {
            is CXResult.Success -> {
                registry.markReady(name)
                logger.i("Initialized mediator for $name")
            }
            is CXResult.Failure -> {
                registry.markFailed(name)
                val err = result.error
                logger.e("Failed to initialize mediator for $name: ${err.formattedMessage}", err.cause)
            }
        }

        // Measured after the registry update, so a timed-out mediator reports roughly its full
        // timeout as duration.
        val durationMs = timeProvider.uptimeMillis() - moduleStartMs
        val versionMetadata = metadataResolver.metadataFor(name)
        // A null error means success; only failures get the extra error event below, with the
        // cause's stack trace when there is one.
        val error = (result as? CXResult.Failure)?.error

        metricsTracker.track(
            TelemetryMetric.MediatorInit(
                mediatorName = name,
                durationMs = durationMs,
                error = error?.toTelemetryError(),
                adapterVersion = versionMetadata?.mediatorVersion,
                sdkVersion = versionMetadata?.mediatorSdkVersion,
                sdkMinVersion = versionMetadata?.minimumSdkVersion,
                adapterApiVersion = versionMetadata?.mediatorApiVersion,
            )
        )
        if (error != null) {
            eventTracker.trackError(
                message = "Mediator initialization failed: $name - ${error.formattedMessage}",
                details = error.cause?.stackTraceToString(),
            )
        }
    }

    /**
     * Bridges the listener-based initializer into a suspending call that returns a success or
     * failure result.
     */
    private suspend fun awaitInitialization(
        initializer: CloudXMediatorInitializer,
        context: Context,
        initData: Bundle,
        isDebug: Boolean,
        moduleName: String,
    ): CXResult<Unit> {
        val block: suspend () -> CXResult<Unit> = {
            suspendCancellableCoroutine { cont ->
                val completed = AtomicBoolean(false)
                // Completes the coroutine exactly once, whichever callback or failure arrives first.
                fun complete(result: CXResult<Unit>) {
                    // The isActive check drops callbacks that arrive after a timeout has cancelled
                    // the wait. The compareAndSet lets only the first of several signals resume
                    // the continuation, for example a success callback followed by a thrown
                    // exception, or both callbacks firing.
                    if (!cont.isActive || !completed.compareAndSet(false, true)) return
                    cont.resumeWith(Result.success(result))
                }

                val listener = object : CloudXMediatorInitListener {
                    override fun onInitialized(extras: Bundle) {
                        complete(Unit.toSuccess())
                    }
                    override fun onInitializationFailed(error: CloudXError, extras: Bundle) {
                        complete(CXResult.Failure(error))
                    }
                }

                val params = MediatorParamsFactory.createInitParams(
                    context = context,
                    serverExtras = initData,
                    debug = isDebug,
                    listener = listener,
                    component = "${moduleName}MediatorInitializer",
                )
                // A synchronous throw from initialize becomes a failure result; an asynchronous
                // failure arrives later through the listener.
                try {
                    initializer.initialize(params)
                } catch (e: CancellationException) {
                    // A CancellationException from the initializer while this coroutine is still
                    // active is treated as an init failure. If the coroutine was really cancelled,
                    // it is rethrown so cancellation propagates.
                    if (cont.isActive) complete(toInitializationFailure(e)) else throw e
                } catch (e: LinkageError) {
                    complete(toInitializationFailure(e))
                } catch (e: Exception) {
                    complete(toInitializationFailure(e))
                }
            }
        }

        // Reading the thread requirement can fail the same way, in which case the init fails
        // before any thread switch.
        val threadRequirement = try {
            initializer.getInitThreadRequirement()
        } catch (e: LinkageError) {
            return toInitializationFailure(e)
        } catch (e: Exception) {
            return toInitializationFailure(e)
        }

        // Run the initialize call itself on the declared thread.
        return when (threadRequirement) {
            // Any requirement other than MAIN or BACKGROUND runs the block in the caller's current
            // context.
            CloudXMediatorThreadRequirement.MAIN -> withMainContext { block() }
            CloudXMediatorThreadRequirement.BACKGROUND -> withIOContext { block() }
            else -> block()
        }
    }

    /**
     * Falls back to the exception's class name when it has no message; for example, a bare
     * NullPointerException gives "Mediator initializer threw: NullPointerException", and the
     * throwable is kept as the cause.
     */
    private fun toInitializationFailure(error: Throwable): CXResult<Unit> =
        CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toCloudXError(
            "Mediator initializer threw: ${error.message ?: error::class.java.simpleName}",
            error
        ).toFailure()
}
