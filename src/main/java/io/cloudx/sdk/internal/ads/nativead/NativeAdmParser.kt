package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses an OpenRTB native response (adm) JSON into [NativeAdmAssets].
 *
 * Recognizes the standard asset types:
 *  - `title` -> headline; `img` type 1 (icon) / type 3 (main image) -> assets
 *  - `data` type 1 (sponsored) -> advertiser; type 2 (desc) -> body;
 *    type 3 (rating) -> starRating; type 12 (cta) -> callToAction
 *  - `link.url` -> click/landing URL
 *
 * The adm is either `{"native": {"assets": [...], "link": {...}}}` or the native object at top
 * level. Unknown asset types are ignored; absent/blank fields are null.
 */
internal object NativeAdmParser {

    private const val KEY_NATIVE = "native"
    private const val KEY_ASSETS = "assets"
    private const val KEY_LINK = "link"

    private const val KEY_TITLE = "title"
    private const val KEY_IMG = "img"
    private const val KEY_DATA = "data"
    private const val KEY_VALUE = "value"
    private const val KEY_URL = "url"
    private const val KEY_TYPE = "type"
    private const val KEY_TEXT = "text"
    /** True when the adm's assets array declares a video asset (a `video` object on any asset). */
    fun hasVideoAsset(adm: String): Boolean {
        // A blank adm returns false up front, so it never reaches the JSON parser or logs a
        // warning.
        if (adm.isBlank()) return false
        return try {
            // A missing or non-array assets field means no video, not a parse failure.
            val assets = nativeObjectOf(JSONObject(adm)).optJSONArray(KEY_ASSETS) ?: return false
            (0 until assets.length()).any { assets.optJSONObject(it)?.optJSONObject(KEY_VIDEO) != null }
        } catch (e: JSONException) {
            logger.w("Failed to parse adm for video detection; treating as non-video", e)
            false
        }
    }

    // The native object is either the root itself or nested under "native", either as an object
    // ({"native": {"assets": [...]}}) or as an array whose first element is used
    // ({"native": [{"assets": [...]}]}).
    private fun nativeObjectOf(root: JSONObject): JSONObject {
        // A root that carries assets is used as is, even if it also has a native key.
        if (root.has(KEY_ASSETS)) return root
        val native = root.opt(KEY_NATIVE)
        return when (native) {
            is JSONObject -> native
            is JSONArray -> native.optJSONObject(0) ?: root
            else -> root
        }
    }

    /**
     * Unlike hasVideoAsset, this does not catch malformed or blank adm; the JSONException reaches
     * the caller.
     */
    @Throws(JSONException::class)
    fun parse(adm: String): NativeAdmAssets {
        val root = JSONObject(adm)
        val native = nativeObjectOf(root)

        var title: String? = null
        var body: String? = null
        var advertiser: String? = null
        var callToAction: String? = null
        var starRating: Double? = null
        var iconUrl: String? = null
        var mainImageUrl: String? = null

        val assets = native.optJSONArray(KEY_ASSETS)
        if (assets != null) {
            for (i in 0 until assets.length()) {
                val asset = assets.optJSONObject(i) ?: continue
                // Assets are scanned in order, so when several carry the same field the last
                // non-blank value wins.
                asset.optJSONObject(KEY_TITLE)?.optString(KEY_TEXT)?.takeUnless { it.isBlank() }?.let { title = it }
                asset.optJSONObject(KEY_IMG)?.let { img ->
                    val url = img.optString(KEY_URL).takeUnless { it.isBlank() } ?: return@let
                    // A missing type reads as -1, which matches no code, so the image is ignored.
                    when (img.optInt(KEY_TYPE, -1)) {
                        IMG_TYPE_ICON -> iconUrl = url
                        IMG_TYPE_MAIN -> mainImageUrl = url
                    }
                }
                asset.optJSONObject(KEY_DATA)?.let { data ->
                    val value = data.optString(KEY_VALUE).takeUnless { it.isBlank() } ?: return@let
                    when (data.optInt(KEY_TYPE, -1)) {
                        DATA_TYPE_SPONSORED -> advertiser = value
                        DATA_TYPE_BODY -> body = value
                        // A non-numeric rating sets null and replaces any rating parsed from an
                        // earlier asset; "4.5" gives 4.5.
                        DATA_TYPE_RATING -> starRating = value.toDoubleOrNull()
                        DATA_TYPE_CTA -> callToAction = value
                    }
                }
            }
        }

        // A blank link URL becomes null, the same as a missing link object.
        val linkUrl = native.optJSONObject(KEY_LINK)?.optString(KEY_URL)?.takeUnless { it.isBlank() }

        // Tracker fields are only reported here; none of them reach NativeAdmAssets.
        warnOnDroppedTrackers(native)

        return NativeAdmAssets(
            title = title,
            body = body,
            advertiser = advertiser,
            callToAction = callToAction,
            starRating = starRating,
            iconUrl = iconUrl,
            mainImageUrl = mainImageUrl,
            linkUrl = linkUrl,
        )
    }

    private fun warnOnDroppedTrackers(native: JSONObject) {
        // Logs field names only, not their values.
        val dropped = buildList {
            if (native.has(KEY_EVENT_TRACKERS)) add(KEY_EVENT_TRACKERS)
            if (native.has(KEY_IMP_TRACKERS)) add(KEY_IMP_TRACKERS)
            if (native.optJSONObject(KEY_LINK)?.has(KEY_CLICK_TRACKERS) == true) add("link.$KEY_CLICK_TRACKERS")
        }
        if (dropped.isNotEmpty()) {
            logger.w("Native adm tracker fields present but dropped during parse: ${dropped.joinToString()}. " +
                "Measurement gap until the parser supports them.")
        }
    }

    // OpenRTB native asset type codes.
    private const val DATA_TYPE_SPONSORED = 1
    private const val DATA_TYPE_BODY = 2
    private const val DATA_TYPE_RATING = 3
    private const val DATA_TYPE_CTA = 12

    private const val KEY_VIDEO = "video"

    // OpenRTB native image asset type codes; other types are ignored.
    private const val IMG_TYPE_ICON = 1
    private const val IMG_TYPE_MAIN = 3

    private const val KEY_EVENT_TRACKERS = "eventtrackers"
    private const val KEY_IMP_TRACKERS = "imptrackers"
    private const val KEY_CLICK_TRACKERS = "clicktrackers"

    private val logger: CloudXLogger = CXLogger.forComponent("NativeAdmParser")
}
