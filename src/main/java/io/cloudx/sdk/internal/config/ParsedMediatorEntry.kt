/*
 * Carries one checked load-plan or postBid entry into its Config type.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle

internal data class ParsedMediatorEntry(
    val mediatorName: String,
    val mediatorDisplayName: String,
    val mediatorExtras: Bundle,
    val timeoutMs: Long?,
)
