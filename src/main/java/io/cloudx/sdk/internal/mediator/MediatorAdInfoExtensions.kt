/*
 * Converts mediator ad info into the SDK's public ad model and into the data that the lifecycle
 * tracker records.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.CloudXAdDto
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo

/**
 * The adUnitId comes from the CloudX unit, not from adInfo.
 */
internal fun CloudXMediatorAdInfo.toCloudXAd(cloudXAdUnitId: String): CloudXAd {
    return CloudXAdDto(
        adFormat = adFormat,
        adUnitId = cloudXAdUnitId,
        placement = placement,
        networkName = networkName,
        networkPlacement = networkPlacement,
        revenue = revenue,
        revenuePrecision = revenuePrecision,
    )
}

/**
 * Blank strings become null. For example, a networkName of " " yields null, and a null creativeId
 * stays null.
 */
internal fun CloudXMediatorAdInfo.toLifecycleData(
    placement: String?,
    customData: String?
): MediatorAdLifecycleData {
    return MediatorAdLifecycleData(
        placement = placement,
        customData = customData,
        networkName = networkName.ifBlank { null },
        creativeId = creativeId?.ifBlank { null },
        revenueUsd = revenue,
        revenuePrecision = revenuePrecision
    )
}
