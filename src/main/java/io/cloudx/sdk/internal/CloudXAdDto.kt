/*
 * Holds CloudXAd's immutable data-class form, so copies of an ad compare by value.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXNativeAd

/**
 * Unless given, revenue precision is "estimated", there is no native ad and ad values are empty.
 */
internal data class CloudXAdDto(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val revenuePrecision: String = "estimated",
    override val nativeAd: CloudXNativeAd? = null,
    override val adValues: Map<String, String> = emptyMap(),
) : CloudXAd
