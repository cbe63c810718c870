package io.cloudx.sdk.internal.bid

/**
 * Scope a network's bid token is kept under.
 *
 * - [SESSION]:   one token for the whole session.
 * - [FORMAT]:    one token per ad format.
 * - [PLACEMENT]: one token per ad unit.
 */
internal enum class BidTokenScope {
    SESSION,
    FORMAT,
    PLACEMENT,
    ;

    /**
     * Each flag matches exactly one entry; SESSION has neither flag set.
     */
    val isFormatScoped: Boolean get() = this == FORMAT
    val isPlacementScoped: Boolean get() = this == PLACEMENT
}
