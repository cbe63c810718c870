package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.common.ViewExposure
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards view-exposure events to the impression gate (≥50% exposure counts as visible).
 */
@JvmInline
internal value class VisibilityExposureCollector(
    private val ad: VastFullscreenAd,
) : FlowCollector<ViewExposure> {
    override suspend fun emit(value: ViewExposure) {
        // Exactly 50% counts as visible; every event is forwarded, even when visibility has not
        // changed since the last one.
        ad.impressionGate.onVisibilityChanged(value.exposedPercentage >= 50.0f)
    }
}
