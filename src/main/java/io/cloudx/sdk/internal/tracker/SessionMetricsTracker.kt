/*
 * Counts impressions per ad format, clicks per auction, and session length measured from an
 * injectable monotonic clock, and snapshots them as SessionMetrics. All counters are atomics in
 * concurrent maps, so recording may happen from any thread. Each read of metrics builds a new
 * snapshot.
 */
package io.cloudx.sdk.internal.tracker

import android.os.SystemClock
import io.cloudx.sdk.internal.AdType
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Impressions per format and session length, as the bid request's session block reports them. */
internal data class SessionMetrics(
    val bannerImpressionCount: Long,
    val mrecImpressionCount: Long,
    val interstitialImpressionCount: Long,
    val appOpenImpressionCount: Long,
    val rewardedImpressionCount: Long,
    val nativeImpressionCount: Long,
    val durationSeconds: Long,
) {
    val totalImpressionCount: Long
        get() = bannerImpressionCount + mrecImpressionCount + interstitialImpressionCount +
            appOpenImpressionCount + rewardedImpressionCount + nativeImpressionCount
}

/** Counts this session's impressions and clicks. */
internal class SessionMetricsTracker(private val elapsedRealtime: () -> Long = SystemClock::elapsedRealtime) {
    private val startMs = elapsedRealtime()
    private val impressions = ConcurrentHashMap<AdType, AtomicLong>()
    private val clicks = ConcurrentHashMap<String, AtomicLong>()
    private val firstImpressionRecorded = AtomicBoolean(false)

    /**
     * Duration is in whole seconds, truncated; for example, 125,400 ms since start gives 125.
     * Formats never recorded count as 0.
     */
    val metrics: SessionMetrics
        get() = SessionMetrics(
            count(AdType.AdView.Banner), count(AdType.AdView.MREC), count(AdType.Interstitial),
            count(AdType.AppOpen), count(AdType.Rewarded), count(AdType.Native),
            (elapsedRealtime() - startMs) / 1000,
        )

    fun recordImpression(format: AdType) {
        // Kotlin's getOrPut on a ConcurrentMap stores only one AtomicLong per key even when two
        // threads race, so no increment is lost.
        impressions.getOrPut(format) { AtomicLong() }.incrementAndGet()
    }

    /** Time from session start to the first impression, once; null afterwards. */
    fun maybeRecordFirstImpression(): Long? =
        if (firstImpressionRecorded.compareAndSet(false, true)) elapsedRealtime() - startMs else null

    /**
     * Returns the new count for that auction, so the first click gives 1 and a second gives 2.
     */
    fun incrementAndGetClickCount(auctionId: String): Int =
        clicks.getOrPut(auctionId) { AtomicLong() }.incrementAndGet().toInt()

    private fun count(type: AdType): Long = impressions[type]?.get() ?: 0L
}
