/*
 * Reads a VAST XML string into either an inline ad or a wrapper that points to another tag. parse
 * builds a DOM without namespaces, checks the root and major version, takes the first <Ad> and
 * prefers its <InLine> to its <Wrapper>. parseAd, parseLinear and parseCompanion turn elements
 * into the ad, linear and companion models, looking only at direct children. parseOffset and
 * parseTime turn VAST time strings into durations or percentages. Every failure is returned as a
 * vastFailure with a VAST code instead of being thrown.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import org.w3c.dom.Element
import org.w3c.dom.Node
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

/**
 * Parses one VAST 2.0–4.x document into a [VastDocument]. Only the first `<Ad>` is used.
 *
 * Errors: 100 malformed XML, 101 no `<InLine>`/`<Wrapper>` or no media in an inline linear,
 * 102 unsupported version, 303 a `<VAST>` without ads.
 */
internal class VastParser {

    fun parse(xml: String): CXResult<VastDocument> {
        val root = try {
            val factory = DocumentBuilderFactory.newInstance()
            // Tag names are compared exactly as written, so prefixed names such as ns:Ad do not
            // match.
            factory.isNamespaceAware = false
            // The DOCTYPE feature is optional; a parser that rejects it keeps its defaults and
            // parsing goes on.
            runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
            // Trimming first lets input with whitespace before the XML declaration parse.
            factory.newDocumentBuilder().parse(xml.trim().byteInputStream()).documentElement
        } catch (e: Exception) {
            return vastFailure(100, "VAST XML parse error: ${e.message}", e)
        }
        if (root.tagName != "VAST") return vastFailure(101, "Root element is <${root.tagName}>, not <VAST>.")
        val version = root.getAttribute("version")
        // An empty version passes; otherwise only the major part counts: "4.2" passes, while "1.0"
        // or "abc" fails with 102.
        if (version.isNotEmpty() && version.substringBefore('.').toIntOrNull() !in 2..4) {
            return vastFailure(102, "Unsupported VAST version $version.")
        }
        // Only direct <Ad> children count; an empty <VAST> returns 303 and passes its own <Error>
        // URLs on as wrapper error URLs.
        val ad = root.children("Ad").firstOrNull()
            ?: return vastFailure(303, "VAST document contains no ads.", wrapperErrorUrls = root.texts("Error"))

        // An inline ad whose linear has no MediaFile with a URL is rejected with 101; a wrapper
        // may have none.
        ad.children("InLine").firstOrNull()?.let { inline ->
            val parsed = parseAd(inline)
            if (parsed.linear.mediaFiles.isEmpty()) return vastFailure(101, "Inline ad has no linear media files.")
            return VastDocument.Inline(parsed).toSuccess()
        }
        // A wrapper needs non-blank VASTAdTagURI text, else it fails with 101.
        ad.children("Wrapper").firstOrNull()?.let { wrapper ->
            val uri = wrapper.texts("VASTAdTagURI").firstOrNull()
                ?: return vastFailure(101, "Wrapper has no VASTAdTagURI.")
            return VastDocument.Wrapper(parseAd(wrapper), uri).toSuccess()
        }
        return vastFailure(101, "Ad has neither InLine nor Wrapper.")
    }

    private fun parseAd(node: Element): VastAd {
        // Creatives come from every <Creatives> block; only the first <Linear> among them is used,
        // and an ad without one gets an empty VastLinear.
        val creatives = node.children("Creatives").flatMap { it.children("Creative") }
        val linearNode = creatives.flatMap { it.children("Linear") }.firstOrNull()
        // Read from <AdVerifications> directly under the ad, then from any inside
        // <Extensions>/<Extension>; a <Verification> without JavaScriptResource text is dropped,
        // and an empty vendor becomes null.
        val verifications = (node.children("AdVerifications") +
            node.children("Extensions").flatMap { it.children("Extension") }.flatMap { it.children("AdVerifications") })
            .flatMap { it.children("Verification") }
            .mapNotNull { v ->
                val js = v.children("JavaScriptResource").firstOrNull()?.text() ?: return@mapNotNull null
                VastVerification(v.getAttribute("vendor").ifEmpty { null }, js, v.texts("VerificationParameters").firstOrNull())
            }
        return VastAd(
            impressionUrls = node.texts("Impression"),
            errorUrls = node.texts("Error"),
            viewableImpressionUrls = node.children("ViewableImpression").flatMap { it.texts("Viewable") },
            verifications = verifications,
            companions = creatives.flatMap { it.children("CompanionAds") }.flatMap { it.children("Companion") }.map(::parseCompanion),
            linear = linearNode?.let(::parseLinear) ?: VastLinear(),
        )
    }

