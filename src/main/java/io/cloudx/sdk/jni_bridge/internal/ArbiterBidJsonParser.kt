package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Arbiter bid JSON parser. Iterates the array, parses each object into a
 * [CloudXArbiterBid], and skips items with unknown platforms or malformed
 * payloads (issuing a warning). Never throws.
 */
internal object ArbiterBidJsonParser {

    private val logger = CXLogger.forComponent("ArbiterBidJsonParser")

    internal fun parse(json: String): List<CloudXArbiterBid> {
        // One bad entry only drops itself, because the per-bid parsers catch their own errors. Any
        // other failure, such as text that is not a JSON array, yields an empty list instead of
        // throwing.
        return try {
            val array = JSONArray(json)
            val bids = mutableListOf<CloudXArbiterBid>()
            for (i in 0 until array.length()) {
                // This returns null for entries that are strings, numbers, arrays or JSON null, so
                // those are logged and skipped.
                val obj = array.optJSONObject(i)
                if (obj == null) {
                    logger.w("arbiter: skipping non-object entry at index $i")
                    continue
                }
                parseBid(obj)?.let(bids::add)
            }
            bids.toList()
        } catch (e: Throwable) {
            logger.w("arbiter: failed to parse top-level JSON: ${e.message}")
            emptyList()
        }
    }

    /**
     * Parses an optional JSON object field into a `Map<String, String>`.
     * Skips blank keys/values and null values; other non-string values are
     * stringified via [JSONObject.optString]. Returns an empty map
     * when the field is absent or not an object.
     */
    private fun parseStringMap(obj: JSONObject, key: String): Map<String, String> {
        val nested = obj.optJSONObject(key) ?: return emptyMap()
        val result = mutableMapOf<String, String>()
        val iter = nested.keys()
        while (iter.hasNext()) {
            val k = iter.next()
            // JSON null is checked before optString, which would otherwise turn it into the text
            // "null" and keep it.
            if (k.isBlank() || nested.isNull(k)) continue
            val v = nested.optString(k)
            if (v.isBlank()) continue
            result[k] = v
        }
        return result
    }

    private fun parseBid(obj: JSONObject): CloudXArbiterBid? {
        // Matching ignores case, so "levelplay" selects LEVELPLAY. A missing platform becomes ""
        // and falls into the unknown branch.
        val platform = obj.optString("platform").uppercase()
        return when (platform) {
            "CLOUDX" -> parseCloudXBid(obj)
            "LEVELPLAY" -> parseLevelPlayBid(obj)
            "PUBMATIC" -> parsePubMaticBid(obj)
            "CUSTOM" -> parseCustomBid(obj)
            "ADMOB" -> parseAdMobBid(obj)
            "GAM" -> parseGamBid(obj)
            else -> {
                logger.w("arbiter: skipping bid with unknown platform: $platform")
                null
            }
        }
    }

