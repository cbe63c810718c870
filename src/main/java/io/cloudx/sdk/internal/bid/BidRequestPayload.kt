package io.cloudx.sdk.internal.bid

/**
 * Serialized bid request body together with the token slots that were emptied while building it.
 */
internal data class BidRequestPayload(
    val bodyJson: String,
    val emptiedTokenSlots: Set<BidTokenRefillTarget> = emptySet(),
)
