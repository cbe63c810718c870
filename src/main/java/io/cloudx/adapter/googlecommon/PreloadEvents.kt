package io.cloudx.adapter.googlecommon

/**
 * Callback surface a [GmaPreloaderFacade] reports preload progress into.
 */
internal interface PreloadEvents {
    /**
     * Each callback names the preloader by id; the handlers startAll installs only log.
     */
    fun onAdPreloaded(preloadId: String)
    fun onAdsExhausted(preloadId: String)
    fun onAdFailedToPreload(preloadId: String, message: String)
}
