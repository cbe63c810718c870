/*
 * Holds an advertising ID together with whether limit ad tracking is enabled.
 */
package io.cloudx.sdk.internal.advertisingid

internal data class AdvertisingIdData(val advertisingId: String, val isLimitAdTrackingEnabled: Boolean)
