/*
 * Null-aware helpers that copy one Bundle or merge two, returning whichever exists when one is
 * null.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle

internal fun Bundle?.copyExtraInfo(): Bundle? = this?.let(::Bundle)

/**
 * When both exist, keys from the wrapper extras overwrite the receiver's in a new Bundle.
 */
internal fun Bundle?.mergeEventExtraInfo(adaptiveWrapperEventExtras: Bundle?): Bundle? = when {
    this == null -> adaptiveWrapperEventExtras
    adaptiveWrapperEventExtras == null -> this
    else -> (Bundle(this)).also { it.putAll(adaptiveWrapperEventExtras) }
}
