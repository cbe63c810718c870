package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXAdFormat

/** What a mediator reports about the ad it loaded or showed. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class CloudXMediatorAdInfo(
    val adFormat: CloudXAdFormat,
    val placement: String?,
    val networkName: String,
    val networkPlacement: String?,
    val revenue: Double,
    val revenuePrecision: String,
    val creativeId: String?,
)
