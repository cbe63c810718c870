package io.cloudx.sdk.internal.ads.banner

import android.view.View
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import kotlinx.coroutines.flow.SharedFlow

/** A loaded banner / MREC as AdViewManager drives it. */
internal interface AdViewWrapper : TransferableFillWrapper {
    val event: SharedFlow<AdViewWrapperEvent>

    /** True for creatives (inline video) that pause auto-refresh while on screen. */
    val suspendsRefreshWhileDisplayed: Boolean

    fun rebindAdViewContainer(container: CXAdViewContainer)
    fun attachToAdViewContainer()
    fun setRefreshSuspensionListener(refreshSuspensionListener: ((Boolean) -> Unit)?)

    /** Told once the banner's impression has been counted as billable. */
    fun onImpressionLevelBillableImpressionRegistered(registered: Boolean) {}
}

internal sealed class AdViewWrapperEvent {
    data class Load(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Show(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Impression(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Click(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Hide(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Expanded(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Collapsed(val ad: CloudXAd) : AdViewWrapperEvent()
    data class Error(val ad: CloudXAd, val error: CloudXError) : AdViewWrapperEvent()
}

/** The publisher-side view a banner is shown in (CloudXAdView). */
internal interface CXAdViewContainer {
    fun onAdd(view: View)
    fun onRemove(view: View)
}
