package io.cloudx.sdk.internal.ads.coordinator

/**
 * Outcome of an awaited preload.
 */
internal sealed class PreloadOutcome {
    /** Preload completed with a loaded entry. */
    data class Loaded(val entry: FillEntry.Loaded) : PreloadOutcome()
    /** Preload is not usable. */
    data object Failed : PreloadOutcome()
}
