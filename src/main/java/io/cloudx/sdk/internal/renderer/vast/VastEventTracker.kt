package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.util.withIOContext
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fires VAST tracking beacons as HTTPS GETs, launched in the given scope on the IO context.
 *
 * - Caches previously fired `(eventKey, url)` pairs so the same tracker never fires twice
 *   for this tracker instance.
 * - Substitutes [VastMacros] before issuing.
 * - Enforces HTTPS-only scheme + URL length cap.
 * - Does not follow redirects between HTTPS and HTTP (uses a dedicated OkHttp client with
 *   `followSslRedirects=false`).
 * - Responses outside 2xx / 3xx and network failures are fire-and-forget (drop with a metric).
 *
 * Event keys are arbitrary strings; the conventional names used here are kept as constants
 * in the companion ([IMPRESSION_KEY], [VIEWABLE_IMPRESSION_KEY], etc.).
 */
internal class VastEventTracker(
    httpClient: OkHttpClient,
    private val scope: CoroutineScope,
    private val telemetry: RendererTelemetry,
) {

    /**
     * Redirects within the same scheme may still be followed; only redirects across HTTPS and HTTP
     * are refused.
     */
    private val httpClient: OkHttpClient = httpClient.newBuilder()
        .followSslRedirects(false)
        .build()

    /**
     * add() is atomic, so concurrent calls for the same pair launch at most one beacon.
     */
    private val firedKeys: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Event keys for which at least one tracker URL was handed to [fire], whether the URL
     * was then dropped, already fired before, or sent to the server.
     */
    private val requestedEventKeys: MutableSet<String> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Returns true if a non-empty tracker list was dispatched for [eventKey] since the
     * tracker was constructed.
     */
    fun wasRequested(eventKey: String): Boolean = eventKey in requestedEventKeys

    fun fireTrackingEvent(event: VastTrackingEvent, urls: List<String>, macros: VastMacroValues) {
        fire(event.xmlName, urls, macros)
    }

    fun fireImpressions(urls: List<String>, macros: VastMacroValues) {
        fire(IMPRESSION_KEY, urls, macros)
    }

    fun fireViewableImpressions(urls: List<String>, macros: VastMacroValues) {
        fire(VIEWABLE_IMPRESSION_KEY, urls, macros)
    }

    fun fireProgress(urls: List<String>, macros: VastMacroValues) {
        fire(PROGRESS_KEY, urls, macros)
    }

    fun fireClickTrackings(urls: List<String>, macros: VastMacroValues) {
        fire(CLICK_KEY, urls, macros)
    }

    fun fireError(errorUrls: List<String>, errorCode: Int, contentPlayhead: String?) {
        fire(
            eventKey = "$ERROR_KEY:$errorCode",
            urls = errorUrls,
            macros = VastMacroValues(null, contentPlayhead, errorCode, null),
        )
    }

    private fun fire(eventKey: String, urls: List<String>, macros: VastMacroValues) {
        if (urls.isNotEmpty()) {
            // Recorded even when every URL below turns out to be a duplicate or is dropped.
            requestedEventKeys.add(eventKey)
        }
        urls.forEach { raw ->
            val key = "$eventKey|$raw"
            // The key uses the raw URL before macro substitution, so a URL fires once per event
            // key even if macro values differ later. It is recorded before the checks below, so a
            // dropped URL is also reported only once.
            if (!firedKeys.add(key)) {
                return@forEach
            }

            val scheme = raw.trim().substringBefore(':', missingDelimiterValue = "").lowercase()

            if (scheme != "https") {
                drop(
                    eventKey,
                    reason = if (scheme == "http") "https_required" else "disallowed_scheme"
                )
                return@forEach
            }

            val substituted = VastMacros.substitute(raw, macros)

            // Length is checked after substitution because macro values can lengthen the URL.
            if (substituted.length > MAX_TRACKER_URL_LENGTH) {
                drop(eventKey, reason = "url_length_exceeded")
                return@forEach
            }

            if (substituted.toHttpUrlOrNull() == null) {
                drop(eventKey, reason = "invalid_url")
                return@forEach
            }

            // Each URL gets its own coroutine, so one slow or failing beacon doesn't hold up the
            // others.
            scope.launch { fireBeacon(eventKey, substituted) }
        }
    }

    private fun drop(eventKey: String, reason: String) {
        telemetry.track("renderer_vast_tracker_dropped", reason)
        CXLogger.d(TAG, "Dropped VAST tracker for '$eventKey': $reason")
    }

    private suspend fun fireBeacon(eventKey: String, url: String) {
        withIOContext {
            try {
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    val code = response.code
                    // 3xx counts as fired. An HTTPS↔HTTP redirect is returned here instead of
                    // being followed.
                    if (code !in 200..399) {
                        drop(eventKey, "http_failure")
                    } else {
                        CXLogger.d(TAG, "Fired VAST '$eventKey' beacon.")
                    }
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                drop(eventKey, "http_failure")
                CXLogger.d(TAG, "VAST '$eventKey' beacon failed: ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "VastEventTracker"

        const val MAX_TRACKER_URL_LENGTH = 10_240

        const val IMPRESSION_KEY = "impression"
        const val VIEWABLE_IMPRESSION_KEY = "viewableImpression"
        const val PROGRESS_KEY = "progress"
        const val CLICK_KEY = "click"
        const val ERROR_KEY = "error"
    }
}
