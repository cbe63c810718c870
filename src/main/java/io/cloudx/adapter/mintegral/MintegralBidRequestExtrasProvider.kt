/*
 * Translates a CloudX ad format into the ad-type value that Mintegral's bid filter expects, as one
 * stateless lookup.
 */
package io.cloudx.adapter.mintegral

import com.mbridge.msdk.mbbid.out.BidConstants

import io.cloudx.sdk.CloudXAdFormat

private const val EXTRA_BID_TOKEN = "bid_token"

// =====================================================================
// CloudX → Mintegral SDK ad-type mapping
// =====================================================================

/** Maps a [CloudXAdFormat] to the Mintegral SDK ad-type token used in bid filters. */
internal fun toMintegralBidAdType(format: CloudXAdFormat): String = when (format.name) {
    // Formats are matched by their name strings, so any format instance whose name equals a listed
    // one maps the same way.
    CloudXAdFormat.Companion.APP_OPEN.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_SPLASH
    CloudXAdFormat.Companion.INTERSTITIAL.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_INTERSTITIAL_VIDEO
    CloudXAdFormat.Companion.REWARDED.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_REWARD_VIDEO
    // Banner and MREC share the banner type, and any unlisted format also falls through to banner.
    CloudXAdFormat.Companion.BANNER.name, CloudXAdFormat.Companion.MREC.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_BANNER
    CloudXAdFormat.Companion.NATIVE.name -> BidConstants.BID_FILTER_VALUE_AD_TYPE_NATIVE
    else -> BidConstants.BID_FILTER_VALUE_AD_TYPE_BANNER
}
