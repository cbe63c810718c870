package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterListener
import io.cloudx.sdk.toCloudXError

/**
 * Maps a [FullscreenAd]'s lifecycle onto an adapter [listener]'s calls, keeping the
 * [FullscreenBidAdapterDelegate]'s loaded / terminal state in step. The renderer calls [onComplete]
 * before [onHide] for an ad that played through (the rewarded adapters grant the reward there).
 */
internal class FullscreenBidListener(
    private val delegate: () -> FullscreenBidAdapterDelegate,
    private val listener: CloudXFullscreenAdapterListener,
    private val onCompleted: () -> Unit = {},
) : FullscreenAd.Listener {
    override fun onLoad() {
        delegate().markAdLoaded()
        listener.onAdLoaded(null)
    }

    override fun onLoadError() {
        delegate().markTerminalDelivered()
        listener.onAdError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("CloudX renderer failed to load the creative"), null)
    }

    override fun onShow() = listener.onAdDisplayed(null)

    override fun onShowError() {
        delegate().markTerminalDelivered()
        listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("CloudX renderer failed to show the creative"), null)
    }

    override fun onImpression() = listener.onAdImpression(null)

    override fun onClick() = listener.onAdClicked(null)

    override fun onComplete() = onCompleted()

    override fun onHide() {
        delegate().markTerminalDelivered()
        listener.onAdHidden(null)
    }
}
