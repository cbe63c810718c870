@file:JvmName("CXNeftaServiceKt")

package io.cloudx.sdk.internal.nefta

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

/**
 * 30 minutes = 1,800,000 ms.
 */
internal val SESSION_TIMEOUT_MS: Long = 30.toDuration(DurationUnit.MINUTES).inWholeMilliseconds


/**
 * Observes [ProcessLifecycleOwner] and emits [Lifecycle.Event] values to a [callbackFlow] so the
 * SDK can react to app foregrounding (ON_START) and backgrounding (ON_STOP).
 *
 * [kotlinx.coroutines.Dispatchers.Main.immediate] is used so the LifecycleObserver is attached
 * on the main thread, as required by [ProcessLifecycleOwner].
 *
 * [Channel.BUFFERED] queues emitted events for the collector.
 * [awaitClose] removes the observer when the [callbackFlow] collector terminates.
 */
internal fun processLifecycleEvents(): Flow<Lifecycle.Event> = callbackFlow {
    val lifecycle = ProcessLifecycleOwner.get().lifecycle
    // trySend does not suspend. If the buffer is full, the event is dropped rather than blocking
    // the main thread.
    val observer = LifecycleEventObserver { _, event -> trySend(event) }
    lifecycle.addObserver(observer)
    // Keeps the producer alive until the collector is cancelled, for example by cancel() on the
    // service.
    awaitClose { lifecycle.removeObserver(observer) }
}.buffer(Channel.BUFFERED).flowOn(Dispatchers.Main.immediate)
