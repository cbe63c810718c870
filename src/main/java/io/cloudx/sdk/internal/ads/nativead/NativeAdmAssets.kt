package io.cloudx.sdk.internal.ads.nativead

/**
 * The asset values pulled from an OpenRTB native (adm) object. Every field is optional because the
 * spec allows any asset to be absent.
 */
data class NativeAdmAssets(
    val title: String?,
    val body: String?,
    val advertiser: String?,
    val callToAction: String?,
    val starRating: Double?,
    val iconUrl: String?,
    val mainImageUrl: String?,
    val linkUrl: String?,
)
