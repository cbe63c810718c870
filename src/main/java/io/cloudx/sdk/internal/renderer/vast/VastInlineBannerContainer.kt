package io.cloudx.sdk.internal.renderer.vast

import android.view.View

/**
 * The assembled inline banner view tree: the root [view], the [tapOverlay] for clicks, and the
 * [muteControl].
 */
internal data class VastInlineBannerContainer(
    val view: View,
    val tapOverlay: View,
    val muteControl: MuteControlView,
)
