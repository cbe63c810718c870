package io.cloudx.sdk.internal.ads.coordinator

/**
 * Something that can be preloaded.
 */
internal interface PreloadLoader {
    /**
     * Performs the ad load and returns its result.
     */
    suspend fun load(): Any
}
