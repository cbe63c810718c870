package io.cloudx.sdk.internal.renderer.vast

/**
 * A VAST `Verification` element: the vendor, the JavaScript resource URL and its parameters.
 */
internal data class VastVerification(
    val vendor: String?,
    val jsResourceUrl: String,
    val verificationParameters: String?,
)
