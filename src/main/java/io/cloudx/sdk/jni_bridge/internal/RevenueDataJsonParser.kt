/*
 * Turns a JSON string into a CloudXRevenueData, or null when it can't. parse wraps parseObject in
 * a catch-all, so no exception escapes to the caller. parseObject first checks the required
 * platform, revenue and adFormat values, then passes the optional fields through optStringOrNull.
 * That helper trims each string and drops blank or non-string values. Every rejection is logged as
 * a warning prefixed "reportRevenueData:" and returns null rather than throwing.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.CloudXRevenuePrecision
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONObject

internal object RevenueDataJsonParser {

    private val logger = CXLogger.forComponent("RevenueDataJsonParser")

    /**
     * Malformed JSON, a non-numeric revenue (getDouble throws) or a throw from the builder are all
     * logged here and become null.
     */
    internal fun parse(json: String): CloudXRevenueData? =
        try {
            parseObject(JSONObject(json))
        } catch (exception: Exception) {
            logger.w("reportRevenueData: failed to parse JSON: ${exception.message}")
            null
        }

    private fun parseObject(obj: JSONObject): CloudXRevenueData? {
        val platform = requiredString(obj, "platform") ?: return invalid("missing platform")
        val revenue = obj.optDoubleOrNull("revenue") ?: return invalid("missing revenue")
        // getDouble can still return NaN or an infinity, and those are rejected so only finite
        // amounts reach the builder.
        if (!revenue.isFinite()) {
            return invalid("non-finite revenue")
        }
        val adFormat = requiredString(obj, "adFormat") ?: return invalid("missing adFormat")
        // An unrecognised precision does not fail the parse; it is logged and the field is left
        // null.
        val precision = parseNullablePrecision(obj)

        return CloudXRevenueData.builder(
            platform = parsePlatform(platform),
            revenue = revenue,
            adFormat = adFormat,
        )
            .currencyCode(obj.optStringOrNull("currencyCode"))
            .precision(precision)
            .networkName(obj.optStringOrNull("networkName"))
            .adUnitId(obj.optStringOrNull("adUnitId"))
            .thirdPartyAdPlacementId(obj.optStringOrNull("thirdPartyAdPlacementId"))
            .creativeId(obj.optStringOrNull("creativeId"))
            .networkPlacement(obj.optStringOrNull("networkPlacement"))
            .countryCode(obj.optStringOrNull("countryCode"))
            .userSegment(obj.optStringOrNull("userSegment"))
            .build()
    }

    /**
     * Matching ignores case, so "admob" gives ADMOB, while any other name, such as "Unity", is
     * kept through custom with its trimmed spelling.
     */
    private fun parsePlatform(platform: String): CloudXRevenuePlatform = when {
        platform.equals("AdMob", ignoreCase = true) -> CloudXRevenuePlatform.ADMOB
        platform.equals("GAM", ignoreCase = true) -> CloudXRevenuePlatform.GAM
        platform.equals("InMobi", ignoreCase = true) -> CloudXRevenuePlatform.INMOBI
        platform.equals("TopOn", ignoreCase = true) -> CloudXRevenuePlatform.TOPON
        else -> CloudXRevenuePlatform.custom(platform)
    }

    private fun parseNullablePrecision(obj: JSONObject): CloudXRevenuePrecision? {
        val precision = obj.optStringOrNull("precision") ?: return null
        // Lower-casing lets "EXACT" and "Exact" both map to EXACT, while the warning below still
        // shows the text as received.
        val normalizedPrecision = precision.lowercase()
        return when (normalizedPrecision) {
            "estimated" -> CloudXRevenuePrecision.ESTIMATED
            "exact" -> CloudXRevenuePrecision.EXACT
            "publisher_defined" -> CloudXRevenuePrecision.PUBLISHER_DEFINED
            "undefined" -> CloudXRevenuePrecision.UNDEFINED
            else -> {
                logger.w("reportRevenueData: ignoring unknown precision=$precision")
                null
            }
        }
    }

    /**
     * platform and adFormat must be present, be JSON strings and be non-blank after trimming;
     * otherwise this returns null.
     */
    private fun requiredString(obj: JSONObject, key: String): String? {
        return obj.optStringOrNull(key)?.takeIf { it.isNotBlank() }
    }

    // Throws JSONException when the value is present but not numeric.
    private fun JSONObject.optDoubleOrNull(key: String): Double? =
        if (!has(key) || isNull(key)) null else getDouble(key)

    /**
     * Non-string values such as 5 or true give null instead of being converted, and strings are
     * trimmed, so " US " becomes "US" and "   " becomes null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? {
        if (!has(key) || isNull(key)) {
            return null
        }
        return (opt(key) as? String)?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * Typed as CloudXRevenueData? so it can end parseObject through an elvis return after logging
     * the reason.
     */
    private fun invalid(message: String): CloudXRevenueData? {
        logger.w("reportRevenueData: $message")
        return null
    }
}
