package io.cloudx.sdk.adapter

import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXError

/**
 * Listener which reports adapter-level errors to the SDK.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterErrorListener {
    /**
     * Called when the adapter encounters an ad loading/display error.
     *
     * If the optional [Bundle] is present, it contains additional information about
     * the error.
     */
    fun onAdError(error: CloudXError, bundle: Bundle? = null)
}