    /**
     * runCatching also catches the JSONException from getString or getDouble on a missing or
     * wrongly typed required key, and the error() below. The bid is then logged and dropped.
     */
    private fun parseCloudXBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        val adFormatRaw = obj.getString("adFormat")
        val adFormat = parseAdFormat(adFormatRaw) ?: error("unknown adFormat: $adFormatRaw")
        val adUnitId = obj.getString("adUnitId")
        // An absent or empty field becomes null. A blank string such as " " is kept as it is.
        val placement = obj.optString("placement").ifEmpty { null }
        val networkName = obj.getString("networkName")
        val networkPlacement = obj.optString("networkPlacement").ifEmpty { null }
        val revenue = obj.getDouble("revenue")
        val adValues = parseStringMap(obj, "adValues")
        CloudXArbiterBid.cloudX {
            this.adFormat = adFormat
            this.adUnitId = adUnitId
            this.placement = placement
            this.networkName = networkName
            this.networkPlacement = networkPlacement
            this.revenuePerImpressionUSD = revenue
            this.adValues = adValues
        }
    }.onFailure { logger.w("arbiter: skipping malformed CLOUDX bid: ${it.message}") }.getOrNull()

    private fun parseLevelPlayBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        CloudXArbiterBid.levelPlay(
            networkName = obj.getString("networkName"),
            revenuePerImpressionUSD = obj.getDouble("revenue"),
            precision = obj.getString("precision"),
            extras = parseExtras(obj),
        )
    }.onFailure { logger.w("arbiter: skipping malformed LEVELPLAY bid: ${it.message}") }.getOrNull()

    private fun parsePubMaticBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        val price = obj.getDouble("price")
        val partnerName = obj.optString("partnerName").ifEmpty { null }
        CloudXArbiterBid.pubmatic(
            price = price,
            partnerName = partnerName,
            extras = parseExtras(obj),
        )
    }.onFailure { logger.w("arbiter: skipping malformed PUBMATIC bid: ${it.message}") }.getOrNull()

    private fun parseCustomBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        val platformName = obj.getString("platformName")
        require(platformName.isNotBlank()) { "blank platformName" }
        // Unlike the other fields here, an absent networkName is passed on as "" rather than null.
        val networkName = obj.optString("networkName")
        val revenue = obj.getDouble("revenuePerImpressionUSD")
        // Any exception from CloudXArbiterPrecision.of drops this bid through runCatching.
        val precision = CloudXArbiterPrecision.of(obj.getString("precision"))
        CloudXArbiterBid.custom(
            platformName = platformName,
            networkName = networkName,
            revenuePerImpressionUSD = revenue,
            precision = precision,
            extras = parseExtras(obj),
        )
    }.onFailure { logger.w("arbiter: skipping malformed CUSTOM bid: ${it.message}") }.getOrNull()

    private fun parseAdMobBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        val adUnitId = obj.getString("adUnitId")
        require(adUnitId.isNotBlank()) { "blank adUnitId" }
        // A missing or blank networkName falls back to "admob".
        val networkName = obj.optString("networkName").takeIf { it.isNotBlank() } ?: "admob"
        // isNull is true for both an absent key and JSON null, so either gives null revenue. A
        // present non-numeric value makes getDouble throw and drops the bid.
        val revenue: Double? =
            if (obj.isNull("manualRevenuePerImpressionUSD")) null
            else obj.getDouble("manualRevenuePerImpressionUSD")
        CloudXArbiterBid.adMob(
            adUnitId = adUnitId,
            networkName = networkName,
            manualRevenuePerImpressionUSD = revenue,
            extras = parseExtras(obj),
        )
    }.onFailure { logger.w("arbiter: skipping malformed ADMOB bid: ${it.message}") }.getOrNull()

    private fun parseGamBid(obj: JSONObject): CloudXArbiterBid? = runCatching {
        val adUnitId = obj.getString("adUnitId")
        require(adUnitId.isNotBlank()) { "blank adUnitId" }
        // A missing or blank networkName falls back to "gam".
        val networkName = obj.optString("networkName").takeIf { it.isNotBlank() } ?: "gam"
        val revenue: Double? =
            if (obj.isNull("manualRevenuePerImpressionUSD")) null
            else obj.getDouble("manualRevenuePerImpressionUSD")
        CloudXArbiterBid.gam(
            adUnitId = adUnitId,
            networkName = networkName,
            manualRevenuePerImpressionUSD = revenue,
            extras = parseExtras(obj),
        )
    }.onFailure { logger.w("arbiter: skipping malformed GAM bid: ${it.message}") }.getOrNull()

    /**
     * Matching ignores case, so "banner" gives BANNER. An unknown name gives null, and the caller
     * treats that as a malformed bid.
     */
    private fun parseAdFormat(s: String): CloudXAdFormat? = when (s.uppercase()) {
        CloudXAdFormat.BANNER.name       -> CloudXAdFormat.BANNER
        CloudXAdFormat.MREC.name         -> CloudXAdFormat.MREC
        CloudXAdFormat.INTERSTITIAL.name -> CloudXAdFormat.INTERSTITIAL
        CloudXAdFormat.APP_OPEN.name     -> CloudXAdFormat.APP_OPEN
        CloudXAdFormat.REWARDED.name     -> CloudXAdFormat.REWARDED
        CloudXAdFormat.NATIVE.name       -> CloudXAdFormat.NATIVE
        else                              -> null
    }

    private fun parseExtras(obj: JSONObject): Map<String, String> =
        parseStringMap(obj, "extras")
}
