/*
 * Implements VastPresenter by handing the context and presentation unchanged to the injected
 * companion's show call.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context

internal class VastAdActivityPresenter(
    private val companion: VastAdActivity.Companion,
) : VastPresenter {
    override suspend fun present(context: Context, presentation: VastPresentation) {
        companion.show(context, presentation)
    }
}
