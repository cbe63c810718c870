package io.cloudx.adapter.googlecommon

/**
 * Preloader surface used by the Google adapters. [poll] returns the ad as `Any?`;
 * the caller casts it to the concrete format type it expects.
 */
internal interface GmaPreloaderFacade {

    /** Starts preloading for [adUnitId]. */
    fun start(adUnitId: String, config: PreloadConfig, events: PreloadEvents): Boolean

    /** Opaque ad handle. Cast to the format's concrete type by the caller. */
    fun poll(adUnitId: String): Any?

    /** Whether an ad is currently available for [adUnitId]. */
    fun isAdAvailable(adUnitId: String): Boolean

    /** Metadata of the latest loaded response for [adUnitId]. */
    fun latestResponse(adUnitId: String): LoadedAdResponse?

    /** Destroy everything for [adUnitId]. */
    fun destroy(adUnitId: String): Boolean

    /**
     * Counterpart of destroy for every ad unit at once; it takes no id and, unlike destroy,
     * returns no success flag.
     */
    fun destroyAll()
}
