package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainImmediateContext
import io.cloudx.sdk.mediator.CloudXMediatorThreadRequirement

/**
 * Runs [block] on the dispatcher the mediator requires; any other requirement
 * runs it in the caller's context.
 */
internal suspend fun <T> dispatchMediatorOperation(
    requirement: CloudXMediatorThreadRequirement,
    block: suspend () -> T,
): T = when (requirement) {
    // Either branch suspends the caller until block completes and returns its value, so callers
    // never see which context ran it.
    CloudXMediatorThreadRequirement.MAIN -> withMainImmediateContext { block() }
    CloudXMediatorThreadRequirement.BACKGROUND -> withIOContext { block() }
    else -> block()
}
