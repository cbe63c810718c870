package io.cloudx.sdk.internal.httpclient

import android.annotation.SuppressLint
import android.net.DnsResolver
import android.os.Build
import android.os.CancellationSignal
import androidx.annotation.RequiresApi
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Resolves via `DnsResolver` (Android 10+) with cache lookup and cache store disabled.
 *
 * Failure causes are kept distinct: [DnsTimeoutException] when the deadline passes,
 * [DnsUnavailableException] when the wait is interrupted, and [UnknownHostException]
 * for a resolver error or an empty answer, with the resolver error in the cause chain.
 */
@RequiresApi(Build.VERSION_CODES.Q)
internal class CacheBypassHostResolver(
    private val timeoutMs: Long = 5000L,
) : HostResolver {

    @SuppressLint("WrongConstant")
    override fun resolve(hostname: String): List<InetAddress> {
        val latch = CountDownLatch(1)
        // The callback may run on a resolver thread, so results cross threads through atomics and
        // are read only after the latch releases.
        val answer = AtomicReference<List<InetAddress>?>()
        val emptyAnswerRcode = AtomicReference<Int?>()
        val failure = AtomicReference<Throwable?>()
        val cancellationSignal = CancellationSignal()

        // A null network queries the default network.
        DnsResolver.getInstance().query(
            null,
            hostname,
            DnsResolver.FLAG_NO_CACHE_LOOKUP or DnsResolver.FLAG_NO_CACHE_STORE,
            { runnable -> runnable.run() },
            cancellationSignal,
            object : DnsResolver.Callback<List<InetAddress>> {
                override fun onAnswer(addresses: List<InetAddress>, rcode: Int) {
                    answer.set(addresses)
                    // An empty answer is a resolution outcome like any other, not a success:
                    // preserve the rcode that produced it so the resulting UnknownHostException
                    // is diagnosable instead of reading "(empty answer)" and nothing more.
                    if (addresses.isEmpty()) emptyAnswerRcode.set(rcode)
                    latch.countDown()
                }

                override fun onError(error: DnsResolver.DnsException) {
                    failure.set(error)
                    latch.countDown()
                }
            },
        )

        val completed = try {
            // This returns false when the deadline passes without a callback.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (error: InterruptedException) {
            // Catching the exception clears the interrupt flag, so it is restored for callers.
            Thread.currentThread().interrupt()
            // Cancelling stops the query from finishing into a latch nobody waits on.
            cancellationSignal.cancel()
            throw DnsUnavailableException(
                "Cache-bypass DNS interrupted for $hostname",
            ).also { it.initCause(error) }
        }

        if (!completed) {
            // Distinct failure class so callers can tell a deadline miss apart from a
            // genuine resolver NXDOMAIN.
            cancellationSignal.cancel()
            throw DnsTimeoutException("Cache-bypass DNS timed out after ${timeoutMs}ms for $hostname")
        }
        val addresses = answer.get()
        // An empty answer falls through and ends as UnknownHostException.
        if (!addresses.isNullOrEmpty()) return addresses

        val failureCause = failure.get()
        val causeSuffix = when {
            failureCause != null -> ": $failureCause"
            // The rcode is kept only for an empty answer, so it appears in the message only when
            // there was no resolver error.
            emptyAnswerRcode.get() != null -> " (empty answer, rcode=${emptyAnswerRcode.get()})"
            else -> " (empty answer)"
        }
        // A cause is attached only when the resolver reported an error. Empty answers have none.
        throw UnknownHostException("Cache-bypass DNS could not resolve $hostname$causeSuffix")
            .also { failureCause?.let(it::initCause) }
    }
}
