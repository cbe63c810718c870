/*
 * Translates playback callbacks from the player bridge into VAST tracking requests, OMID video
 * events, renderer telemetry and listener calls, all keyed to one ad and one media URI. Boolean
 * flags hold the playback state so one-shot events (start, complete, skip, close, error) fire once
 * and pause/resume alternate. Quartiles arrive from the playhead tracker through fireQuartile,
 * while progress events are checked on every time update. The caller assigns omidSession after
 * construction; events raised while it is null still reach the tracker and listener but not OMID.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.omid.OmidAdSession
import kotlin.time.Duration
import kotlin.time.DurationUnit

internal class VastPlaybackCoordinator(
    private val vastAd: VastAd,
    private val assetUri: String,
    muted: Boolean,
    private val eventTracker: VastEventTracker,
    private val rendererTelemetry: RendererTelemetry,
    private val listener: Listener,
    duration: Duration? = null,
    private val isFullscreen: Boolean = true,
) : VastBridgeHandler {

    interface Listener {
        fun onDurationKnown(duration: Duration)
        fun onPlaybackStarted()
        fun onPlaybackResumed()
        fun onPlaybackPaused()
        fun onPlaybackCompleted()
        fun onPlaybackPositionChanged(position: Duration, duration: Duration)
        fun onPlaybackError(errorCode: Int?, message: String)
    }

    /**
     * The tracker calls fireQuartile for each quartile it detects and supplies the playhead used
     * by position and the macros.
     */
    private val playheadTracker = VastPlayheadTracker(onQuartile = ::fireQuartile)
    /**
     * Holds indices into progressEvents rather than offsets, so two entries sharing an offset each
     * fire once.
     */
    private val firedProgressOffsets = mutableSetOf<Int>()
    /**
     * Handed to OMID videoStart as the initial volume, then kept in step by onVolumeChange.
     */
    private var currentVolume = if (muted) 0f else 1f
    private var started = false
    /**
     * Set only by onPause, which lets onPlaying tell a resume apart from the first play.
     */
    private var pausedByNative = false
    private var completed = false
    private var skipped = false
    private var closeFired = false
    private var errored = false
    /**
     * Keeps OMID buffer start and finish paired; a finish with no open start is dropped.
     */
    private var omidBufferOpen = false
    /**
     * Null until the first volume report, which sets a baseline without firing MUTE or UNMUTE.
     */
    private var lastEffectiveMuted: Boolean? = null

    var omidSession: OmidAdSession? = null
    /**
     * Resolved from the constructor argument, then the linear duration, then zero; onDurationKnown
     * later replaces it only with positive values.
     */
    var duration: Duration = duration ?: vastAd.linear.duration ?: Duration.ZERO
        private set

    val position: Duration get() = playheadTracker.position

    override fun onDurationKnown(duration: Duration) {
        // Ignoring zero or negative values keeps percent offsets resolving against the last
        // positive duration.
        if (!duration.isPositive()) return
        this.duration = duration
        listener.onDurationKnown(duration)
    }

    /**
     * The first call starts the ad; later calls act only after a native pause, so repeated playing
     * callbacks fire nothing.
     */
    override fun onPlaying() {
        if (!started) {
            started = true
            fire(VastTrackingEvent.START)
            omidSession?.videoStart(duration.toDouble(DurationUnit.SECONDS).toFloat(), currentVolume)
            if (isFullscreen) omidSession?.videoFullscreen() else omidSession?.videoNormal()
            rendererTelemetry.track("renderer_video_start")
            listener.onPlaybackStarted()
        } else if (pausedByNative) {
            pausedByNative = false
            fire(VastTrackingEvent.RESUME)
            omidSession?.videoResume()
            listener.onPlaybackResumed()
        }
    }

    override fun onPause() {
        // Pauses before start, repeated pauses and pauses after completion are ignored.
        if (!started || pausedByNative || completed) return
        pausedByNative = true
        fire(VastTrackingEvent.PAUSE)
        omidSession?.videoPause()
        listener.onPlaybackPaused()
    }

    override fun onTimeUpdate(position: Duration, duration: Duration) {
        playheadTracker.onTimeUpdate(position, duration)
        // If the player reports zero, for example before metadata loads, the stored duration is
        // used for progress checks and the listener.
        val effectiveDuration = if (duration.isPositive()) duration else this.duration
        fireDueProgressEvents(position, effectiveDuration)
        listener.onPlaybackPositionChanged(position, effectiveDuration)
    }

    override fun onEnded() {
        if (completed) return
        completed = true
        fire(VastTrackingEvent.COMPLETE)
        omidSession?.videoComplete()
        rendererTelemetry.track("renderer_video_complete")
        listener.onPlaybackCompleted()
    }

    override fun onVolumeChange(volume: Double, muted: Boolean) {
        // OMID volume and MUTE/UNMUTE both derive from the same effective muted state; a zero volume
        // counts as muted.
        val effectiveMuted = muted || volume <= 0.0
        // Volume 0.5 unmuted gives 0.5; volume 0.0 unmuted counts as muted and gives 0.
        currentVolume = if (effectiveMuted) 0f else volume.toFloat()
        // Before start the new volume is only stored, for videoStart to carry.
        if (started) omidSession?.videoVolumeChange(currentVolume)
        val previous = lastEffectiveMuted
        lastEffectiveMuted = effectiveMuted
        // Fires only on a transition, so true then false fires UNMUTE once and repeated false
        // reports fire nothing.
        if (previous != null && previous != effectiveMuted) {
            fire(if (effectiveMuted) VastTrackingEvent.MUTE else VastTrackingEvent.UNMUTE)
        }
    }

    override fun onBufferingStart() {
        if (!started || omidBufferOpen) return
        omidBufferOpen = true
        omidSession?.videoBufferStart()
    }

    override fun onBufferingFinish() {
        if (!omidBufferOpen) return
        omidBufferOpen = false
        omidSession?.videoBufferFinish()
    }

    override fun onVideoError(errorCode: Int?, message: String) {
        // Only the first error is reported to the error URLs, OMID, telemetry and the listener.
        if (errored) return
        errored = true
        eventTracker.fireError(vastAd.errorUrls, 405, assetUri)
        omidSession?.reportVideoError(message)
        rendererTelemetry.track("renderer_video_error", reason = MEDIA_ERROR_DOMAIN, statusCode = errorCode)
        listener.onPlaybackError(errorCode, message)
    }

    fun fireImpression() {
        eventTracker.fireImpressions(vastAd.impressionUrls, macros())
        eventTracker.fireViewableImpressions(vastAd.viewableImpressionUrls, macros())
        fire(VastTrackingEvent.CREATIVE_VIEW)
    }

    fun fireSkip() {
        if (skipped) return
        skipped = true
        fire(VastTrackingEvent.SKIP)
        omidSession?.videoSkipped()
        rendererTelemetry.track("renderer_video_skip")
    }

    fun fireClose() {
        if (closeFired) return
        closeFired = true
        fire(VastTrackingEvent.CLOSE_LINEAR)
    }

    fun fireClickTrackings() {
        eventTracker.fireClickTrackings(vastAd.linear.clickTrackingUrls, macros())
        omidSession?.videoClick()
    }

    /**
     * Records telemetry for each always-due event that has URLs but was never requested by the
     * tracker; nothing is fired here.
     */
    fun reportUnfiredEvents() {
        vastAd.linear.trackingEvents.forEach { (event, urls) ->
            if (event in ALWAYS_DUE_EVENTS && urls.isNotEmpty() && !eventTracker.wasRequested(event.xmlName)) {
                rendererTelemetry.track("renderer_vast_unfired_event", category = event.xmlName)
            }
        }
    }

    private fun fireQuartile(event: VastTrackingEvent) {
        fire(event)
        when (event) {
            VastTrackingEvent.FIRST_QUARTILE -> {
                omidSession?.videoFirstQuartile()
                rendererTelemetry.track("renderer_video_first_quartile")
            }
            VastTrackingEvent.MIDPOINT -> {
                omidSession?.videoMidpoint()
                rendererTelemetry.track("renderer_video_midpoint")
            }
            VastTrackingEvent.THIRD_QUARTILE -> {
                omidSession?.videoThirdQuartile()
                rendererTelemetry.track("renderer_video_third_quartile")
            }
            else -> Unit
        }
    }

    private fun fire(event: VastTrackingEvent) {
        // Events with no URL list are skipped without contacting the tracker.
        val urls = vastAd.linear.trackingEvents[event] ?: return
        eventTracker.fireTrackingEvent(event, urls, macros())
    }

    private fun fireDueProgressEvents(position: Duration, duration: Duration) {
        val progressEvents = vastAd.linear.progressEvents
        if (progressEvents.isEmpty()) return
        progressEvents.forEachIndexed { index, progress ->
            if (index in firedProgressOffsets) return@forEachIndexed
            // A percent offset stays unresolved while the duration is not positive; its index is
            // not recorded, so it is retried on the next update.
            val threshold = progress.offset.toDuration(duration) ?: return@forEachIndexed
            // With a 25 percent offset and a 20 s duration, the threshold is 5 s, so an update at
            // 5 s or later fires it once.
            if (position >= threshold) {
                firedProgressOffsets += index
                eventTracker.fireProgress(progress.urls, macros())
            }
        }
    }

    private fun VastSkipOffset.toDuration(totalDuration: Duration): Duration? =
        when (this) {
            is VastSkipOffset.Time -> offset
            is VastSkipOffset.Percent -> {
                // Converts the percent to a fraction of the total, for example 50 of 30 s gives 15
                // s.
                if (totalDuration.isPositive()) totalDuration * (percent.toDouble() / 100.0) else null
            }
        }

    /**
     * Built fresh on each call so every request carries the playhead position at that moment.
     */
    private fun macros(): VastMacroValues = VastMacroValues(
        playheadTracker.position,
        assetUri,
        null,
        null,
    )

    private companion object {
        const val MEDIA_ERROR_DOMAIN = "io.cloudx.vast.media"
        val ALWAYS_DUE_EVENTS = setOf(
            VastTrackingEvent.START,
            VastTrackingEvent.FIRST_QUARTILE,
            VastTrackingEvent.MIDPOINT,
            VastTrackingEvent.THIRD_QUARTILE,
            VastTrackingEvent.COMPLETE,
            VastTrackingEvent.CREATIVE_VIEW,
        )
    }
}
