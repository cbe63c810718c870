package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.nativead.NativeAd

/**
 * Holds a loaded [NativeAd] together with its [onImpression] / [onClick] callbacks and
 * the [NativeLoader] ([owner]) that produced it.
 */
class GwNativeAd internal constructor(val ad: NativeAd) {
    /**
     * Callbacks and owner start null. Code that fires them must handle an unset value.
     */
    var onImpression: (() -> Unit)? = null
    var onClick: (() -> Unit)? = null
    internal var owner: NativeLoader? = null
}
