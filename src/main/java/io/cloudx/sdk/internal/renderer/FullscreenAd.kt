package io.cloudx.sdk.internal.renderer

/**
 * A full-screen creative (MRAID or VAST) as the bid adapters drive it: load, show once, destroy,
 * with its lifecycle reported to [listener].
 */
internal interface FullscreenAd {
    val listener: Listener

    fun load()
    fun show()
    fun destroy()

    interface Listener {
        fun onLoad()
        fun onLoadError()
        fun onShow()
        fun onShowError()
        fun onImpression()
        fun onClick()
        fun onComplete()
        fun onHide()
    }
}
