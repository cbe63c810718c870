package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError

/**
 * Every branch returns a value, so a new AdUnit subtype must be mapped here or the when stops
 * compiling.
 */
internal fun Config.AdUnit.toAdType(): AdType? = when (this) {
  is Config.AdUnit.AdView.MREC -> AdType.AdView.MREC
  is Config.AdUnit.AdView.Banner -> AdType.AdView.Banner
  is Config.AdUnit.Interstitial -> AdType.Interstitial
  is Config.AdUnit.AppOpen -> AdType.AppOpen
  is Config.AdUnit.Rewarded -> AdType.Rewarded
  is Config.AdUnit.Native -> AdType.Native
}

/**
 * Validates and returns interstitial ad unit. Returns an error if ad unit doesn't exist
 * or is not of interstitial type.
 */
internal fun Config.validateInterstitialAdUnit(
  adUnitId: String
): CXResult<Config.AdUnit.Interstitial> =
  adUnits[adUnitId]
    .createAdUnitError(this, adUnitId, AdType.Interstitial)
    ?.let { error -> CXResult.Failure(error) }
    ?: CXResult.Success(adUnits[adUnitId] as Config.AdUnit.Interstitial)

/**
 * Validates and returns app open ad unit. Returns an error if ad unit doesn't exist
 * or is not of app open type.
 */
internal fun Config.validateAppOpenAdUnit(
  adUnitId: String
): CXResult<Config.AdUnit.AppOpen> =
  adUnits[adUnitId]
    .createAdUnitError(this, adUnitId, AdType.AppOpen)
    ?.let { error -> CXResult.Failure(error) }
    ?: CXResult.Success(adUnits[adUnitId] as Config.AdUnit.AppOpen)

/**
 * Validates and returns rewarded ad unit. Returns an error if ad unit doesn't exist
 * or is not of rewarded type.
 */
internal fun Config.validateRewardedAdUnit(
  adUnitId: String
): CXResult<Config.AdUnit.Rewarded> =
  adUnits[adUnitId]
    .createAdUnitError(this, adUnitId, AdType.Rewarded)
    ?.let { error -> CXResult.Failure(error) }
    ?: CXResult.Success(adUnits[adUnitId] as Config.AdUnit.Rewarded)

/**
 * Validates and returns ad view ad unit (MREC or Banner). Returns an error if ad unit doesn't exist
 * or is not of the expected ad view type.
 */
internal fun Config.validateAdViewAdUnit(
  adUnitId: String,
  expectedAdType: AdType,
): CXResult<Config.AdUnit.AdView> {
  // A match means the unit's AdType equals expectedAdType, so this cast only holds when
  // expectedAdType is MREC or Banner.
  return adUnits[adUnitId]
    .createAdUnitError(this, adUnitId, expectedAdType)
    ?.let { error -> CXResult.Failure(error) }
    ?: CXResult.Success(adUnits[adUnitId] as Config.AdUnit.AdView)
}

/**
 * Validates and returns a native ad unit. Returns an error if not found or wrong type.
 */
internal fun Config.validateNativeAdUnit(
    adUnitId: String,
): CXResult<Config.AdUnit.Native> =
  adUnits[adUnitId]
      .createAdUnitError(this, adUnitId, AdType.Native)
      ?.let { CXResult.Failure(it) }
      ?: CXResult.Success(adUnits[adUnitId] as Config.AdUnit.Native)

/**
 * Returns null only when the unit exists and maps to the requested type. Callers rely on this
 * before casting to the matching subtype.
 */
private fun Config.AdUnit?.createAdUnitError(
  config: Config,
  adUnitId: String,
  type: AdType
): CloudXError? {
  if (this == null) {
    // Only ids of units of the requested type are listed. With none, the message shows "[]".
    val availableAdUnits = config.adUnits
      .filter { (_, adUnit) -> adUnit.toAdType() == type }
      .keys.joinToString(", ")

    return CloudXErrorCode.INVALID_AD_UNIT.toCloudXError(
      "Ad unit '$adUnitId' not found in SDK configuration. " +
                "Available ${type.name} ad units: [$availableAdUnits]."
    )
  }

  // A Banner unit requested as MREC, or the reverse, fails here even though the id exists.
  if (toAdType() != type) {
    return CloudXErrorCode.INVALID_AD_UNIT.toCloudXError(
      "Ad unit '$adUnitId' exists but has wrong ad type. Requested: ${type::class.java.simpleName}, Actual: ${toAdType()?.let { it::class.java.simpleName } ?: "Unknown"}."
    )
  }

  return null
}
