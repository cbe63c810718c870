/*
 * Sends every session event through send, which drops all events after finish and lets one-shot
 * events through only once per key. The constructor emits sessionStart, and finish emits
 * sessionFinish last. Events that take parameters use a fixed key, so their changing text does not
 * defeat the one-shot check.
 */
package io.cloudx.sdk.internal.renderer.omid

import android.view.View
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry

/**
 * One Open Measurement session (HTML display or video). Events are accepted only between start
 * and [finish]; each one-shot event (impression, loaded, quartiles, complete) is sent once.
 * Without the OM SDK in the app, events are logged.
 */
internal class OmidAdSession(
    val adView: View,
    val isVideo: Boolean,
    val creativeInfo: OmidCreativeInfo,
    private val verifications: List<String>,
    private val telemetry: RendererTelemetry,
) {
    private val logger = CXLogger.forComponent("OmidAdSession")
    /**
     * Holds the keys of one-shot events already sent, e.g. after start(10.0, 1.0), a later
     * start(5.0, 0.5) is dropped because both use the key "start".
     */
    private val oneShot = mutableSetOf<String>()
    /**
     * Once set it is never reset, so the session cannot be reused after finish.
     */
    private var finished = false

    init {
        send("sessionStart", once = true)
    }

    fun fireImpression() = send("impression", once = true)

    fun markLoaded(isSkippable: Boolean, skipOffsetSeconds: Float) =
        send("loaded(skippable=$isSkippable, skipOffset=$skipOffsetSeconds)", once = true, key = "loaded")

    /**
     * The obstruction is only logged, and only before finish; the view itself is not used here.
     */
    fun addFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose, reason: String) {
        if (!finished) logger.d("friendly obstruction $purpose: $reason")
    }

    fun removeAllFriendlyObstructions() = logger.d("friendly obstructions removed")

    fun videoStart(durationSec: Float, volume: Float) = send("start($durationSec, $volume)", once = true, key = "start")
    fun videoFirstQuartile() = send("firstQuartile", once = true)
    fun videoMidpoint() = send("midpoint", once = true)
    fun videoThirdQuartile() = send("thirdQuartile", once = true)
    fun videoComplete() = send("complete", once = true)
    fun videoPause() = send("pause")
    fun videoResume() = send("resume")
    fun videoSkipped() = send("skipped", once = true)
    fun videoClick() = send("click")
    fun videoBufferStart() = send("bufferStart")
    fun videoBufferFinish() = send("bufferFinish")
    fun videoFullscreen() = send("playerState(fullscreen)")
    fun videoNormal() = send("playerState(normal)")
    fun videoVolumeChange(volume: Float) = send("volumeChange($volume)")

    fun reportVideoError(message: String) {
        // The error event is dropped after finish, but the telemetry below is still tracked.
        send("error($message)")
        telemetry.track("renderer_omid_video_error")
    }

    fun finish() {
        if (finished) return
        // Sent before the flag is set, because send ignores every event once finished is true.
        send("sessionFinish")
        finished = true
    }

    private fun send(event: String, once: Boolean = false, key: String = event) {
        if (finished) return
        // add returns false for a key already present, which drops the repeat.
        if (once && !oneShot.add(key)) return
        logger.d("OMID ${if (isVideo) "video" else "html"} event $event (verifications=${verifications.size})")
    }
}