    private fun parseLinear(linear: Element): VastLinear {
        // The linked map keeps the first-seen order of event types, and repeated trackers of one
        // type append to the same list.
        val trackingEvents = linkedMapOf<VastTrackingEvent, MutableList<String>>()
        val progressEvents = mutableListOf<VastProgressEvent>()
        linear.children("TrackingEvents").flatMap { it.children("Tracking") }.forEach { tracking ->
            val url = tracking.text() ?: return@forEach
            val event = tracking.getAttribute("event")
            // Each progress tracker becomes its own entry with one URL; a bad offset drops it, and
            // unrecognised event names are dropped too.
            if (event == "progress") {
                parseOffset(tracking.getAttribute("offset"))?.let { progressEvents += VastProgressEvent(it, listOf(url)) }
            } else {
                VastTrackingEvent.fromXmlName(event)?.let { trackingEvents.getOrPut(it) { mutableListOf() } += url }
            }
        }
        val clicks = linear.children("VideoClicks")
        return VastLinear(
            mediaFiles = linear.children("MediaFiles").flatMap { it.children("MediaFile") }.mapNotNull { file ->
                VastMediaFile(
                    url = file.text() ?: return@mapNotNull null,
                    mimeType = file.getAttribute("type").ifEmpty { null },
                    widthPx = file.getAttribute("width").toIntOrNull() ?: 0,
                    heightPx = file.getAttribute("height").toIntOrNull() ?: 0,
                    bitrateKbps = file.getAttribute("bitrate").toIntOrNull(),
                )
            },
            trackingEvents = trackingEvents,
            progressEvents = progressEvents,
            clickThroughUrl = clicks.flatMap { it.texts("ClickThrough") }.firstOrNull(),
            clickTrackingUrls = clicks.flatMap { it.texts("ClickTracking") },
            skipOffset = parseOffset(linear.getAttribute("skipoffset")),
            duration = linear.texts("Duration").firstOrNull()?.let(::parseTime),
        )
    }

    /**
     * Missing sizes become 0; only trackers with event creativeView are kept, each needing
     * non-blank text.
     */
    private fun parseCompanion(companion: Element) = VastCompanion(
        widthPx = companion.getAttribute("width").toIntOrNull() ?: 0,
        heightPx = companion.getAttribute("height").toIntOrNull() ?: 0,
        staticResourceUrl = companion.texts("StaticResource").firstOrNull(),
        htmlResource = companion.texts("HTMLResource").firstOrNull(),
        iframeResourceUrl = companion.texts("IFrameResource").firstOrNull(),
        clickThroughUrl = companion.texts("CompanionClickThrough").firstOrNull(),
        clickTrackingUrls = companion.texts("CompanionClickTracking"),
        creativeViewUrls = companion.children("TrackingEvents").flatMap { it.children("Tracking") }
            .filter { it.getAttribute("event") == "creativeView" }.mapNotNull { it.text() },
    )

    /**
     * E.g. "25%" gives Percent(25), "150%" or "x%" gives null, "00:00:05" gives Time(5 s), and a
     * bare "5" gives null.
     */
    private fun parseOffset(value: String): VastSkipOffset? {
        val v = value.trim()
        if (v.isEmpty()) return null
        if (v.endsWith("%")) return v.dropLast(1).trim().toIntOrNull()?.takeIf { it in 0..100 }?.let { VastSkipOffset.Percent(it) }
        return parseTime(v)?.let { VastSkipOffset.Time(it) }
    }

    /** "HH:MM:SS" or "HH:MM:SS.mmm". */
    private fun parseTime(value: String): Duration? {
        // E.g. "00:01:30.500" gives 90,500 ms; fractions below a millisecond are truncated, and
        // fields are not range-checked, so "00:75:00" gives 75 minutes.
        val parts = value.trim().split(":")
        if (parts.size != 3) return null
        val hours = parts[0].toLongOrNull() ?: return null
        val minutes = parts[1].toLongOrNull() ?: return null
        val seconds = parts[2].toDoubleOrNull() ?: return null
        return ((hours * 3600 + minutes * 60) * 1000 + (seconds * 1000).toLong()).milliseconds
    }

    /**
     * Direct children only, so an element of the same name nested deeper, such as an <Error>
     * inside <InLine> when reading the <Ad>, is not picked up.
     */
    private fun Element.children(name: String): List<Element> {
        val out = mutableListOf<Element>()
        val nodes = childNodes
        for (i in 0 until nodes.length) {
            val n = nodes.item(i)
            if (n.nodeType == Node.ELEMENT_NODE && (n as Element).tagName == name) out += n
        }
        return out
    }

    /**
     * Trimmed text content, CDATA included; blank or absent text yields null.
     */
    private fun Element.text(): String? = textContent?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Elements with blank text are skipped, so the list holds only usable values.
     */
    private fun Element.texts(name: String): List<String> = children(name).mapNotNull { it.text() }
}
