package io.cloudx.sdk.internal.httpclient

/**
 * Connection reuse state attached to each CloudX internal request.
 *
 * This is diagnostic connection-pool state, not a semantic guarantee about the
 * lifecycle of the underlying socket.
 */
internal class CXConnectionState {
    @Volatile
    var newConnection: Boolean? = null

    // Set once a header value has been consumed; a later request without new state is a reuse.
    @Volatile
    private var stamped = false

    /**
     * Unknown (null) state is reported as new. Only an explicit false reads as reused.
     */
    fun headerValue(): String =
        if (newConnection == false) {
            CONNECTION_STATE_REUSED
        } else {
            CONNECTION_STATE_NEW
        }

    @Synchronized
    fun consumeHeaderValue(): String {
        // After the first consumption, a request with no fresh state reuses the connection it was
        // stamped on, so it reports reused.
        val value = if (stamped && newConnection == null) {
            CONNECTION_STATE_REUSED
        } else {
            headerValue()
        }
        // Clearing the state makes each recorded value produce exactly one header.
        newConnection = null
        stamped = true
        return value
    }
}
