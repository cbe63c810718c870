/*
 * Builds the ordered end-card pages for a VAST ad from its companions and an optional double end
 * card config. Construction picks at most one companion, the one nearest the screen in aspect
 * ratio, then appends a generated card with icon, name and button when the config has a
 * click-through URL; callers then read cards by position. All URLs and text put into markup are
 * HTML-escaped first, and every card shares one full-screen black page shell.
 */
package io.cloudx.sdk.internal.renderer.vast.endcard

import android.text.TextUtils
import io.cloudx.sdk.internal.bid.DoubleEndCardConfig
import io.cloudx.sdk.internal.renderer.vast.VastAd
import io.cloudx.sdk.internal.renderer.vast.VastCompanion
import kotlin.math.abs

/**
 * The end cards shown after the video, in order: the ad's best-fitting companion (closest in
 * aspect to the screen), then the double end card built from [decConfig] when it has a click
 * target.
 */
internal class VastEndCardController(
    ad: VastAd,
    decConfig: DoubleEndCardConfig?,
    screenWidthPx: Int,
    screenHeightPx: Int,
) {
    /** One end card: its HTML document and click/view trackers. */
    data class Card(
        val html: String,
        val kind: String,
        val routesCreativeClick: Boolean,
        val clickThroughUrl: String?,
        val clickTrackingUrls: List<String>,
        val creativeViewUrls: List<String>,
    )

    /**
     * Computed once at construction. When no companion is picked, the double end card sits at
     * index 0, and the list can be empty.
     */
    val cards: List<Card> = listOfNotNull(
        pickCompanion(ad.companions, screenWidthPx, screenHeightPx)?.let(::companionCard),
        decConfig?.takeIf { it.clickThrough != null }?.let(::doubleEndCard),
    )

    fun cardAt(index: Int): Card? = cards.getOrNull(index)

    /**
     * Only companions with some resource qualify, and the smallest aspect gap wins. On a 1080x1920
     * screen (0.5625), a 320x480 companion (gap 0.104) beats a 300x250 one (gap 0.6375).
     * Companions without positive width and height score Double.MAX_VALUE, so they win only when
     * nothing sized qualifies. Ties keep list order, and a non-positive screen height assumes
     * aspect 1.0.
     */
    private fun pickCompanion(companions: List<VastCompanion>, w: Int, h: Int): VastCompanion? {
        val screenAspect = if (h > 0) w.toDouble() / h else 1.0
        return companions
            .filter { it.staticResourceUrl != null || it.htmlResource != null || it.iframeResourceUrl != null }
            .minByOrNull { c -> if (c.widthPx > 0 && c.heightPx > 0) abs(c.widthPx.toDouble() / c.heightPx - screenAspect) else Double.MAX_VALUE }
    }

    private fun companionCard(c: VastCompanion): Card {
        // HTML is preferred over iframe, and iframe over a static image. Because of
        // pickCompanion's filter, the last branch always has a static URL.
        val (kind, body) = when {
            c.htmlResource != null -> "html" to c.htmlResource
            c.iframeResourceUrl != null -> "iframe" to
                "<iframe src=\"${TextUtils.htmlEncode(c.iframeResourceUrl)}\" style=\"border:0;width:100%;height:100%\"></iframe>"
            else -> "static" to
                "<img src=\"${TextUtils.htmlEncode(c.staticResourceUrl!!)}\" style=\"max-width:100%;max-height:100%\">"
        }
        return Card(
            html = page(body),
            kind = kind,
            // HTML companions carry their own links; the SDK routes their navigations as clicks.
            routesCreativeClick = kind != "static",
            clickThroughUrl = c.clickThroughUrl,
            clickTrackingUrls = c.clickTrackingUrls,
            creativeViewUrls = c.creativeViewUrls,
        )
    }

    private fun doubleEndCard(dec: DoubleEndCardConfig): Card {
        // A missing icon adds nothing, a missing app name leaves an empty heading, and a missing
        // CTA text shows Install.
        val icon = dec.appIconUrl?.let { "<img src=\"${TextUtils.htmlEncode(it)}\" style=\"width:96px;height:96px;border-radius:16px\"><br>" }.orEmpty()
        val name = TextUtils.htmlEncode(dec.appName.orEmpty())
        val cta = TextUtils.htmlEncode(dec.ctaText ?: "Install")
        return Card(
            html = page("<div style=\"text-align:center;color:#fff;font-family:sans-serif\">$icon<h2>$name</h2><div style=\"background:#2a7;padding:12px 32px;border-radius:24px\">$cta</div></div>"),
            kind = "dec",
            routesCreativeClick = false,
            clickThroughUrl = dec.clickThrough,
            clickTrackingUrls = emptyList(),
            creativeViewUrls = emptyList(),
        )
    }

    private fun page(body: String) =
        "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head>" +
            "<body style=\"margin:0;background:#000;display:flex;align-items:center;justify-content:center;height:100vh\">$body</body></html>"
}
