package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.internal.CloudXAdDto
import io.cloudx.sdk.mediator.CloudXMediatorAdInfo

/**
 * Placement comes from the mediator's info, not from the wrapper's show call.
 */
internal fun CloudXMediatorAdInfo.toCloudXAd(cloudXAdUnitId: String): CloudXAd {
    return CloudXAdDto(
        adFormat = adFormat,
        cloudxAdUnitId = cloudXAdUnitId,
        cloudXPlacement = placement,
        adNetwork = networkName,
        adNetworkPlacementId = networkPlacement,
        revenue = revenue,
        revenuePrecision = revenuePrecision,
    )
}

internal fun CloudXMediatorAdInfo.toLifecycleData(
    placement: String?,
    customData: String?
): MediatorAdLifecycleData {
    // A blank network name or creative ID becomes null, so tracked data holds either a real value
    // or none.
    return MediatorAdLifecycleData(
        placement = placement,
        customData = customData,
        adNetworkName = networkName.ifBlank { null },
        creativeId = creativeId?.ifBlank { null },
        revenue = revenue,
        revenuePrecision = revenuePrecision
    )
}
