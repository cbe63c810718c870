package io.cloudx.sdk.internal.renderer.omid

import android.content.Context
import io.cloudx.sdk.internal.CXLogger

/**
 * Holds the Open Measurement service script (assets/cloudx_omid.js) and puts it into creative
 * HTML so verification scripts find the OMID service in the page.
 */
internal class OmidManager private constructor(private val context: Context) {

    data class Injection(val injected: Boolean, val html: String)

    private val logger = CXLogger.forComponent("OmidManager")

    private val script: String? by lazy {
        runCatching { context.assets.open(ASSET_NAME).bufferedReader().use { it.readText() } }
            .onFailure { logger.w("OMID script asset missing: $it") }
            .getOrNull()
    }

    /** OMID measurement is active once its script is available. */
    val isActive: Boolean get() = script != null

    /**
     * Inserts the OMID script as the first element of `<head>` (or of the document when there is
     * no head). Returns the HTML unchanged and `injected = false` when the script is unavailable.
     */
    fun injectOmidJsIntoHtml(html: String): Injection {
        val js = script ?: return Injection(false, html)
        val tag = "<script type=\"text/javascript\">$js</script>"
        val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)
        val out = if (head != null) html.replaceRange(head.range.last + 1, head.range.last + 1, tag) else tag + html
        return Injection(true, out)
    }

    companion object {
        private const val ASSET_NAME = "cloudx_omid.js"

        @Volatile
        private var instance: OmidManager? = null

        fun instance(context: Context): OmidManager =
            instance ?: synchronized(this) {
                instance ?: OmidManager(context.applicationContext ?: context).also { instance = it }
            }
    }
}
