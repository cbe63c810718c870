package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.DnsHealthProbe
import io.cloudx.sdk.internal.httpclient.InitDnsRescue
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.ResolverQuarantine
import io.cloudx.sdk.internal.httpclient.ResolverVerdict
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.isSuspect
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.warrantsHedge
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class ConfigApi(
    context: Context,
    // Pinging gzip client
    internal val httpClient: OkHttpClient = CloudXHttpClient.pingingGzipInstance(context),
    // Derives a resolver-bypassing client from the regular one for the hedge and the rescue;
    // null when there is none.
    private val rescueClientFactory: (OkHttpClient) -> OkHttpClient? = InitDnsRescue::rescueClientFor,
    // Classifies the system resolver's health for the config host.
    internal val probe: DnsHealthProbe = DnsHealthProbe(),
    // Resolver quarantine; created lazily from the app context when not given.
    quarantine: ResolverQuarantine? = null,
    // Detached scope for the off-critical-path quarantine-lift probe
    private val maintenanceScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {

    internal val logger: CloudXLogger = CXLogger.forComponent("ConfigApi")
    private val appContext = context.applicationContext
    /**
     * Lazy, so ResolverQuarantine.create runs only once a bypass client exists and the quarantine
     * is first read.
     */
    private val quarantine: ResolverQuarantine by lazy {
        quarantine ?: ResolverQuarantine.create(appContext)
    }

    // UComment: Getting the base URL dynamically ensures we always use the environment selected in debug settings, or
    // the production URL in release builds
    private val baseUrl: String
        get() = CXDebugConfig.initServer.url

    suspend fun fetchConfig(token: String, request: ConfigRequest, url: String = baseUrl): CXResult<Config> {

        val httpRequest = Request.Builder()
            .url(url) // UComment: Initial config URL
            .withPayloadVersionV3()
            .withBearerAuth(token)
            .markInternal()
            .tag(CXRequestType::class.java, CXRequestType.CONFIG)
            .post(toJson(request).toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // No distinct resolver-bypass upstream to rescue through: fetch once, no hedge, no quarantine.
        val bypass = rescueClientFactory(httpClient)
            ?: return executeConfigRequest(httpClient, httpRequest, INIT_TIMEOUT_MS)

        // A bypass exists from here on. Quarantine state decides between bypass-first and the
        // hedged race.
        if (quarantine.isActive()) return fetchQuarantined(httpRequest, bypass)

        // Same request over both resolvers, raced.
        return fetchWithHedge(httpRequest, bypass)
    }

    /**
     * One config request with the repo's standard transport classification. Cancellation
     * propagates as CancellationException (the hedge cancels its loser), never as a failure.
     */
    internal suspend fun executeConfigRequest(
        client: OkHttpClient,
        request: Request,
        timeoutMs: Long,
    ): CXResult<Config> {
        val noContentHandler: (Response, String) -> CXResult<Config> = standardCloudXNoContentHandler()
        return withIOContext {
            try {
                client.executeWithRetry(request, RetryStrategy.None, timeoutMs).use { response ->
                    val body = response.body?.string() ?: ""
                    when (response.code) {
                        // The raw body is kept on the parsed Config as respJsonStr.
                        200 -> when (val parsed = jsonToConfig(body)) {
                            is CXResult.Success -> CXResult.Success(parsed.value.copy(respJsonStr = body))
                            is CXResult.Failure -> parsed
                        }

                        204 -> noContentHandler(response, body)
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 ->
                            CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${response.code}: $body")

                        in 500..599 ->
                            CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${response.code}: $body")

                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}: $body")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown before the broader catches, so a cancelled hedge loser is not turned
                // into INTERNAL_ERROR.
                throw e
            } catch (e: InterruptedIOException) { // & SocketTimeout
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }

    // Quarantine is active for this boot: the system resolver is already known-bad, so use the
    // bypassing client and fire one off-critical-path probe — a single healthy confirmation
    // lifts the quarantine.
    private suspend fun fetchQuarantined(request: Request, bypass: OkHttpClient): CXResult<Config> {
        logger.i("Resolver quarantined for this boot; fetching config via cache-bypass DNS")
        // Launched on the detached scope, so the fetch below neither waits for the probe nor
        // cancels it.
        maintenanceScope.launch {
            if (probe.probe(request.url.host) == ResolverVerdict.HEALTHY) {
                logger.i("System resolver healed; lifting resolver quarantine")
                quarantine.clear()
            }
        }
        val first = executeConfigRequest(bypass, request, INIT_TIMEOUT_MS)
        // An HTTP-level failure through the bypass is returned as-is. Only a transport failure
        // earns the regular-DNS retry.
        if (!first.isTransportFailure()) return first
        // Transport failure via the bypass: one regular-DNS try. On success the quarantine
        // is lifted. Regular-client failures never activate the quarantine.
        val retry = executeConfigRequest(httpClient, request, INIT_REGULAR_TIMEOUT_MS)
        // A regular-client failure here leaves the quarantine active but never re-activates it.
        if (retry is CXResult.Success) {
            logger.i("Regular client succeeded while quarantined; lifting resolver quarantine")
            quarantine.clear()
        }
        return retry
    }

    // Hedged init: the regular request and the resolver probe start together; the cache-bypass
    // hedge only fires when the probe finds the resolver suspect. A hedge failure never cancels
    // the regular request: it keeps racing to its own deadline.
    private suspend fun fetchWithHedge(request: Request, bypass: OkHttpClient): CXResult<Config> =
        coroutineScope {
            var rescueVerdict: ResolverVerdict? = null
            // The regular request gets 15 s from the start. The hedge starts only after the probe
            // returns and then gets 8 s, so it may finish before or after upstream.
            val upstream = async { executeConfigRequest(httpClient, request, INIT_TIMEOUT_MS) }
            val hedge = async<CXResult<Config>?> {
                val verdict = probe.probe(request.url.host)
                // Read after the race to decide whether a later bypass rescue may quarantine.
                rescueVerdict = verdict
                if (!verdict.warrantsHedge) null // no hedge: the regular request runs alone
                else {
                    logger.w("Resolver suspicion ($verdict); hedging init with cache-bypass DNS")
                    executeConfigRequest(bypass, request, RESCUE_TIMEOUT_MS)
                }
            }
            val alive = mutableListOf(upstream, hedge)
            while (alive.isNotEmpty()) {
                // onJoin fires when a deferred completes, so the winner is whichever finishes
                // first. A null hedge result (probe not suspect) is not a Success, so the loop
                // goes on waiting for upstream.
                val winner = select<Deferred<CXResult<Config>?>> { alive.forEach { d -> d.onJoin { d } } }
                alive.remove(winner)
                val result = winner.await()
                if (result is CXResult.Success) {
                    // Losers are cancelled because coroutineScope would otherwise wait for them to
                    // reach their own timeouts before returning.
                    alive.forEach { loser -> loser.cancel() }
                    // A hedge win quarantines the system resolver for this boot.
                    if (winner === hedge) {
                        logger.w("Cache-bypass hedge won the init race; quarantining the system resolver for this boot")
                        quarantine.activate()
                    }
                    return@coroutineScope result
                }
                // A regular-DNS answer that is not a transport failure (HTTP error, parse failure)
                // ends the race, since a second resolver would get the same answer. A hedge
                // failure of any kind does not end it.
                if (winner === upstream && result is CXResult.Failure && !result.isTransportFailure()) {
                    alive.forEach { loser -> loser.cancel() }
                    return@coroutineScope result
                }
                // Otherwise keep racing the survivor to its own deadline.
            }
            // The loop only drains when both deferreds are done, so these awaits do not suspend.
            val upstreamResult = upstream.await()
            // The hedge fired and failed too: take the regular result as it is.
            if (hedge.await() != null) return@coroutineScope upstreamResult
            if (!upstreamResult.isTransportFailure()) return@coroutineScope upstreamResult
            // The hedge never fired but the regular request failed on transport: one rescue try
            // through the bypass; it quarantines only when the probe found the resolver suspect.
            val code = (upstreamResult as CXResult.Failure).error.code
            logger.w("Init config fetch failed ($code); retrying once with cache-bypass DNS")
            val retry = executeConfigRequest(bypass, request, RESCUE_TIMEOUT_MS)
            if (retry is CXResult.Success) {
                val firstVerdict = rescueVerdict
                // Quarantine needs both a suspect probe verdict and a bypass success. A bypass
                // success alone does not prove the system resolver is at fault.
                if (firstVerdict != null && firstVerdict.isSuspect) {
                    logger.w("Cache-bypass rescue succeeded after $firstVerdict; quarantining the system resolver for this boot")
                    quarantine.activate()
                    return@coroutineScope retry
                }
                logger.i("Cache-bypass rescue succeeded without resolver suspicion ($firstVerdict); not quarantining")
            }
            retry
        }

    /**
     * Only IO-caused timeouts and network errors count as transport failures. A non-2xx/4xx/5xx
     * status also maps to NETWORK_ERROR, but without a cause, so it is never rescued.
     */
    private fun CXResult<Config>.isTransportFailure(): Boolean =
        (this as? CXResult.Failure)?.let { failure ->
            (failure.error.code == CloudXErrorCode.NETWORK_TIMEOUT ||
                failure.error.code == CloudXErrorCode.NETWORK_ERROR) &&
                failure.error.cause is IOException
        } == true

    private companion object {
        // Budget for the regular-DNS init request.
        const val INIT_TIMEOUT_MS = 15_000L

        // Budget for the regular-DNS retry while quarantined.
        const val INIT_REGULAR_TIMEOUT_MS = 8_000L

        // Budget for the cache-bypass hedge and rescue requests.
        const val RESCUE_TIMEOUT_MS = 8_000L
    }
}
