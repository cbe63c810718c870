package io.cloudx.sdk.internal.arbiter

import android.content.Context
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

/**
 * API client for the CloudX arbiter endpoint used to submit bid competitions and acquire a winner.
 *
 * Initializes the client with the arbiter endpoint URL, timeout settings, and an OkHttpClient,
 * which defaults to a gzip client for the endpoint.
 *
 * @param context The application context.
 * @param endpointUrl The full URL for the arbiter service endpoint.
 * @param timeoutMs Optional timeout in milliseconds for the request.
 * @param httpClient The OkHttpClient to use for network calls.
 */
internal class ArbiterApi(
    context: Context,
    private val endpointUrl: String,
    private val timeoutMs: Long?,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipClientFor(context, endpointUrl),
) {

    /**
     * Executes a POST request to the arbiter endpoint to run a bid-competition and determine the winner.
     *
     * Sends the provided [json] payload to the configured endpoint using the specified [token] as a Bearer token.
     *
     * @param token The requestToken authorization token.
     * @param json The JSON object containing information used to process ads auction.
     *
     * @return [CXResult.Success] with an [ArbiterResponse] object, if the response code was successful and the data was parsed correctly.
     *         [CXResult.Failure] with an [io.cloudx.sdk.CloudXError] otherwise.
     *
     * @throws CancellationException if the coroutine is canceled.
     */
    suspend fun runArbiter(
        token: String,
        json: JSONObject
    ): CXResult<ArbiterResponse> {
        // Create your request builder
        val builder = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(token)
            .markInternal()

        val request = builder
            .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
            .tag(CXRequestType::class.java, CXRequestType.ARBITER)
            .build()

        // The network call and the body read both run inside withIOContext, so the blocking OkHttp
        // execute is not done on the caller's context.
        return withIOContext {
            try {
                // RetryStrategy.None makes a single attempt; a failed arbiter run is reported to
                // the caller, not retried here.
                val response = httpClient.executeWithRetry(
                    request,
                    strategy = RetryStrategy.None,
                    timeoutMs = timeoutMs
                )

                response.use {
                    // The body is read once and closed by use; a missing body becomes "", which
                    // the 200 branch then fails to parse.
                    val bodyJson = it.body?.string().orEmpty()
                    when (it.code) {
                        200 -> jsonToArbiterResponse(bodyJson)

                        // A 204 means there is no winner. It is still a success: the platform is
                        // NONE, the id is null and extras are empty, so callers must check the
                        // platform.
                        204 -> ArbiterResponse(
                            CloudXArbiterPlatform.NONE,
                            CloudXArbiterPlatform.NONE.name, null, emptyMap()
                        ).toSuccess()

                        // This must stay above the 400..499 range, since `when` takes the first
                        // branch that matches.
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP ${it.code}: $bodyJson"
                        )

                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP ${it.code}: $bodyJson"
                        )

                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP ${it.code}: $bodyJson"
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of turning into a Failure.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException, which covers socket timeouts, extends IOException, so it
                // must be caught first to be reported as a timeout.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
