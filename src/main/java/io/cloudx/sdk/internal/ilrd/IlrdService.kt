/*
 * Merges ILRD events from every platform provider into one shared stream. subscribe starts a
 * collector on the scope for each provider, then subscribes that provider; a failed subscription
 * cancels its collector and logs a warning. unsubscribe asks each provider to stop and only logs
 * failures.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Coordinates ILRD provider subscription and forwards provider events through one stream.
 *
 * Collection of each provider's events starts before the provider is subscribed and is
 * cancelled if the subscription fails.
 */
internal class IlrdService(
    private val providers: Map<IlrdProvider.Platform, IlrdProvider>,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("IlrdService")
) {
    companion object {
        private const val TAG = "IlrdService"
    }

    private val logger: CloudXLogger = CXLogger.forComponent(TAG)
    /**
     * Default MutableSharedFlow has no replay or buffer, so emit suspends until current collectors
     * take the event, and events emitted while nobody collects events are dropped.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()

    /**
     * Shared view over events from all successfully subscribed providers.
     */
    val events: SharedFlow<IlrdProviderEvent> = _events.asSharedFlow()

    fun subscribe(): CXResult<Unit> {
        var anySuccess = false

        // UNDISPATCHED runs the coroutine at once up to its first suspension inside collect, so
        // the collector is attached before provider.subscribe() can emit anything.
        providers.values.forEach { provider ->
            val collectJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                provider.events.collect { event ->
                    _events.emit(event)
                }
            }
            when (val result = provider.subscribe()) {
                is CXResult.Success -> {
                    anySuccess = true
                }
                is CXResult.Failure -> {
                    collectJob.cancel()
                    logger.w("ILRD provider ${provider.platform} failed to subscribe: ${result.error.formattedMessage}")
                }
            }
        }

        // An empty providers map leaves anySuccess false, so it yields the failure too; one
        // success among many failures still returns success.
        return if (anySuccess) Unit.toSuccess()
        else CloudXErrorCode.INTERNAL_ERROR.toFailure("All ILRD providers failed to subscribe")
    }

    /**
     * A failing provider does not stop the rest from being asked to unsubscribe.
     */
    fun unsubscribe() {
        providers.values.forEach { provider ->
            when (val result = provider.unsubscribe()) {
                is CXResult.Success -> { /* no-op */ }
                is CXResult.Failure -> logger.w("ILRD provider ${provider.platform} failed to unsubscribe: ${result.error.formattedMessage}")
            }
        }
    }
}
