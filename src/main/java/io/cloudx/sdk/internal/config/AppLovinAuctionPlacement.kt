/*
 * Pairs an ad type with an ad unit id, using data-class equality.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.AdType

internal data class AppLovinAuctionPlacement(
  val adType: AdType,
  val adUnitId: String,
)
