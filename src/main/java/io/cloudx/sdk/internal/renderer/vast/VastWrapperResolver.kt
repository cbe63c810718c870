package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resolves [VastDocument.Wrapper] chains to a terminal [VastDocument.Inline] and returns a
 * [VastResolvedAd].
 *
 * Follows `VASTAdTagURI` up to [MAX_WRAPPER_DEPTH] levels (error 302 beyond), with a call
 * timeout per wrapper fetch on a hardened OkHttp client (HTTPS-only `VASTAdTagURI`, no
 * redirects between HTTPS and HTTP, capped response bytes).
 *
 * Tracking merge contract (every node's tracking contributes to the terminal ad):
 *  - Impression, viewable-impression, error and verification URLs union across the chain,
 *    wrappers first, de-duplicated.
 *  - Companions union across the chain, terminal first, de-duplicated.
 *  - `<TrackingEvents>` union per `VastTrackingEvent`; progress URLs union per `VastSkipOffset`,
 *    wrappers first, de-duplicated.
 *  - Click tracking URLs union across the chain; all other linear fields stay terminal-only.
 *  - On failure, wrapper `<Error>` URLs are carried in the resulting `VastException`.
 */
internal class VastWrapperResolver(
    private val parser: VastParser,
    httpClient: OkHttpClient,
    // Deadline covers the whole call: DNS, connect, request, redirect hops and body reads.
    wrapperFetchTimeout: Duration = WRAPPER_FETCH_TIMEOUT,
) {

    /**
     * This derives a client from the one supplied, leaving that client unchanged. Only
     * HTTPS<->HTTP redirect hops are refused, and same-scheme redirects follow the base client's
     * setting.
     */
    private val httpClient = httpClient.newBuilder()
        .callTimeout(wrapperFetchTimeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .followSslRedirects(false)
        .build()

    //region Public API

    /**
     * Resolves [vastXml] through the wrapper chain. Returns a [VastResolvedAd] (with the wrapper
     * hop count) or a [CXResult.Failure] whose cause is a [VastException]. Failures carry known
     * wrapper-level `<Error>` URLs so they can be reported with the wrapper scope.
     */
    public suspend fun resolve(vastXml: String): CXResult<VastResolvedAd> {
        var currentXml = vastXml
        val visitedWrappers = mutableListOf<VastAd>()
        var wrapperCount = 0

        while (true) {
            when (val parsed = parser.parse(currentXml)) {
                is CXResult.Failure -> return parsed.withWrapperErrors(visitedWrappers)
                is CXResult.Success -> when (val document = parsed.value) {
                    is VastDocument.Inline ->
                        return VastResolvedAd(
                            ad = flatten(terminal = document.ad, wrappers = visitedWrappers),
                            wrapperDepth = wrapperCount,
                        ).toSuccess()

                    is VastDocument.Wrapper -> {
                        visitedWrappers += document.wrapperAd
                        // The wrapper is recorded before the depth check, so its `<Error>` URLs
                        // still go out with the 302. With depth 5, five wrappers are fetched, and
                        // a sixth fails without being fetched.
                        wrapperCount += 1
                        // Beyond the bound -> 302 (VAST wrapper limit reached).
                        if (wrapperCount > MAX_WRAPPER_DEPTH) {
                            return vastFailure(
                                vastErrorCode = 302,
                                message = "VAST wrapper chain exceeds $MAX_WRAPPER_DEPTH levels.",
                            ).withWrapperErrors(visitedWrappers)
                        }
                        when (val fetched = fetch(document.adTagUri)) {
                            is CXResult.Failure -> return fetched.withWrapperErrors(visitedWrappers)
                            is CXResult.Success -> currentXml = fetched.value
                        }
                    }
                }
            }
        }
    }

    //endregion

    //region Private Methods

    private fun CXResult.Failure.withWrapperErrors(
        wrappers: List<VastAd>,
    ): CXResult.Failure {
        // Only `VastException` causes get wrapper URLs attached. Any other failure passes through
        // as is.
        val exception = error.cause as? VastException ?: return this
        // URLs already on the exception come first, then the visited wrappers in chain order, with
        // duplicates dropped.
        val wrapperErrors = (exception.wrapperErrorUrls + wrappers.flatMap { it.errorUrls }).distinct()
        // Nothing to add, so the original failure is kept.
        if (wrapperErrors.isEmpty()) return this

        return vastFailure(
            vastErrorCode = exception.vastErrorCode,
            message = exception.message ?: "VAST wrapper error",
            cause = exception.cause,
            wrapperErrorUrls = wrapperErrors,
        )
    }

    /**
     * Fetches a wrapper's `VASTAdTagURI` with the hardened client and call timeout. Returns the
     * raw body; the caller re-runs it through [VastParser].
     */
    private suspend fun fetch(adTagUri: String): CXResult<String> {
        if (!adTagUri.startsWith("https://", ignoreCase = true)) {
            return vastFailure(300, "VASTAdTagURI must be HTTPS: $adTagUri")
        }
        val url = adTagUri.toHttpUrlOrNull()
            ?: return vastFailure(300, "Invalid VASTAdTagURI: $adTagUri")

        return withIOContext {
            try {
                httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                    if (!response.isSuccessful) {
                        return@use vastFailure(300, "Wrapper fetch returned HTTP ${response.code}.")
                    }
                    val source = response.body?.source()
                        ?: return@use vastFailure(300, "Wrapper fetch returned an empty body.")

                    // Buffering one byte past the cap tells whether the body is too large.
                    if (source.request(MAX_WRAPPER_RESPONSE_BYTES + 1L)) {
                        return@use vastFailure(
                            300,
                            "Wrapper response exceeds $MAX_WRAPPER_RESPONSE_BYTES bytes.",
                        )
                    }

                    // The Content-Type charset is used when present, otherwise UTF-8.
                    val charset = response.body?.contentType()?.charset(StandardCharsets.UTF_8)
                        ?: StandardCharsets.UTF_8
                    // This reads only the buffer, which the size check above proved holds the
                    // entire body.
                    source.buffer.readString(charset).toSuccess()
                }
            } catch (cause: CancellationException) {
                // Coroutine cancellation is rethrown so it is never reported as a VAST error.
                throw cause
            } catch (cause: InterruptedIOException) {
                // Checked before `IOException` because it is a subclass. The call timeout surfaces
                // here and maps to 301 rather than 300.
                vastFailure(301, "Wrapper fetch timed out: $adTagUri", cause)
            } catch (cause: IOException) {
                vastFailure(300, "Wrapper fetch failed: ${cause.message}", cause)
            }
        }
    }

    /**
     * Folds wrapper tracking into the [terminal] ad, keyed per event type: wrapper tracking
     * events union into the same-named terminal events, progress URLs union per offset, and
     * impressions, viewable impressions, error URLs, verifications, companions and click
     * tracking URLs each union across the chain, de-duplicated. Other fields stay terminal.
     */
    private fun flatten(terminal: VastAd, wrappers: List<VastAd>): VastAd {
        // Without wrappers the terminal ad is returned unchanged, with no de-duplication applied.
        if (wrappers.isEmpty()) return terminal

        // Insertion order puts wrapper events first, so each event's URL list runs
        // wrappers-then-terminal before `distinct` keeps first occurrences.
        val trackingEvents = linkedMapOf<VastTrackingEvent, MutableList<String>>()
        (wrappers + terminal).forEach { ad ->
            ad.linear.trackingEvents.forEach { (event, urls) ->
                trackingEvents.getOrPut(event) { mutableListOf() } += urls
            }
        }

        // Progress events are grouped by offset. Equal offsets from different nodes merge into one
        // `VastProgressEvent`.
        val progressEvents = linkedMapOf<VastSkipOffset, MutableList<String>>()
        (wrappers + terminal).forEach { ad ->
            ad.linear.progressEvents.forEach { event ->
                progressEvents.getOrPut(event.offset) { mutableListOf() } += event.urls
            }
        }

        // Companions are the only list built terminal-first, so the terminal's copy wins on
        // de-duplication.
        return terminal.copy(
            impressionUrls = (wrappers.flatMap { it.impressionUrls } + terminal.impressionUrls).distinct(),
            errorUrls = (wrappers.flatMap { it.errorUrls } + terminal.errorUrls).distinct(),
            viewableImpressionUrls =
                (wrappers.flatMap { it.viewableImpressionUrls } + terminal.viewableImpressionUrls).distinct(),
            verifications = (wrappers.flatMap { it.verifications } + terminal.verifications).distinct(),
            companions = (terminal.companions + wrappers.flatMap { it.companions }).distinct(),
            linear = terminal.linear.copy(
                trackingEvents = trackingEvents.mapValues { (_, urls) -> urls.distinct() },
                progressEvents = progressEvents.map { (offset, urls) ->
                    VastProgressEvent(offset = offset, urls = urls.distinct())
                },
                clickTrackingUrls =
                    (wrappers.flatMap { it.linear.clickTrackingUrls } + terminal.linear.clickTrackingUrls)
                        .distinct(),
            ),
        )
    }

    //endregion

    public companion object {

        // Wrapper chain bounded to 5 levels -> error 302 beyond.
        public const val MAX_WRAPPER_DEPTH: Int = 5

        // Wrapper fetches run with callTimeout over DNS + connect + the full request (all
        // redirect hops) + response body reads, so this deadline covers first byte and the body.
        public val WRAPPER_FETCH_TIMEOUT: Duration = 5.toDuration(DurationUnit.SECONDS)

        public const val MAX_WRAPPER_RESPONSE_BYTES: Int = 2 * 1024 * 1024
    }
}
