package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Owns global ad-revenue registration and fan-out.
 *
 * Fan-out order: per-ad callback first, then global listeners — every global listener, always. Each callback
 * is notified independently and isolated: an exception (or a `LinkageError`, e.g. a missing analytics class /
 * link mismatch) thrown by one callback is logged and reported via telemetry, and delivery to the remaining
 * callbacks continues. Within a single callback, only `Exception`/`LinkageError` are caught; other `Error`s
 * propagate.
 *
 * Calling [register] with a listener registers it exactly once; repeat registrations are ignored, and
 * [unregister] removes the listener instance.
 *
 * **Test mode:** when the test-mode provider reports the current session is in test mode, ad-revenue
 * callbacks are suppressed entirely (neither per-ad nor global). Read live on every delivery.
 *
 */
internal object AdRevenueDispatcher {
    private val logger = CXLogger.forComponent("AdRevenueDispatcher")
    private val globalListeners = CopyOnWriteArrayList<CloudXAdRevenueListener>()

    /**
     * Reports whether the current session is in test mode. Defaults to false (no suppression).
     * @Volatile so a write on one thread is immediately visible to readers on the delivery thread.
     */
    @Volatile
    private var testModeProvider: () -> Boolean = { false }

    fun setTestModeProvider(provider: () -> Boolean) {
        testModeProvider = provider
    }

    /**
     * Counts global listeners only; the per-ad callback is never stored here.
     */
    val size: Int get() = globalListeners.size


    fun register(listener: CloudXAdRevenueListener) {
        // The lock makes the check and the add one step, so two concurrent registrations of the
        // same instance cannot both pass the check.
        synchronized(globalListeners) {
            // Identity, not equals: two distinct instances that compare equal are both kept.
            if (globalListeners.none { it === listener }) {
                globalListeners.add(listener)
                logger.d("Registered global ad-revenue listener: ${listener.javaClass.name}")
            }
        }
    }


    fun unregister(listener: CloudXAdRevenueListener) {
        synchronized(globalListeners) {
            globalListeners.removeAll { it === listener }
        }
    }


    /**
     * Per-ad callback first, then global listeners; each notified independently and isolated.
     */
    fun dispatch(cloudXAd: CloudXAd, listener: CloudXAdRevenueListener?) {
        // Checked once, before any callback, so the per-ad callback and the global listeners are
        // skipped together.
        if (suppressedForTestMode(cloudXAd)) return
        listener?.let { notify(it, cloudXAd) }
        // CopyOnWriteArrayList iteration walks a snapshot, so register or unregister called from
        // inside a callback does not change this delivery and needs no lock.
        globalListeners.forEach { notify(it, cloudXAd) }
    }

    /**
     * Dispatch to the per-ad callback only, no global fan-out. The per-ad callback is still suppressed in
     * test mode.
     */
    fun dispatchToAdListener(cloudXAd: CloudXAd, listener: CloudXAdRevenueListener?) {
        if (suppressedForTestMode(cloudXAd)) return
        listener?.let { notify(it, cloudXAd) }
    }

    private fun suppressedForTestMode(ad: CloudXAd): Boolean {
        if (!testModeProvider()) return false
        logger.i(
            "Ad revenue callback skipped: session is in test mode " +
                    "(adUnitId=${ad.adUnitId}, placement=${ad.placement}, bidder=${ad.networkName})"
        )
        return true
    }

    private fun notify(listener: CloudXAdRevenueListener, ad: CloudXAd) {
        try {
            listener.onAdRevenuePaid(ad)
        } catch (e: LinkageError) {
            report(listener, e.message ?: "link failure", e)
        } catch (e: Exception) {
            // `e.message` can be null (e.g. NPE from a connector) — never interpolate the literal "null".
            report(listener, e.message ?: e.javaClass.simpleName, e)
        }
    }

    /**
     * Used for the per-ad callback as well as global listeners; [who] carries the failure message.
     */
    private fun report(listener: CloudXAdRevenueListener, who: String, e: Throwable) {
        val name = listener.javaClass.name
        logger.e("Global ad-revenue listener threw, skipping: $name", e)
        TelemetryMetricsCollector.instance.track(
            TelemetryMetric.GlobalAdRevenueListenerError(
                name,
                TelemetryError(
                    CloudXErrorCode.INTERNAL_ERROR.code,
                    who,
                    e.toString(),
                ),
            )
        )
    }

    /** Drops every registration and resets the test-mode provider. */
    fun clear() {
        globalListeners.clear()
        // @Volatile var — assignment is immediate; restores the default (suppression off).
        testModeProvider = { false }
    }
}
