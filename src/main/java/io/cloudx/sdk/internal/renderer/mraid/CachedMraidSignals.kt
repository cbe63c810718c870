/*
 * Holds the last viewability flag and exposure, both null until set and cleared again by reset.
 */
package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.common.ViewExposure

internal class CachedMraidSignals {
    var lastViewability: Boolean? = null
    var lastExposure: ViewExposure? = null

    fun reset() {
        lastViewability = null
        lastExposure = null
    }
}
