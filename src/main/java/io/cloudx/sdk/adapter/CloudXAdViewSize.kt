package io.cloudx.sdk.adapter

import androidx.annotation.RestrictTo

/** Size of an ad view slot in dp. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class CloudXAdViewSize(val w: Int, val h: Int) {
    companion object {
        @JvmField
        val standard = CloudXAdViewSize(320, 50)

        @JvmField
        val MREC = CloudXAdViewSize(300, 250)
    }
}
