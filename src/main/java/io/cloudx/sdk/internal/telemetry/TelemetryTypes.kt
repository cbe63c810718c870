/*
 * Holds the value types that telemetry metrics and events embed, each with a toJson that writes
 * required fields with put and optional ones with putOpt. putOpt leaves a key out when its value
 * is null. The file also has the bid outcome and loss codes, the event and log configs with their
 * defaults, and a helper that shortens ad markup to a hash.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import java.security.MessageDigest
import org.json.JSONObject

/** An error as telemetry reports it. */
internal data class TelemetryError(val code: Int, val message: String, val description: String? = null) {
    fun toJson(): JSONObject = JSONObject().put("code", code).put("message", message).putOpt("description", description)
}

/**
 * The numeric code becomes code, the code's name becomes message, and the error's own message
 * becomes description; for example, a NETWORK_TIMEOUT error reports message NETWORK_TIMEOUT.
 */
internal fun CloudXError.toTelemetryError(): TelemetryError = TelemetryError(code.code, code.name, message)

/** Timing and size of one HTTP exchange. */
internal data class TelemetryHttp(
    val elapsedMs: Long,
    val httpCode: Int? = null,
    val requestBytes: Long? = null,
    val responseBytes: Long? = null,
    val error: TelemetryError? = null,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("elapsedMs", elapsedMs)
        .putOpt("httpCode", httpCode)
        .putOpt("requestBytes", requestBytes)
        .putOpt("responseBytes", responseBytes)
        .putOpt("error", error?.toJson())
}

/** Which auction (and bid) an event or metric belongs to; also tags the bid request. */
internal data class TelemetryAuctionContext(
    val auctionId: String = "",
    val adUnitId: String? = null,
    val adUnitName: String? = null,
    val adFormat: String? = null,
    val reqId: String? = null,
    val mediatorName: String? = null,
    val networkName: String? = null,
    val bidId: String? = null,
    val seatId: String? = null,
) {
    /**
     * auctionId defaults to an empty string and is always written with put, so every serialized
     * context has an auctionId key even when no auction is known.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("auctionId", auctionId)
        .putOpt("adUnitId", adUnitId)
        .putOpt("adUnitName", adUnitName)
        .putOpt("adFormat", adFormat)
        .putOpt("reqId", reqId)
        .putOpt("mediatorName", mediatorName)
        .putOpt("networkName", networkName)
        .putOpt("bidId", bidId)
        .putOpt("seatId", seatId)
}

/** What became of one bid of an auction. */
internal data class TelemetryBidOutcome(val bidPayload: String, val outcome: Outcome) {
    /**
     * wire holds the lowercase string sent for each outcome.
     */
    enum class Outcome(val wire: String) { SERVED("served"), LOST("lost"), FAILED("failed") }
}

/** Why a bid was not shown. */
internal enum class LossReason(val code: Int) {
    LOST_TO_HIGHER_BID(1),
    LOAD_FAILED(2),
}

internal data class TelemetryMetricConfig(val sampleRate: Double = 1.0)

/**
 * The default pending-store cap of 5_242_880 bytes is 5 MiB.
 */
internal data class TelemetryEventsConfig(
    val maxRetries: Int = 3,
    val baseDelaySeconds: Double = 1.0,
    val maxPendingStoreSizeBytes: Long = 5_242_880L,
    val oncePerAuctionEvents: Set<String> = emptySet(),
) {
    /**
     * An alias for baseDelaySeconds; both names read the same value.
     */
    val retryBaseDelaySeconds: Double get() = baseDelaySeconds
}

/**
 * With the defaults, the remote log tracker keeps up to 300 entries and waits 10 s, or 10,000 ms,
 * between flushes.
 */
internal data class TelemetryLogsConfig(
    val maxBufferSize: Int = 300,
    val flushIntervalSeconds: Long = 10L,
)

/** What renderer metrics carry about the bid being rendered. */
internal data class RendererTelemetryContext(
    val auctionId: String,
    val bidId: String?,
    val creativeId: String?,
    val creativeType: String?,
    val adFormat: String,
    val networkName: String?,
    val adomain: String?,
    val admHash: String?,
    val sdkVersion: String,
    val auctionTelemetryPayload: String,
    val bidTelemetryPayload: String?,
) {
    /**
     * auctionId, adFormat, sdkVersion and auctionTelemetryPayload are always written; the other
     * seven fields are omitted when null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("auctionId", auctionId)
        .putOpt("bidId", bidId)
        .putOpt("creativeId", creativeId)
        .putOpt("creativeType", creativeType)
        .put("adFormat", adFormat)
        .putOpt("networkName", networkName)
        .putOpt("adomain", adomain)
        .putOpt("admHash", admHash)
        .put("sdkVersion", sdkVersion)
        .put("auctionTelemetryPayload", auctionTelemetryPayload)
        .putOpt("bidTelemetryPayload", bidTelemetryPayload)

    companion object {
        /** First 16 hex digits of the markup's SHA-256; null without markup. */
        fun admHashFromAdm(adm: String?): String? {
            // Empty markup also returns null, so no hash is computed for it.
            if (adm.isNullOrEmpty()) return null
            val digest = MessageDigest.getInstance("SHA-256").digest(adm.toByteArray())
            // SHA-256 gives 32 bytes, which format as 64 hex digits at two per byte; taking 16
            // digits keeps the first 8 bytes.
            return digest.joinToString("") { "%02x".format(it) }.take(16)
        }
    }
}
