package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/**
 * Converts raw playhead samples into quartile tracking events. A single sample may cross several
 * thresholds (large seek), and every threshold crossed is emitted. Seek-backs neither un-fire a
 * quartile nor rewind the playhead position.
 */
internal class VastPlayheadTracker(private val onQuartile: (VastTrackingEvent) -> Unit) {

    /**
     * Thresholds are fractions of the reported duration and must stay in ascending order, because
     * the loop stops at the first unmet threshold.
     */
    private data class Quartile(val threshold: Double, val event: VastTrackingEvent)

    private companion object {
        private val QUARTILES = listOf(
            Quartile(0.25, VastTrackingEvent.FIRST_QUARTILE),
            Quartile(0.5, VastTrackingEvent.MIDPOINT),
            Quartile(0.75, VastTrackingEvent.THIRD_QUARTILE),
        )
    }

    var position: Duration = Duration.ZERO
        private set

    private var nextQuartileIndex = 0

    fun onTimeUpdate(currentPosition: Duration, duration: Duration) {
        if (currentPosition.isPositive()) {
            // Track the furthest-reached position so a seek-back cannot rewind it.
            position = maxOf(position, currentPosition)
        }
        // A zero or negative duration fires no quartiles, and the position is still recorded
        // above.
        if (!duration.isPositive()) return
        // The index only moves forward, so one sample can fire several quartiles, e.g. 30s of 40s
        // gives 0.75 and fires all three.
        val fraction = currentPosition / duration
        while (nextQuartileIndex < QUARTILES.size &&
            fraction >= QUARTILES[nextQuartileIndex].threshold
        ) {
            onQuartile(QUARTILES[nextQuartileIndex].event)
            nextQuartileIndex++
        }
    }
}
