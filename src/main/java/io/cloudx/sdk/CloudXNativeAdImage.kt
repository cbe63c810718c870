package io.cloudx.sdk

import android.graphics.drawable.Drawable
import android.net.Uri

/** A native ad image, given as a ready drawable or as a URI to load. */
class CloudXNativeAdImage(
    val drawable: Drawable? = null,
    val uri: Uri? = null,
)
