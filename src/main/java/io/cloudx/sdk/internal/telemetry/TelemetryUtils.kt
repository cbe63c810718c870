/*
 * Builds a JSON telemetry header holding an id and a millisecond timestamp, which default to
 * randomUUID() and the current system time.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.util.randomUUID
import org.json.JSONObject

internal fun newTelemetryHeader(
    id: String = randomUUID(),
    timestamp: Long = System.currentTimeMillis(),
    clientTrustedTimestamp: Long? = null,
): JSONObject = JSONObject().apply {
    put("id", id)
    put("timestamp", timestamp)
    // The clientTrustedTimestamp key is written only when a value is passed, so a null leaves it
    // out of the header entirely.
    if (clientTrustedTimestamp != null) {
        put("clientTrustedTimestamp", clientTrustedTimestamp)
    }
}
