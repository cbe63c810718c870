/*
 * Records how long adapter initialization was waited on and whether it failed.
 */
package io.cloudx.sdk.internal.ads

internal data class AdapterInitOutcome(
    val waitedMs: Long,
    val failed: Boolean,
)
