/*
 * Converts in both directions between the public CloudXAdFormat and the internal AdType, and
 * exposes the view size that only view formats carry.
 */
@file:JvmName("AdTypeKt")

package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdFormat

/**
 * Throws IllegalStateException for Interstitial, Rewarded, Native and AppOpen, so callers must
 * check for AdType.AdView first.
 */
internal fun AdType.size() = if (this is AdType.AdView) size else error("size() called on non-AdView AdType: $this")

/**
 * Matches on the name property, and any format outside the six listed gives null.
 */
internal fun CloudXAdFormat.toAdTypeOrNull(): AdType? = when (name) {
    CloudXAdFormat.BANNER.name -> AdType.AdView.Banner
    CloudXAdFormat.MREC.name -> AdType.AdView.MREC
    CloudXAdFormat.INTERSTITIAL.name -> AdType.Interstitial
    CloudXAdFormat.REWARDED.name -> AdType.Rewarded
    CloudXAdFormat.NATIVE.name -> AdType.Native
    CloudXAdFormat.APP_OPEN.name -> AdType.AppOpen
    else -> null
}

internal fun AdType.toCloudXAdFormat(): CloudXAdFormat = when (this) {
    AdType.AdView.Banner -> CloudXAdFormat.BANNER
    AdType.AdView.MREC -> CloudXAdFormat.MREC
    AdType.Interstitial -> CloudXAdFormat.INTERSTITIAL
    AdType.Rewarded -> CloudXAdFormat.REWARDED
    AdType.Native -> CloudXAdFormat.NATIVE
    AdType.AppOpen -> CloudXAdFormat.APP_OPEN
}
