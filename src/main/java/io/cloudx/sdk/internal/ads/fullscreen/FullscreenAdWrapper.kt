package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import kotlinx.coroutines.flow.SharedFlow

/**
 * Internal representation of a fullscreen (interstitial or rewarded) ad that can be shown.
 */
internal interface FullscreenAdWrapper<Event> : TransferableFillWrapper {
    suspend fun show(
        activity: Activity,
        placement: String?,
        customData: String?
    )

    /**
     * A SharedFlow sends each event to every current collector; a collector that subscribes later
     * may miss earlier events.
     */
    val event: SharedFlow<Event>

    fun isAdReady(): Boolean
}
