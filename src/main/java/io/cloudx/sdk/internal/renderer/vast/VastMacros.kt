/*
 * Fills tracking URLs with per-beacon values. substitute builds a map keyed by IAB macro names on
 * each call, URL-encodes every value and replaces both the bracket and the percent spellings. A
 * value that is not known becomes -1. Each call also makes a fresh cache buster and UTC timestamp.
 */
package io.cloudx.sdk.internal.renderer.vast

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random
import kotlin.time.Duration

/** The values the IAB tracking macros expand to; null leaves the macro's "unknown" value. */
internal data class VastMacroValues(
    val contentPlayhead: Duration?,
    val assetUri: String?,
    val errorCode: Int?,
    val adServingId: String?,
)

/** Expands `[MACRO]` / `%%MACRO%%` placeholders in tracker URLs, URL-encoding each value. */
internal object VastMacros {

    /**
     * Both playhead macros get the same contentPlayhead value, and placeholders with names outside
     * the map are left unchanged.
     */
    fun substitute(url: String, values: VastMacroValues): String {
        val macros = mapOf(
            "ERRORCODE" to (values.errorCode?.toString() ?: "-1"),
            "CONTENTPLAYHEAD" to (values.contentPlayhead?.let(::formatPlayhead) ?: "-1"),
            "MEDIAPLAYHEAD" to (values.contentPlayhead?.let(::formatPlayhead) ?: "-1"),
            "ASSETURI" to (values.assetUri ?: "-1"),
            "ADSERVINGID" to (values.adServingId ?: "-1"),
            "CACHEBUSTING" to Random.nextInt(10_000_000, 99_999_999).toString(),
            "TIMESTAMP" to timestamp(),
        )
        // Values are encoded before insertion, so an inserted value cannot form a new bracket or
        // %% placeholder for a later macro.
        var result = url
        macros.forEach { (name, value) ->
            val encoded = URLEncoder.encode(value, "UTF-8")
            result = result.replace("[$name]", encoded).replace("%%$name%%", encoded)
        }
        return result
    }

    /** "HH:MM:SS.mmm". */
    private fun formatPlayhead(position: Duration): String {
        // Negative durations clamp to 0; e.g. 3,723,045 ms prints 01:02:03.045, and hours are not
        // wrapped, so 100 h prints as 100.
        val ms = position.inWholeMilliseconds.coerceAtLeast(0)
        return String.format(Locale.US, "%02d:%02d:%02d.%03d", ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
    }

    /**
     * The zone is UTC, so the XXX pattern prints "Z".
     */
    private fun timestamp(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
}
