/*
 * Sends telemetry through the SDK's HTTP client. postTelemetry makes an authenticated JSON POST
 * and maps every outcome to a CXResult instead of throwing. EventTelemetryApi wraps it with an
 * exponential strategy for event arrays, while MetricsTelemetryApi sends one JSON object with the
 * default strategy; through the two aliases, it also serves remote logs and crash reports. The
 * remaining types list the event endpoints a config enables and how an unsent event is kept as one
 * line.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * POSTs a JSON body to a telemetry endpoint with the app key as Bearer token. 2xx is success;
 * 408/429/5xx and I/O errors are retried per [strategy]; the HTTP status picks the error code.
 */
internal suspend fun postTelemetry(
    context: Context,
    appKey: String,
    url: String,
    body: String,
    strategy: RetryStrategy = RetryStrategy.None,
): CXResult<Unit> = withIOContext {
    val request = Request.Builder()
        .url(url)
        .withBearerAuth(appKey)
        .post(body.toRequestBody(JSON_MEDIA_TYPE))
        .build()
    try {
        // use closes the response once its status has been mapped. The 429 branch comes before the
        // 4xx range because when takes the first match, and 1xx and 3xx codes fall through to the
        // generic network error.
        CloudXHttpClient.clientFor(context, url).executeWithRetry(request, strategy).use { response ->
            when (response.code) {
                in 200..299 -> CXResult.Success(Unit)
                429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}")
                in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}")
                else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}")
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the calling coroutine is not turned into a failure result.
        throw e
    } catch (e: InterruptedIOException) {
        // InterruptedIOException is caught before IOException because it is a subclass, so
        // timeouts surface as NETWORK_TIMEOUT.
        CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
    } catch (e: IOException) {
        CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
    } catch (e: Exception) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
    }
}

/** Sends event batches (a JSON array) with exponential retry. */
internal class EventTelemetryApi(
    private val context: Context,
    private val appKey: String,
    private val maxRetries: Int,
    private val retryBaseDelayMs: Long,
) {
    /**
     * The body is all the events serialized as one JSON array.
     */
    suspend fun post(url: String, events: List<JSONObject>): CXResult<Unit> = postTelemetry(
        context, appKey, url, JSONArray(events).toString(),
        RetryStrategy.Exponential(retryBaseDelayMs, MAX_RETRY_DELAY_MS, maxRetries + 1),
    )

    private companion object {
        const val MAX_RETRY_DELAY_MS = 30_000L
    }
}

/** Sends one JSON body: a metric batch, a remote-log batch or a cached crash report. */
internal class MetricsTelemetryApi(private val context: Context, private val appKey: String) {
    /**
     * No strategy is passed, so postTelemetry's default RetryStrategy.None applies.
     */
    suspend fun post(url: String, body: JSONObject): CXResult<Unit> = postTelemetry(context, appKey, url, body.toString())
}

/**
 * The remote log and crash trackers use this same class, so their posts behave exactly like metric
 * posts.
 */
internal typealias RemoteLogTelemetryApi = MetricsTelemetryApi
internal typealias CrashTelemetryApi = MetricsTelemetryApi

/** The event endpoints of a config; a null one means that event is not sent. */
internal data class EventTelemetryEndpoints(
    val init: String?,
    val bidReq: String?,
    val loadSuccess: String?,
    val loss: String?,
    val orchestratorSelection: String?,
    val impression: String?,
    val click: String?,
    val reward: String?,
    val error: String?,
    val adRevenue: String?,
    val gamAuctionResult: String?,
) {
    companion object {
        /**
         * Copies each of the eleven endpoint URLs from the config one to one; a null URL stays
         * null.
         */
        fun create(config: Config) = EventTelemetryEndpoints(
            init = config.sdkInitEndpointUrl,
            bidReq = config.sdkBidReqEndpointUrl,
            loadSuccess = config.sdkLoadSuccessEndpointUrl,
            loss = config.sdkLossEndpointUrl,
            orchestratorSelection = config.sdkOrchestratorSelectionEndpointUrl,
            impression = config.sdkImpressionEndpointUrl,
            click = config.sdkClickEndpointUrl,
            reward = config.sdkRewardEndpointUrl,
            error = config.sdkErrorEndpointUrl,
            adRevenue = config.sdkAdRevenueEndpointUrl,
            gamAuctionResult = config.sdkGamAuctionResultEndpointUrl,
        )
    }
}

/** An event that could not be sent, kept on disk as one JSON line. */
internal data class PendingTelemetryEvent(val endpointUrl: String, val event: String) {
    /**
     * JSONObject.toString escapes any newline inside the event text, so the result is a single
     * line.
     */
    fun toJsonLine(): String = JSONObject().put("url", endpointUrl).put("event", event).toString()

    companion object {
        // Malformed JSON, or a missing url or event key, makes the parser or getString throw,
        // which yields null instead of an exception.
        fun fromJsonLine(line: String): PendingTelemetryEvent? = runCatching {
            val obj = JSONObject(line)
            PendingTelemetryEvent(obj.getString("url"), obj.getString("event"))
        }.getOrNull()
    }
}
