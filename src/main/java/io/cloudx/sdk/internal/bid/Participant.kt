/*
 * Pairs an optional round id with an optional line item id.
 */
package io.cloudx.sdk.internal.bid

internal data class Participant(
    val roundId: String?,
    val lineItemId: String?
)
