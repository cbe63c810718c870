package io.cloudx.sdk.internal.renderer

/** Largest ad-markup payload size accepted, in bytes. */
internal const val MAX_ADM_SIZE_BYTES = 8_388_608 // 8 MiB

/**
 * Rejects an empty or oversized ad-markup (`adm`) payload.
 *
 * Returns `true` (after emitting the matching renderer-load-failure metric) when [admSize] is not
 * loadable; returns `false` when the markup can be loaded.
 */
internal fun RendererTelemetry.trackAdmSizeRejection(admSize: Int): Boolean = when {
    // Only exactly zero counts as empty.
    admSize == 0 -> {
        track("renderer_load_failed", "empty_adm")
        true
    }
    // The limit is inclusive: exactly 8_388_608 bytes still loads.
    admSize > MAX_ADM_SIZE_BYTES -> {
        track("renderer_load_failed", "size_limit_exceeded")
        true
    }
    else -> false
}
