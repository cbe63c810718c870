package io.cloudx.sdk.internal.ads.nativead

import android.widget.ImageView
import io.cloudx.sdk.CloudXNativeAdImage

/** Puts a native image asset into its view: the drawable when the ad has one, else the URI. */
internal object NativeImageAssetBinder {
    /** Returns whether the view got an image; false when either side is missing. */
    fun bind(view: ImageView?, image: CloudXNativeAdImage?): Boolean {
        view ?: return false
        image ?: return false
        image.drawable?.let {
            view.setImageDrawable(it)
            return true
        }
        image.uri?.let {
            view.setImageURI(it)
            return true
        }
        return false
    }
}
