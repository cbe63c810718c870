package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.provider.Settings
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

/**
 * Tracks the user's media volume (0–100) and reports changes via [onVolumeChanged].
 *
 * Listens to [Settings.System.CONTENT_URI] and suppresses rapid duplicate
 * volume reports.
 */
internal class AudioVolumeTracker(
    private val context: Context,
    private val mainHandler: Handler,
    private val onVolumeChanged: (Float) -> Unit,
) {
    private val logger: CloudXLogger = CXLogger.forComponent("AudioVolumeTracker")
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private var isObserving = false
    /**
     * -1 never equals a normalised volume, so the first read after start always reports.
     */
    private var lastReportedVolume = -1f
    private var lastReportTimeMs = 0L

    private val retryReport = Runnable { reportVolumeIfChanged() }

    private val volumeObserver =
        object : ContentObserver(mainHandler) {
            override fun onChange(selfChange: Boolean) {
                reportVolumeIfChanged()
            }
        }

    /** Begins watching volume changes. Safe to call multiple times — subsequent calls are no-ops. */
    fun start() {
        if (isObserving) return
        isObserving = true
        // Cleared so a restart reports the current volume again, even if it is unchanged.
        lastReportedVolume = -1f
        lastReportTimeMs = 0L

        context.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            volumeObserver,
        )

        // Seed the initial value so the creative has audio info before any user change.
        reportVolumeIfChanged()
        logger.d("Audio volume tracking started")
    }

    /** Stops listening. Safe to call multiple times — subsequent calls are no-ops. */
    fun stop() {
        if (!isObserving) return
        isObserving = false

        context.contentResolver.unregisterContentObserver(volumeObserver)
        mainHandler.removeCallbacks(retryReport)
        logger.d("Audio volume tracking stopped")
    }

    /**
     * Reads STREAM_MUSIC volume, normalises it to 0–100, and calls [onVolumeChanged]
     * when the value differs from the last report *and* at least [COALESCE_INTERVAL_MS]
     * have elapsed since the previous forwarded update.
     */
    private fun reportVolumeIfChanged() {
        val now = System.currentTimeMillis()
        // Wall-clock time. A change inside the 100 ms window is re-checked once the window has passed.
        if (now - lastReportTimeMs < COALESCE_INTERVAL_MS) {
            mainHandler.removeCallbacks(retryReport)
            mainHandler.postDelayed(retryReport, COALESCE_INTERVAL_MS)
            return
        }

        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Avoids dividing by zero when the stream has no volume steps.
        if (maxVolume == 0) return
        val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        // Example: level 7 of max 15 gives 46.67, and 15 of 15 gives 100.
        val normalizedVolume = (current.toFloat() / maxVolume) * 100f

        // The interval advances only when a value is forwarded, so an unchanged reading doesn't
        // restart the window.
        if (normalizedVolume == lastReportedVolume) return

        lastReportedVolume = normalizedVolume
        lastReportTimeMs = now
        onVolumeChanged(normalizedVolume)
    }

    companion object {
        private const val COALESCE_INTERVAL_MS = 100L
    }
}
