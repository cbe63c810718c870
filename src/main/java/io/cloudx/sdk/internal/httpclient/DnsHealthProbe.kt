/*
 * Checks whether the system DNS resolver looks healthy for one hostname by comparing it with a
 * resolver that bypasses the cache. Both lookups start at once on the shared scope. The bypass
 * answer is awaited first and gates everything: without a non-empty reference set the verdict is
 * UNKNOWN. The system lookup is then raced against a fixed budget. A late, failed, empty or
 * non-overlapping system answer gives a suspect verdict, and any shared address gives HEALTHY.
 */
package io.cloudx.sdk.internal.httpclient

import android.os.Build
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.selects.select

internal class DnsHealthProbe(
    private val systemResolver: HostResolver = CloudXResilientDns.systemResolver(),
    private val bypassResolver: HostResolver? = defaultBypassResolver(),
    private val systemBudgetMs: Long = SYSTEM_BUDGET_MS,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {

    suspend fun probe(hostname: String): ResolverVerdict {
        // Without a bypass resolver, which is the default below API 29, there is nothing to
        // compare against.
        val bypass = bypassResolver ?: return ResolverVerdict.UNKNOWN

        // Each lookup's exception is caught into a Result, so a failing resolver becomes a verdict
        // instead of propagating out of await.
        val systemAnswer = scope.async {
            try {
                Result.success(systemResolver.resolve(hostname))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
        val bypassAnswer = scope.async {
            try {
                Result.success(bypass.resolve(hostname))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
        val bypassSet: List<InetAddress>? = bypassAnswer.await().getOrNull()
        if (bypassSet.isNullOrEmpty()) {
            systemAnswer.cancel()
            return ResolverVerdict.UNKNOWN
        }

        // The budget starts only once the bypass answer has arrived, so the total wait can exceed
        // 1,500 ms.
        val timeout = scope.async { delay(systemBudgetMs) }
        // Whichever finishes first wins; a null result means the timer won.
        val systemOutcome: Result<List<InetAddress>>? = select {
            systemAnswer.onAwait { it }
            timeout.onJoin { null }
        }
        // Stop the timer so it does not keep running after the system answer won.
        timeout.cancel()

        return when {
            // hasn't answered within the budget
            systemOutcome == null -> {
                systemAnswer.cancel()
                ResolverVerdict.SUSPECT_SLOW
            }
            systemOutcome.isFailure -> ResolverVerdict.SUSPECT_FAILED
            else -> {
                val systemSet = systemOutcome.getOrThrow()
                when {
                    systemSet.isEmpty() -> ResolverVerdict.SUSPECT_FAILED
                    // One shared address is enough: system [A, B] against bypass [B, C] gives
                    // HEALTHY, while [A] against [C] gives SUSPECT_DISJOINT.
                    systemSet.any { it in bypassSet } -> ResolverVerdict.HEALTHY
                    else -> ResolverVerdict.SUSPECT_DISJOINT
                }
            }
        }
    }

    companion object {
        /** How long the system resolver may take before it is judged slow. */
        private const val SYSTEM_BUDGET_MS: Long = 1_500L

        /** Only available on API 29+; below that there is no bypass resolver. */
        fun defaultBypassResolver(): HostResolver? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) CacheBypassHostResolver() else null
    }
}
