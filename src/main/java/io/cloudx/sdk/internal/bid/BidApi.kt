/*
 * Sends one auction request and turns the HTTP outcome into a CXResult. If an override loader
 * returns a string, that string is parsed instead, and nothing is sent. Otherwise the POST carries
 * the bid type and the auction id as tags. It runs on the IO context with the retry strategy
 * chosen from maxRetries. Each status code or IO exception becomes its own CloudXErrorCode. Only a
 * successful result also reports the bid request to telemetry.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The auction client: POSTs the bid request to the config's auction endpoint (Bearer app key)
 * and parses the answer. 408/429/5xx are retried up to [maxRetries] times; 204 is an empty
 * auction (no fill).
 */
internal class BidApi(
    context: Context,
    private val endpointUrl: String,
    private val timeoutMs: Int,
    private val maxRetries: Int,
    private val eventTelemetryTracker: EventTelemetryTracker? = null,
    private val bidResponseOverrideLoader: BidResponseOverrideLoader? = null,
    private val httpClient: OkHttpClient = CloudXHttpClient.clientFor(context, endpointUrl),
) {
    private val logger = CXLogger.forComponent("BidApi")

    /**
     * An override is used only when the loader returns a String; any other value falls through to
     * the real request. The override path sends nothing and reports no bid-request telemetry, and
     * a body that fails to parse becomes NETWORK_INVALID_RESPONSE.
     */
    suspend operator fun invoke(appKey: String, auctionId: String, bodyJson: String): CXResult<BidResponse> {
        (bidResponseOverrideLoader?.loadBidResponseOverride() as? String)?.let { override ->
            logger.w("Using bid response override")
            return runCatching { CXResult.Success(jsonToBidResponse(override)) }
                .getOrElse { CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(cause = it) }
        }
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .post(bodyJson.toRequestBody(JSON_MEDIA_TYPE))
            .tag(CXRequestType::class.java, CXRequestType.BID)
            .tag(TelemetryAuctionContext::class.java, TelemetryAuctionContext(auctionId = auctionId))
            .build()
        // The last argument counts attempts, the first one included. So maxRetries 2 gives 3
        // attempts, with delays starting at 200 ms and capped at 2,000 ms. A maxRetries of zero or
        // below means a single attempt.
        val strategy = if (maxRetries > 0) RetryStrategy.Exponential(RETRY_BASE_DELAY_MS, RETRY_MAX_DELAY_MS, maxRetries + 1)
        else RetryStrategy.None
        val result: CXResult<BidResponse> = withIOContext {
            try {
                // The use block closes the response on every path. The body is read in full before
                // the status code is checked, so error messages can include it, and a missing body
                // becomes an empty string.
                httpClient.executeWithRetry(request, strategy, timeoutMs.toLong()).use { response ->
                    val body = response.body?.string().orEmpty()
                    when (response.code) {
                        200 -> runCatching { CXResult.Success(jsonToBidResponse(body)) }
                            .getOrElse { CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(it.message, it) }
                        // A 204 response has no body to parse. It becomes a response for the
                        // requested auction id with no bids, and CXAdLoader reports that as
                        // NO_FILL.
                        204 -> CXResult.Success(BidResponse(auctionId, emptyList()))
                        // This branch must come before the 400..499 range, because when takes the
                        // first branch that matches. If it came later, 429 would be reported as a
                        // generic client error.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $body")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $body")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $body")
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is passed on rather than turned into a network failure, so a
                // cancelled load stops instead of returning an error.
                throw e
            } catch (e: InterruptedIOException) {
                // This catch must come before the IOException catch, because
                // InterruptedIOException, and socket timeouts with it, is a subclass of
                // IOException. Only in this order is NETWORK_TIMEOUT kept apart from
                // NETWORK_ERROR.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            }
        }
        // Only successes are reported, and a 204 empty auction counts as one; HTTP errors and
        // exceptions send no bid-request telemetry.
        if (result is CXResult.Success) {
            eventTelemetryTracker?.trackBidRequest(TelemetryAuctionContext(auctionId = auctionId), result.value.auctionPayload)
        }
        return result
    }

    private companion object {
        const val RETRY_BASE_DELAY_MS = 200L
        const val RETRY_MAX_DELAY_MS = 2_000L
    }
}

/** Picks the bid-response override loader (debug builds may answer auctions from a file). */
internal object BidResponseOverrideLoaderFactory {
    /**
     * Every context gets a ConfigurableBidResponseOverrideLoader. BidApi uses an override only
     * when that loader returns a string.
     */
    fun create(context: Context): BidResponseOverrideLoader = ConfigurableBidResponseOverrideLoader(context)
}
