package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration

/** One VAST `<Ad>` (an `<InLine>` or a `<Wrapper>`), reduced to what the player and trackers use. */
internal data class VastAd(
    val impressionUrls: List<String> = emptyList(),
    val errorUrls: List<String> = emptyList(),
    val viewableImpressionUrls: List<String> = emptyList(),
    val verifications: List<VastVerification> = emptyList(),
    val companions: List<VastCompanion> = emptyList(),
    val linear: VastLinear = VastLinear(),
)

/** The `<Linear>` creative. */
internal data class VastLinear(
    val mediaFiles: List<VastMediaFile> = emptyList(),
    val trackingEvents: Map<VastTrackingEvent, List<String>> = emptyMap(),
    val progressEvents: List<VastProgressEvent> = emptyList(),
    val clickThroughUrl: String? = null,
    val clickTrackingUrls: List<String> = emptyList(),
    val skipOffset: VastSkipOffset? = null,
    val duration: Duration? = null,
)

/** A `<MediaFile>`; sizes are 0 when the tag leaves them out. */
internal data class VastMediaFile(
    val url: String,
    val mimeType: String?,
    val widthPx: Int,
    val heightPx: Int,
    val bitrateKbps: Int?,
)

/** A `<Companion>` end card: one of its resources plus its click and view trackers. */
internal data class VastCompanion(
    val widthPx: Int,
    val heightPx: Int,
    val staticResourceUrl: String?,
    val htmlResource: String?,
    val iframeResourceUrl: String?,
    val clickThroughUrl: String?,
    val clickTrackingUrls: List<String>,
    val creativeViewUrls: List<String>,
)

/** A parsed VAST document: a playable ad, or a wrapper pointing at the next document. */
internal sealed class VastDocument {
    data class Inline(val ad: VastAd) : VastDocument()
    data class Wrapper(val wrapperAd: VastAd, val adTagUri: String) : VastDocument()
}

internal typealias OmidVerification = VastVerification
