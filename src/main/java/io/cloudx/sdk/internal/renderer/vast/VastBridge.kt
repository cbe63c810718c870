/*
 * Turns string messages from the video page into typed calls on a VastBridgeHandler. postMessage
 * parses the JSON, switches on its event field, reads times given in seconds as Durations and
 * forwards the values. Every other message is logged and counted in telemetry. VastBidBanner
 * creates one with its playback coordinator as the handler.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import org.json.JSONObject
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Playback events posted by the video page (assets/cloudx_vast_video.html). */
internal interface VastBridgeHandler {
    fun onDurationKnown(duration: Duration)
    fun onPlaying()
    fun onPause()
    fun onTimeUpdate(position: Duration, duration: Duration)
    fun onEnded()
    fun onVolumeChange(volume: Double, muted: Boolean)
    fun onBufferingStart()
    fun onBufferingFinish()
    /**
     * errorCode is null when the page sends no code or a negative one.
     */
    fun onVideoError(errorCode: Int?, message: String)
}

/**
 * Decodes the JSON messages the video page posts on the `CloudXVASTBridge` channel,
 * `{"event": "...", ...}`, and hands them to [handler]. Unknown or malformed messages are
 * counted and dropped.
 */
internal class VastBridge(
    private val handler: VastBridgeHandler,
    private val telemetry: RendererTelemetry,
) {
    private val logger = CXLogger.forComponent("VastBridge")

    fun postMessage(json: String) {
        // Unparseable JSON gives a null message and an empty event, which can only reach the else
        // branch; the !! uses below are therefore only reached with a parsed message.
        val message = runCatching { JSONObject(json) }.getOrNull()
        val event = message?.optString("event").orEmpty()
        when (event) {
            "duration" -> seconds(message, "duration")?.let(handler::onDurationKnown)
            "playing" -> handler.onPlaying()
            "pause" -> handler.onPause()
            "timeupdate" -> {
                // A timeupdate without a valid position is dropped; a bad duration alone becomes
                // zero, e.g. position 3.5 with no duration gives 3.5 s and 0 s.
                val position = seconds(message, "position") ?: return
                handler.onTimeUpdate(position, seconds(message, "duration") ?: Duration.ZERO)
            }
            "ended" -> handler.onEnded()
            "volumechange" -> handler.onVolumeChange(message!!.optDouble("volume", 1.0), message.optBoolean("muted"))
            "waiting" -> handler.onBufferingStart()
            "canplay" -> handler.onBufferingFinish()
            "error" -> handler.onVideoError(
                message!!.optInt("code", -1).takeIf { it >= 0 },
                message.optString("message", "media error"),
            )
            else -> {
                logger.w("Dropping VAST bridge message: $json")
                // Parsed JSON with an unknown event is tracked under that event's name; an empty
                // or unparseable one is tracked as "malformed".
                telemetry.track("renderer_vast_bridge_message_dropped", event.ifEmpty { "malformed" })
            }
        }
    }

    /**
     * optDouble gives NaN for a missing or non-numeric key, so NaN and negatives both yield null;
     * 2.5 gives 2.5 seconds.
     */
    private fun seconds(message: JSONObject?, key: String): Duration? =
        message?.optDouble(key)?.takeIf { !it.isNaN() && it >= 0 }?.toDuration(DurationUnit.SECONDS)
}
