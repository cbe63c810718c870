package io.cloudx.sdk.internal.state

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory holder for the hashed user id and the user and app key-value maps.
 */
object SdkKeyValueState {
    @Volatile
    var hashedUserId: String? = null

    /**
     * ConcurrentHashMap rejects null keys and values.
     */
    val userKeyValues: MutableMap<String, String> = ConcurrentHashMap()
    val appKeyValues: MutableMap<String, String> = ConcurrentHashMap()

    /**
     * The three resets are separate steps, so a concurrent reader may see a partly cleared state.
     */
    fun clear() {
        hashedUserId = null
        userKeyValues.clear()
        appKeyValues.clear()
    }
}
