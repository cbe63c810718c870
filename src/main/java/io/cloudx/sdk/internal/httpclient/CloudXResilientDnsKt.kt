/*
 * Runs block, wrapping its value or any thrown Exception in Result.
 */
package io.cloudx.sdk.internal.httpclient

inline fun <T> resolveCatching(block: () -> T): Result<T> =
    try {
        Result.success(block())
    } catch (e: Exception) {
        Result.failure(e)
    }
