/*
 * A sealed set of app-open ad events, each carrying the CloudXAd it concerns, so a when over an
 * event can cover every case without an else branch.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError

internal sealed class AppOpenWrapperEvent {
    data class Load(val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Show(val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Hide(val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Impression(val ad: CloudXAd) : AppOpenWrapperEvent()
    data class Click(val ad: CloudXAd) : AppOpenWrapperEvent()
    data class RevenuePaid(val ad: CloudXAd) : AppOpenWrapperEvent()
    /**
     * This is the only event that carries a CloudXError along with the ad.
     */
    data class Error(val ad: CloudXAd, val error: CloudXError) : AppOpenWrapperEvent()
}
