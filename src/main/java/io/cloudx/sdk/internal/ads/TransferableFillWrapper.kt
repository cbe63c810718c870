package io.cloudx.sdk.internal.ads

import android.content.Context
import io.cloudx.sdk.CloudXAd

/**
 * Mixin for [AdWrapper] subtypes that may be transferred between owners rather than rendered
 * once in place. All members have defaults, so implementations opt into the hooks they need.
 */
internal interface TransferableFillWrapper : AdWrapper {
    /** Whether this instance can currently be transferred. Default false. */
    val isTransferable: Boolean
        get() = false

    /** Pause the ad's visual side without destroying it. Default: no-op. */
    fun suspendRendering() {}

    /** Resume a previously [suspendRendering]-paused ad. Default: no-op. */
    fun resumeRendering() {}

    /** Track the destroy of this wrapper with a diagnostic [reason]. Default: no-op. */
    fun trackDestroyed(reason: String) {}

    /** Whether this wrapper has already been destroyed. Default false. */
    val isDestroyed: Boolean
        get() = false

    /** The [Context] bound to this wrapper, or `null`. Default null. */
    val viewContext: Context?
        get() = null

    /** Snapshot of the currently attached ad. Only valid for transferable wrappers. */
    val currentAdSnapshot: CloudXAd
        get() = error(
            "currentAdSnapshot invoked on a wrapper that is not transferable — this should be " +
                "unreachable, since isTransferable() gates deposit into the warm-ad-cache inventory."
        )

    /** Bid payload associated with the currently attached ad. Default `""`. */
    val bidPayload: String
        get() = ""

    /** True if the wrapper has already fired its impression. Default false. */
    val didFireImpression: Boolean get() = false
}
