/*
 * A closed set of fullscreen ad events that managers map wrapper events into. Each carries the
 * CloudXAd it concerns, and Error also carries the CloudXError reported for it.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

/**
 * Internal representation of fullscreen ad events.
 */
internal sealed interface FullscreenAdEvent {
    data class Show(val ad: CloudXAd) : FullscreenAdEvent
    data class Impression(val ad: CloudXAd) : FullscreenAdEvent
    data class RevenuePaid(val ad: CloudXAd) : FullscreenAdEvent
    data class Click(val ad: CloudXAd) : FullscreenAdEvent
    data class Hide(val ad: CloudXAd) : FullscreenAdEvent
    data class Error(val ad: CloudXAd, val error: CloudXError) : FullscreenAdEvent
}
