package io.cloudx.adapter.googlecommon

/** Outcome of one [WaterfallAdLoader.load]. */
internal interface AdLoadCallbacks<in T> {
    fun onLoaded(loader: WaterfallAdLoader<*>, ad: T, response: LoadedAdResponse)

    fun onFailed(loader: WaterfallAdLoader<*>, kind: LoadErrorKind, response: LoadedAdResponse)
}

/** What the worker's loader factory hands out for a placement. */
internal typealias AdLoaderHandle<T> = WaterfallAdLoader<T>
