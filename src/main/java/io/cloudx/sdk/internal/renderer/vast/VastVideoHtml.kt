/*
 * Fills the template's VIDEO_URL, MUTED_ATTRIBUTE and BRIDGE_NAME placeholders to produce the
 * video page, with the cached asset as the default template.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import io.cloudx.sdk.internal.renderer.renderJsTemplate

/** Builds the video WebView document from the HTML asset template. */
internal object VastVideoHtml {
    /**
     * Supplying template skips the asset read that the default performs through Context.
     */
    fun build(
        context: Context,
        videoUrl: String,
        muted: Boolean,
        template: String = VastVideoHtmlAsset.load(context),
    ): String =
        renderJsTemplate(
            template,
            mapOf(
                "VIDEO_URL" to videoUrl,
                "MUTED_ATTRIBUTE" to if (muted) "muted" else "",
                "BRIDGE_NAME" to "CloudXVASTBridge",
            ),
        )
}
