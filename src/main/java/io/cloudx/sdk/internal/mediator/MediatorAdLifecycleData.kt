/*
 * Nullable per-event values that a mediated ad reports, consumed by the lifecycle tracker.
 */
package io.cloudx.sdk.internal.mediator

internal data class MediatorAdLifecycleData(
    val placement: String?,
    val customData: String?,
    val networkName: String?,
    val creativeId: String?,
    val revenueUsd: Double?,
    val revenuePrecision: String?,
)
