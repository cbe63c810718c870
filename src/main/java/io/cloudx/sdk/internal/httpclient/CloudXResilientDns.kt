package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

/**
 * [Dns] that tries a ladder of resolvers in order and returns the first non-empty result.
 *
 * [Dns.SYSTEM] treats an *empty* result as success, so empty results are treated as a miss
 * here. The resolver ladder: system → active network → cache-bypass (API 29+).
 */
internal class CloudXResilientDns(
    private val rungs: List<ResolverRung>,
) : Dns {

    init {
        // Rejects an empty ladder at construction rather than failing every lookup.
        require(rungs.isNotEmpty()) { "CloudXResilientDns needs at least one resolver rung" }
    }

    private val logger: CloudXLogger = CXLogger.forComponent("CloudXResilientDns")

    override fun lookup(hostname: String): List<InetAddress> {
        var firstError: Throwable? = null
        // Despite its name, this keeps the earliest failure among rungs after the first.
        var lastError: Throwable? = null
        for ((index, rung) in rungs.withIndex()) {
            // A throwing rung becomes a failure result, so the next rung is still tried.
            val result = resolveCatching { rung.resolver.resolve(hostname) }
            // An empty or failed result falls through to the next rung.
            result
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }
                ?.let { addresses ->
                    if (index > 0) {
                        logger.i("Resolved $hostname via '${rung.name}' after $index failed rung(s)")
                    }
                    return addresses
                }
            result.exceptionOrNull()?.let {
                if (index == 0) firstError = it else if (lastError == null) lastError = it
            }
        }
        // An UnknownHostException thrown by the first rung is rethrown as itself.
        if (firstError is UnknownHostException) throw firstError as UnknownHostException

        // The first rung's error is preferred as cause. With no errors at all, e.g. every rung
        // returned an empty list, the message says no addresses were returned.
        val cause = firstError ?: lastError
        throw UnknownHostException(
            "CloudXResilientDns could not resolve $hostname" +
                (cause?.let { ": $it" } ?: " (resolvers returned no addresses)"),
        ).apply {
            if (cause != null) initCause(cause)
        }
    }

    companion object {
        fun forContext(context: Context): CloudXResilientDns {
            val appContext = context.applicationContext
            val rungs = buildList {
                add(ResolverRung("system", systemResolver()))
                add(ResolverRung("activeNetwork", activeNetworkResolver(appContext)))
                // The cache-bypass rung exists only on API 29 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    add(ResolverRung("cacheBypass", CacheBypassHostResolver(2_000L)))
                }
            }
            return CloudXResilientDns(rungs)
        }

        fun systemResolver(): HostResolver = HostResolver { Dns.SYSTEM.lookup(it) }

        /**
         * Resolves via whatever the current active network is at the moment the rung fires;
         * throws [NoActiveNetworkException] when there is none.
         */
        fun activeNetworkResolver(appContext: Context): HostResolver = HostResolver { host ->
            val network = (appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.activeNetwork
                ?: throw NoActiveNetworkException("No active network to resolve $host")
            // Resolves through that specific network rather than the process default.
            network.getAllByName(host).toList()
        }
    }
}
