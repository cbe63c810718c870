package io.cloudx.sdk.internal.ads.coordinator

/**
 * Computes the effective TTL for a stored fill.
 *
 *  - `ttlMs == Long.MAX_VALUE` (open-ended signal) → [defaultTtlMs] is used instead.
 *  - `capMs > 0` → the TTL is capped at [capMs].
 *  - otherwise the TTL is returned unchanged.
 *
 * @param capMs        Upper bound for the TTL; ignored when not positive.
 * @param ttlMs        TTL from the transferable (may be [Long.MAX_VALUE]).
 * @param defaultTtlMs TTL used when [ttlMs] is [Long.MAX_VALUE].
 */
internal fun resolveFillTtl(
    capMs: Int,
    ttlMs: Long,
    defaultTtlMs: Long,
): Long {
    // Example: ttlMs = Long.MAX_VALUE, defaultTtlMs = 30000 and capMs = 10000 give 10000.
    val ttl = if (ttlMs == Long.MAX_VALUE) defaultTtlMs else ttlMs
    return when {
        // The cap applies after the default is substituted, so defaultTtlMs is capped too.
        capMs > 0 -> minOf(capMs.toLong(), ttl)
        else -> ttl
    }
}
