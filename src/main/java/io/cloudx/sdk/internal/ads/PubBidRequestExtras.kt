package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.coercePubBidRequestExtra
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe bag of publisher `extra` parameters for bid requests.
 */
class PubBidRequestExtras {

    private val logger = CXLogger.forComponent("PubBidRequestExtras")

    /**
     * ConcurrentHashMap accepts no null keys or values, so a null value is turned into a removal
     * rather than stored.
     */
    private val map = ConcurrentHashMap<String, Any>()

    /**
     * Sets or removes an extra key. Passing a non-null [value] for an existing key replaces the value;
     * passing `null` removes the key.
     *
     * Blank keys are ignored with a warning. Non-null values are passed through
     * [coercePubBidRequestExtra]; when it returns `null`, nothing is stored.
     */
    fun set(key: String, value: Any?) {
        if (key.isBlank()) {
            logger.w("Ignoring local extra parameter with empty key")
            return
        }
        if (value == null) {
            map.remove(key)
            return
        }
        // When coercion rejects the value, returning here leaves any earlier value for this key
        // unchanged.
        val safeValue = coercePubBidRequestExtra(key, value, logger) ?: return
        map[key] = safeValue
    }

    /** Returns a copy of the current extras. */
    fun snapshot(): Map<String, Any> = HashMap(map)
}
