/*
 * Turns process lifecycle callbacks into a cold Flow. Each collector registers its own observer,
 * which pushes events into a buffered channel, and that observer is removed when collection ends.
 * flowOn keeps registration on the main thread.
 */
package io.cloudx.sdk.internal.common.service

import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

/**
 * Provides process lifecycle events.
 * [Event.ON_START] and [Event.ON_STOP] represent app foreground and background respectively.
 * Emissions happen only on [kotlinx.coroutines.Dispatchers.Main]
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun processLifecycleEvents(): Flow<Event> = callbackFlow {
  // A newly added observer is first replayed the events up to the current state, so a collector
  // starting while the app is in the foreground sees ON_CREATE and then ON_START.
  val lifecycle = ProcessLifecycleOwner.get().lifecycle
  // The observer callback cannot suspend, so trySend enqueues without waiting.
  val observer = LifecycleEventObserver { _, event -> trySend(event) }
  lifecycle.addObserver(observer)
  // Without this removal, the observer would stay registered with the process lifecycle after the
  // collector is cancelled.
  awaitClose {
    lifecycle.removeObserver(observer)
  }
}.buffer(Channel.BUFFERED).flowOn(Dispatchers.Main.immediate)
