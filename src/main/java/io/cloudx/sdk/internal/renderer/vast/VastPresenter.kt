package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

/** Presentation seam: renders a [VastPresentation] and suspends until the presentation ends. */
internal interface VastPresenter {
    /**
     * Returns only once the presentation has ended, so the caller stays suspended throughout.
     */
    suspend fun present(
        context: Context,
        presentation: VastPresentation,
    )
}
