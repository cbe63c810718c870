package io.cloudx.sdk.internal.ads.coordinator

/**
 * Something that can be preloaded.
 */
internal fun interface PreloadLoader {
    /**
     * Performs the ad load and returns its result.
     */
    suspend fun load(): PreloadOutcome
}
