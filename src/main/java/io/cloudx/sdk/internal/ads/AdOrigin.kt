/*
 * Tells whether an ad came from a CloudX auction or an external mediator.
 */
package io.cloudx.sdk.internal.ads

enum class AdOrigin {
    CLOUDX_AUCTION,
    EXTERNAL_MEDIATOR,
}
