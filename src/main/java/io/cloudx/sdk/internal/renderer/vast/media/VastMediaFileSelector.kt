/*
 * Picks one media file from a VAST list. It first drops entries whose URL OkHttp cannot parse as
 * an HTTP or HTTPS URL. It then takes the minimum under an ordering that compares MIME preference
 * first, then closeness of pixel area to the target, then closeness of bitrate, and finally the
 * URL string as a tiebreak. bitrateForConnection gives a target bitrate that callers can pass into
 * select, and select returns null when no entry survives the filter.
 */
package io.cloudx.sdk.internal.renderer.vast.media

import io.cloudx.sdk.internal.connectioninfo.ConnectionType
import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import kotlin.math.abs

internal object VastMediaFileSelector {

    const val DEFAULT_TARGET_BITRATE_KBPS = 1_200

    fun select(
        mediaFiles: List<VastMediaFile>,
        targetWidth: Int,
        targetHeight: Int,
        targetBitrateKbps: Int = DEFAULT_TARGET_BITRATE_KBPS,
    ): VastMediaFile? {
        // Example: for a 1280x720 target (area 921600), a 640x360 mp4 has delta 691200 and beats a
        // 1920x1080 mp4 with delta 1152000. A webm of exactly 1280x720 still loses to both because
        // MIME rank is compared first.
        return mediaFiles
            .filter { file -> file.url.toHttpUrlOrNull() != null }
            .minWithOrNull(
                compareBy<VastMediaFile>(
                    { it.mimeType.mimeRank() },
                    { it.resolutionDelta(targetWidth = targetWidth, targetHeight = targetHeight) },
                    { it.bitrateDelta(targetBitrateKbps = targetBitrateKbps) },
                    { it.url },
                ),
            )
    }

    fun bitrateForConnection(type: ConnectionType?): Int {
        return when (type) {
            null,
            ConnectionType.Unknown -> DEFAULT_TARGET_BITRATE_KBPS

            ConnectionType.WIFI,
            ConnectionType.Ethernet -> 2_500

            ConnectionType.Mobile5g,
            ConnectionType.Mobile4g -> 1_500

            ConnectionType.Mobile3g,
            ConnectionType.Mobile2g,
            ConnectionType.MobileUnknown -> 700
        }
    }

    /**
     * Null and unrecognised MIME types share the worst rank, 2.
     */
    private fun String?.mimeRank(): Int {
        return when (this) {
            "video/mp4" -> 0
            "video/webm" -> 1
            else -> 2
        }
    }

    private fun VastMediaFile.resolutionDelta(targetWidth: Int, targetHeight: Int): Long {
        return if (widthPx > 0 && heightPx > 0) {
            // This compares area, not aspect ratio, and toLong keeps the products from overflowing
            // Int.
            abs((widthPx.toLong() * heightPx) - (targetWidth.toLong() * targetHeight))
        } else {
            // Missing or non-positive dimensions sort last among files of the same MIME rank.
            Long.MAX_VALUE
        }
    }

    private fun VastMediaFile.bitrateDelta(targetBitrateKbps: Int): Int {
        // A null bitrate sorts last among files that are otherwise equal.
        return bitrateKbps?.let { bitrate -> abs(bitrate - targetBitrateKbps) } ?: Int.MAX_VALUE
    }
}
