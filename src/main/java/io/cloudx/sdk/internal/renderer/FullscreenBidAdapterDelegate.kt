package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.common.service.TimeProviderService

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Adapter-layer state machine shared by every adapter whose renderer is a [FullscreenAd].
 * Wraps the render-layer bundle with:
 *  - Idempotent destroy
 *  - `isAdReady` derived from a loadedAt transient (cleared after show or expiry)
 *  - TTL-based expiry of a loaded ad
 *  - Leak metric on first destroy that fires without a prior terminal callback
 *
 * show() guards:
 *  - load-before-show guard
 *  - TTL guard
 *  - clearAdLoaded() after show()
 */
internal class FullscreenBidAdapterDelegate(
    private val rendererTelemetry: RendererTelemetry,
    private val fullscreenAd: FullscreenAd,
    private val leakMetricName: String,
    private val ttl: Duration,
    private val timeProviderService: TimeProviderService,
) {
    /**
     * These fields are volatile so reads from other threads see the latest value. Only destroy()
     * holds the lock.
     */
    @Volatile private var destroyed: Boolean = false
    @Volatile private var terminalDelivered: Boolean = false
    @Volatile private var loadedAtMillis: Long? = null

    fun markTerminalDelivered() { terminalDelivered = true }

    fun markAdLoaded() { loadedAtMillis = timeProviderService.currentTime() }
    fun clearAdLoaded() { loadedAtMillis = null }

    fun load() = fullscreenAd.load()

    fun isAdReady(): Boolean {
        val at = loadedAtMillis ?: return false
        // An expired ad is cleared on the first check, so later checks return false even if show()
        // is never called.
        if (isLoadedAdExpired(at)) { loadedAtMillis = null; return false }
        return true
    }

    /**
     * Returns non-null on a show-time guard failure.
     * Returns null on success; the render layer owns the real show.
     *
     * State model: `loadedAtMillis` is a *transient*, not a permanent-validity flag.
     * `clearAdLoaded()` runs here on BOTH the success and the failure path -- every
     * `show()` call is a definitive consumption event from this layer's perspective.
     */
    fun show(): CloudXErrorCode? {
        val at = loadedAtMillis
        val guardError = when {
            at == null -> CloudXErrorCode.ADAPTER_AD_NOT_READY
            // Expiry uses >=, so an ad exactly one TTL old already counts as expired.
            isLoadedAdExpired(at) -> CloudXErrorCode.ADAPTER_AD_EXPIRED
            else -> null
        }
        // On a guard failure the render layer is never asked to show, and the caller gets only the
        // error code.
        if (guardError == null) fullscreenAd.show()
        // Definitive consumption -- clear the transient loadedAt regardless of outcome.
        clearAdLoaded()
        return guardError
    }

    @Synchronized
    fun destroy() {
        if (destroyed) return
        destroyed = true
        // Fires at most once, because destroyed is already set and later calls return early.
        if (!terminalDelivered) rendererTelemetry.track(leakMetricName)
        clearAdLoaded()
        fullscreenAd.destroy()
    }

    /**
     * With the default TTL, loaded at 1,000 ms and checked at 3,601,000 ms, the age is 3,600,000
     * ms, which equals one hour, so the ad is expired.
     */
    private fun isLoadedAdExpired(at: Long): Boolean =
        (timeProviderService.currentTime() - at).toDuration(DurationUnit.MILLISECONDS) >= ttl

    companion object {
        val FULLSCREEN_AD_TTL = 1.toDuration(DurationUnit.HOURS)
    }
}
