package io.cloudx.sdk.internal.httpclient

import android.content.Context
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.ContextSingleton
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Process-wide, reused [OkHttpClient] for the SDK's request/response traffic.
 *
 * OkHttp is documented as "most efficient when you create a single OkHttpClient instance and
 * reuse it for all of your HTTP calls". Every fresh client instead builds its own connection
 * pool and its own dispatcher thread pool.
 *
 * The client is backed by a [ContextSingleton], so each context gets its own instance.
 */
internal object CloudXHttpClient {

    /**
     * Built lazily per context. The pinging and gzip variants below derive from it through
     * newBuilder(), so they all share one connection pool and dispatcher.
     */
    private val singleton = ContextSingleton { context ->
        OkHttpClient.Builder()
            // A failed connect is not retried by OkHttp itself.
            .retryOnConnectionFailure(false)
            .addInterceptor(UserAgentInterceptor(UserAgentProvider.instance(context)))
            .addInterceptor(createLoggingInterceptor())
            // Network-level (runs after redirects/retries) so its metadata describes the
            // connection that actually carried the response.
            .addNetworkInterceptor(ConnectionStateInterceptor())
            // Wraps the metrics event listener to track new/reused connections.
            .eventListenerFactory(ConnectionStateEventListener.factory(OkHttpMetricsEventListener.factory()))
            // Falls back to further resolvers when the system resolver fails.
            .dns(CloudXResilientDns.forContext(context))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            // Budget for the entire logical call (all retries/redirects).
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun instance(context: Context): OkHttpClient = singleton.get(context)

    // A periodic PING keeps an idle HTTP/2 connection alive.
    @VisibleForTesting
    internal fun OkHttpClient.Builder.withKeepAlivePing(): OkHttpClient.Builder =
        pingInterval(25, TimeUnit.SECONDS)

    /**
     * Differs from instance only by the keep-alive ping interval.
     */
    private val pingingSingleton = ContextSingleton { context ->
        instance(context).newBuilder().withKeepAlivePing().build()
    }

    fun pingingInstance(context: Context): OkHttpClient = pingingSingleton.get(context)

    private val gzipSingleton = ContextSingleton { context ->
        instance(context).newBuilder()
            // Built from the reused singleton above; newBuilder() shares its dispatcher and pool.
            .addNetworkInterceptor(GzipRequestInterceptor())
            .build()
    }

    /** [gzipInstance] with a keep-alive ping. */
    private val pingingGzipSingleton = ContextSingleton { context ->
        gzipInstance(context).newBuilder().withKeepAlivePing().build()
    }

    /**
     * Same semantics as [instance], but gzip-compresses request bodies.
     */
    fun gzipInstance(context: Context): OkHttpClient = gzipSingleton.get(context)

    /**
     * Same semantics as [pingingInstance] but sends request bodies gzipped.
     */
    fun pingingGzipInstance(context: Context): OkHttpClient = pingingGzipSingleton.get(context)

    /** Host of the configured init server, or null when it has none. */
    private fun unifiedHost(): String? = CXDebugConfig.initServer.url.toHttpHostOrNull()

    @VisibleForTesting
    internal fun isUnifiedHost(url: String): Boolean {
        // A URL with no parseable host is never treated as the unified host.
        val host = url.toHttpHostOrNull() ?: return false
        // When the init server has no host, this compares against null and is false, so every URL
        // gets the plain client.
        return host.equals(unifiedHost(), ignoreCase = true)
    }

    /**
     * Routed client: the pinging instance for the unified host, the plain [instance] otherwise.
     */
    fun clientFor(context: Context, url: String): OkHttpClient =
        if (isUnifiedHost(url)) pingingInstance(context) else instance(context)

    /** Gzip-routed [clientFor]. */
    fun gzipClientFor(context: Context, url: String): OkHttpClient =
        if (isUnifiedHost(url)) pingingGzipInstance(context) else gzipInstance(context)

    /** Hosts that got a prewarm attempt in this process (test observability, and dedupe). */
    private val prewarmedHosts: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    @VisibleForTesting
    internal fun isHostPrewarmed(url: String): Boolean = url.toHttpHostOrNull() in prewarmedHosts

    @VisibleForTesting
    internal fun resetPrewarmedHostsForTest() = prewarmedHosts.clear()

    /**
     * Background connection setup to [url]'s host, ahead of the first real request — off the
     * caller's thread. Fire and forget: the throwaway request's outcome is irrelevant, a pooled
     * connection is the goal. Hostname-deduped per process.
     */
    fun prewarm(context: Context, url: String) {
        // An invalid URL is ignored without marking any host.
        val host = url.toHttpHostOrNull() ?: return
        // The host is claimed before the attempt, so concurrent callers start at most one thread,
        // and a failed prewarm is not retried in this process.
        if (!prewarmedHosts.add(host)) return
        // The background thread keeps only the application context, not the caller's.
        val appContext = context.applicationContext
        Thread({
            // A construction failure ends the thread quietly, and the host stays marked.
            val client = try {
                clientFor(appContext, url)
            } catch (e: Exception) {
                CXLogger.w("CloudXHttpClient", "prewarm client construction failed", e)
                return@Thread
            }
            prewarmConnection(client, url)
        }, "CloudXPrewarm").apply { isDaemon = true }.start()
    }

    /** [prewarm] to the configured init-endpoint host. */
    fun prewarmUnifiedHost(context: Context) = prewarm(context, CXDebugConfig.initServer.url)

    @VisibleForTesting
    internal fun prewarmConnection(client: OkHttpClient, url: String) {
        // HEAD keeps the exchange small while still opening the connection.
        val request = Request.Builder()
            .url(url)
            .head() // No body needed, only the connection.
            .markInternal() // marks the request as SDK-internal
            .build()
        // Any exception is swallowed, so prewarming never surfaces an error.
        try {
            // use closes the response, which releases the connection back to the pool for the next
            // real request.
            client.newCall(request).execute().use { /* response body irrelevant */ }
        } catch (e: Exception) {
            // Expected on bad networks.
            CXLogger.d("CloudXHttpClient", "prewarm request did not complete: ${e.message}")
        }
    }
}
