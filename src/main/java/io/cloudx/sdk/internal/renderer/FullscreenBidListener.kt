package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/**
 * Maps a [FullscreenAd]'s lifecycle onto an adapter listener's calls, keeping the
 * [FullscreenBidAdapterDelegate]'s loaded / terminal state in step. The renderer calls [onComplete]
 * before [onHide] for an ad that played through (the rewarded adapters grant the reward there).
 */
internal class FullscreenBidListener(
    private val delegate: () -> FullscreenBidAdapterDelegate,
    private val onLoaded: () -> Unit,
    private val onError: (CloudXError) -> Unit,
    private val onDisplayed: () -> Unit,
    private val onImpressionEvent: () -> Unit,
    private val onClicked: () -> Unit,
    private val onHidden: () -> Unit,
    private val onCompleted: () -> Unit = {},
) : FullscreenAd.Listener {
    override fun onLoad() {
        delegate().markAdLoaded()
        onLoaded()
    }

    override fun onLoadError() {
        delegate().markTerminalDelivered()
        onError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("CloudX renderer failed to load the creative"))
    }

    override fun onShow() = onDisplayed()

    override fun onShowError() {
        delegate().markTerminalDelivered()
        onError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("CloudX renderer failed to show the creative"))
    }

    override fun onImpression() = onImpressionEvent()

    override fun onClick() = onClicked()

    override fun onComplete() = onCompleted()

    override fun onHide() {
        delegate().markTerminalDelivered()
        onHidden()
    }
}
