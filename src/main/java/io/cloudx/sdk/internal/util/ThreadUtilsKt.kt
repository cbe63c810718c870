/*
 * Suspending helpers that run a block on one of ThreadUtils' dispatchers and return its result to
 * the calling coroutine.
 */
@file:JvmName("ThreadUtilsKt")

package io.cloudx.sdk.internal.util

import androidx.annotation.RestrictTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
suspend fun <T> withMainContext(
    function: suspend CoroutineScope.() -> T,
): T {
    return withContext(ThreadUtils.MainDispatcher, function)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
suspend fun <T> withMainImmediateContext(
    function: suspend CoroutineScope.() -> T,
): T {
    // A caller already on the main thread runs the block without a new dispatch.
    return withContext(ThreadUtils.MainImmediateDispatcher, function)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
suspend fun <T> withIOContext(
    function: suspend CoroutineScope.() -> T,
): T {
    return withContext(ThreadUtils.IODispatcher, function)
}
