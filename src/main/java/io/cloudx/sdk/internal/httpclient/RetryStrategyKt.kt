/*
 * Runs an OkHttp request with retries driven by a RetryStrategy, on the IO context. Each attempt
 * runs in executeCall, which can be cancelled. Responses with 408, 429 or 5xx codes and
 * IOExceptions other than interrupted ones lead to another attempt after delayBeforeRetry. That
 * wait comes from a numeric Retry-After header if present, otherwise from the strategy. The last
 * attempt's response is returned even when its code is retryable, and an IOException on the last
 * attempt is rethrown.
 */
@file:JvmName("RetryStrategyKt")

package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private const val EXPONENTIAL_JITTER_DIVISOR = 10

private const val MAX_RETRY_AFTER_MS = 30_000L

private val logger: CloudXLogger = CXLogger.forComponent("HttpRetry")

suspend fun OkHttpClient.executeWithRetry(
    request: Request,
    strategy: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null
): Response = withIOContext {

    val maxAttempts = strategy.maxAttempts
    var lastException: IOException? = null

    repeat(maxAttempts) { attempt ->
        val isLastAttempt = attempt == maxAttempts - 1

        try {
            val response = executeCall(this@executeWithRetry, request, timeoutMs)

            // A returned response belongs to the caller, who must close it.
            if (!shouldRetry(response.code) || isLastAttempt) {
                return@withIOContext response
            }

            // Response will be discarded, close its body before retrying.
            val code = response.code
            // The header is read before close, because the response is discarded afterwards.
            val retryAfter = parseRetryAfter(response)
            response.close()

            delayBeforeRetry(strategy, attempt, code = code, retryAfterMs = retryAfter)

        } catch (e: java.io.InterruptedIOException) {
            // InterruptedIOException, which includes socket timeouts, is a subclass of
            // IOException, so this catch must come first; such failures end the loop without a
            // retry.
            throw e

        } catch (e: IOException) {
            lastException = e

            // There is no wait after the final failure, since no attempt follows.
            if (!isLastAttempt) {
                delayBeforeRetry(strategy, attempt)
            }
        }
    }

    if (maxAttempts > 1) logger.w("Request failed after $maxAttempts attempts")
    throw lastException!!
}

@Suppress("BlockingMethodInNonBlockingContext")
private suspend fun executeCall(
    client: OkHttpClient,
    request: Request,
    timeoutMs: Long?
): Response {
    val call = client.newCall(request.withFreshConnectionState())
    // Call.timeout bounds the whole call, not just connect or read.
    timeoutMs?.let { call.timeout().timeout(it, TimeUnit.MILLISECONDS) }
    return coroutineScope {
        // The blocking execute runs inside async so that await can be cancelled while the call is
        // still in flight.
        val deferred = async { call.execute() }
        try {
            deferred.await()
        } catch (e: CancellationException) {
            call.cancel()
            // If execute still completes after cancel, the late response is closed so its
            // connection is not leaked.
            deferred.invokeOnCompletion { cause ->
                if (cause == null) {
                    try {
                        deferred.getCompleted().close()
                    } catch (_: Throwable) {
                    }
                }
            }
            throw e
        }
    }
}

private suspend fun delayBeforeRetry(
    strategy: RetryStrategy,
    attempt: Int,
    code: Int? = null,
    retryAfterMs: Long? = null
) {
    val delayMs = calculateDelay(strategy, attempt, retryAfterMs)
    val reason = if (code != null) "HTTP $code" else "error"
    // Attempt is zero-based and the log names the next attempt, so after the first failure
    // (attempt 0) it prints 2.
    logger.d("Attempt ${attempt + 2}/${strategy.maxAttempts} after $reason, waiting ${delayMs}ms")
    delay(delayMs)
}

/**
 * Worked example for Exponential with base 500, attempt 3 and max 3000: 500*8=4000 is capped to
 * 3000, and the jitter falls in 0..300, giving 3000–3300 ms. Constant gives delayMs plus a random
 * value in [0, randomizationMs).
 */
private fun calculateDelay(strategy: RetryStrategy, attempt: Int, retryAfterMs: Long? = null): Long {
    // Server-specified delay takes priority over strategy-specified delay
    if (retryAfterMs != null) {
        return retryAfterMs
    }

    return when (strategy) {
        is RetryStrategy.Constant ->
            strategy.delayMs + if (strategy.randomizationMs > 0) {
                Random.nextLong(strategy.randomizationMs)
            } else 0

        is RetryStrategy.Exponential -> {
            val exponentialDelay = strategy.baseDelayMs * 2.0.pow(attempt).toLong()
            val cappedDelay = min(exponentialDelay, strategy.maxDelayMs)
            val jitter = Random.nextLong(cappedDelay / EXPONENTIAL_JITTER_DIVISOR + 1)
            cappedDelay + jitter
        }

        RetryStrategy.None -> 0L
    }
}

/**
 * Parse the Retry-After header from a response. Excludes the HTTP-date format.
 * Return `null` if the header is absent or unparseable.
 * Value capped at MAX_RETRY_AFTER_MS.
 */
private fun parseRetryAfter(response: Response): Long? {
    val header = response.header("Retry-After") ?: return null

    header.toLongOrNull()?.let {
        // The header is in seconds: "5" becomes 5000 ms, while "120" becomes 120000 and is capped
        // to 30000.
        val ms = it * 1000
        val capped = ms.coerceAtMost(MAX_RETRY_AFTER_MS)
        logger.d("Using Retry-After header: ${header}s")
        return capped
    }

    logger.d("Ignoring unparseable Retry-After: $header")
    return null
}

private fun shouldRetry(code: Int) = code in 500..599 || code == 429 || code == 408
