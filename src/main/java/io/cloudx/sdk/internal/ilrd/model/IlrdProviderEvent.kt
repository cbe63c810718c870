package io.cloudx.sdk.internal.ilrd.model

import io.cloudx.sdk.internal.AdType

/**
 * One impression-revenue record per provider message. Every field but timestamp and platform is
 * nullable because the provider payload may omit any key.
 */
internal data class IlrdProviderEvent(
    val timestamp: Long,
    val platform: String,
    val revenue: Double?,
    val currencyCode: String?,
    /**
     * AppLovin revenue precision
     */
    val precision: String?,
    val countryCode: String?,
    /**
     * Ad Source name
     */
    val networkName: String?,
    /**
     * AppLovin MAX Ad Unit ID
     */
    val adUnitId: String?,
    val thirdPartyAdPlacementId: String?,
    /**
     * Raw Applovin ad format name.
     * Use [adFormat] as friendly type
     */
    val rawAdFormat: String?,
    val adFormat: AdType?,
    val creativeId: String?,
    val networkPlacement: String?,
    val userSegment: String?,
    val id: String?,
)
