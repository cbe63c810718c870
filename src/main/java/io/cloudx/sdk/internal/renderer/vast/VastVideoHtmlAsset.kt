/*
 * Reads the video HTML template from app assets once and caches it for later calls.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import kotlin.text.Charsets

internal object VastVideoHtmlAsset {
    private const val ASSET_NAME = "cloudx_vast_video.html"

    @Volatile
    private var cachedTemplate: String? = null

    /**
     * The volatile read skips the lock once the template is cached, and the recheck inside the
     * lock stops concurrent first callers from reading the asset twice.
     */
    fun load(context: Context): String =
        cachedTemplate ?: synchronized(this) {
            cachedTemplate ?: context.assets.open(ASSET_NAME)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
                .also { cachedTemplate = it }
        }
}
