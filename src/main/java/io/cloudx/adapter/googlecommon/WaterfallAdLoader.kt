package io.cloudx.adapter.googlecommon

/**
 * Contract for a loader that fetches a single ad through a waterfall.
 */
internal interface WaterfallAdLoader<T> {
    /** Starts the waterfall, reporting the outcome to [callbacks]. */
    fun load(callbacks: AdLoadCallbacks<T>)

    /** Stops further progress. */
    fun pause()

    /** Resumes after [pause]. */
    fun resume()

    /** Called when the loaded ad is handed off to be served. */
    fun detachForServe()

    /** Permanently destroys the loader's ad(s). */
    fun destroy()
}
