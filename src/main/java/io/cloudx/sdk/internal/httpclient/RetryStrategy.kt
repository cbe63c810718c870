package io.cloudx.sdk.internal.httpclient

/** How [executeWithRetry] spaces and bounds its attempts. */
sealed class RetryStrategy(val maxAttempts: Int) {
    /** One attempt, no retry. */
    data object None : RetryStrategy(1)

    data class Constant(val delayMs: Long, val randomizationMs: Long = 0L, val attempts: Int) : RetryStrategy(attempts)

    data class Exponential(val baseDelayMs: Long, val maxDelayMs: Long, val attempts: Int) : RetryStrategy(attempts)
}
