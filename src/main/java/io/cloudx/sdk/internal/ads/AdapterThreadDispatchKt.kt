package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainImmediateContext

// Runs the block on the thread the adapter requires; any other requirement runs it in place.
internal suspend inline fun <T> dispatchAdapterOperation(
    threadRequirement: CloudXAdapterThreadRequirement,
    crossinline block: suspend () -> T,
): T = when {
    // block is crossinline because it runs inside another lambda, where a non-local return is not
    // allowed.
    threadRequirement === CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { block() }
    threadRequirement === CloudXAdapterThreadRequirement.MAIN -> withMainImmediateContext { block() }
    else -> block()
}
