/*
 * Converts between the arbiter's JSON and the SDK's bid types in both directions.
 * jsonToArbiterResponse turns a response body into an ArbiterResponse wrapped in CXResult; it
 * resolves the platform first, and that platform's name then serves as the fallback for the
 * display name. toJsonArray and toJson serialize bids for a request by writing the common fields
 * first and then the fields of the bid's subtype. For AdMob and GAM bids, they can also add the
 * last realized price from an optional RealizedPriceStore.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.AdMobBid
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CustomBid
import io.cloudx.sdk.GamBid
import io.cloudx.sdk.LevelPlayBid
import io.cloudx.sdk.PubMaticBid
import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.realizedprice.RealizedPriceStore
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts the JSON payload from the arbiter response into an [ArbiterResponse].
 *
 * @param json The JSON string representing the arbiter response.
 * @return An [ArbiterResponse] parsed from the given JSON.
 */
internal fun jsonToArbiterResponse(json: String): CXResult<ArbiterResponse> {
    return try {
        val root = JSONObject(json)

        // getString throws when "platform" is missing, and the catch below turns that into a
        // failure result instead of letting it propagate.
        val platform = arbiterPlatformFromName(root.getString("platform"))

        // A missing platformName falls back to the resolved platform's name; for example,
        // "levelplay" resolves to LEVELPLAY, so the display name becomes "LEVELPLAY".
        val arbiterResponse = ArbiterResponse(
            platform = platform,
            platformName = root.optPlatformName(platform.name),
            id = root.getString("bidId"),
            extras = root.optJSONObject("extras")?.toStringMap() ?: emptyMap(),
        )

        arbiterResponse.toSuccess()
    } catch (t: Exception) {
        // A malformed body, a missing key or a bad extras value is logged and reported as
        // NETWORK_INVALID_RESPONSE, with the exception kept as the cause.
        CXLogger.e("ArbiterJson", "Failed to parse arbiter response JSON", t)
        CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(cause = t)
    }
}

internal fun Iterable<CloudXArbiterBid>.toJsonArray(
    realizedStore: RealizedPriceStore? = null
): JSONArray =
    JSONArray().apply {
        // The same store is passed to every bid, so all AdMob and GAM entries in one array read
        // from the same realized-price source.
        forEach { put(it.toJson(realizedStore)) }
    }

internal fun CloudXArbiterBid.toJson(realizedStore: RealizedPriceStore? = null): JSONObject =
    JSONObject().apply {
        put("bidId", id)
        put("platform", platform.name)
        put("platformName", platformName)
        // Empty extras are left out, so the receiver sees no "extras" key rather than an empty
        // object.
        if (extras.isNotEmpty()) put("extras", JSONObject(extras))

        // Dispatch is on the runtime subtype; a bid that matches no branch is sent with only the
        // common fields.
        when (val bid = this@toJson) {
            is CXArbiterBid -> {
                put("adUnitId", bid.adUnitId)
                put("networkName", bid.networkName)
                bid.networkPlacement?.let { put("networkPlacement", it) }
                put("revenue", bid.revenue)
                // Empty payload strings are not sent.
                bid.auctionPayload.takeIf(CharSequence::isNotEmpty)?.let { put("auctionPayload", it) }
                bid.bidPayload.takeIf(CharSequence::isNotEmpty)?.let { put("bidPayload", it) }
                // The nullable arbiter payloads are also dropped when they hold only whitespace,
                // which is a stricter test than the isNotEmpty checks above.
                bid.arbiterAuctionPayload?.takeIf(String::isNotBlank)?.let { put("arbiterAuctionPayload", it) }
                bid.arbiterBidPayload?.takeIf(String::isNotBlank)?.let { put("arbiterBidPayload", it) }
            }

            is LevelPlayBid -> {
                put("networkName", bid.networkName)
                put("revenue", bid.revenue)
                put("precision", bid.precision)
            }

            is PubMaticBid -> {
                put("price", bid.price)
                bid.partnerName?.let { put("partnerName", it) }
            }

            is AdMobBid -> {
                put("adUnitId", bid.adUnitId)
                put("networkName", bid.networkName)
                bid.manualRevenuePerImpressionUSD?.let { put("manualRevenuePerImpressionUSD", it) }
                // Realized data is added only when a store is given and it holds an entry for this
                // adUnitId; the ecpm and precision are always written together.
                if (realizedStore != null) {
                    val realized = realizedStore.get(bid.adUnitId)
                    if (realized != null) {
                        put("lastRealizedEcpm", realized.cpm)
                        put("lastRealizedPrecision", realized.precision)
                    }
                }
            }
            is GamBid -> {
                put("adUnitId", bid.adUnitId)
                put("networkName", bid.networkName)
                bid.manualRevenuePerImpressionUSD?.let { put("manualRevenuePerImpressionUSD", it) }
                if (realizedStore != null) {
                    val realized = realizedStore.get(bid.adUnitId)
                    if (realized != null) {
                        put("lastRealizedEcpm", realized.cpm)
                        put("lastRealizedPrecision", realized.precision)
                    }
                }
            }

            is CustomBid -> {
                put("networkName", bid.networkName)
                put("revenuePerImpressionUSD", bid.revenuePerImpressionUSD)
                // Precision is sent as its name string here, whereas LevelPlay's precision is put
                // as-is.
                put("precision", bid.precision.name)
            }
        }
    }

private fun JSONObject.toStringMap(): Map<String, String> =
    buildMap {
        // Every key is copied, and each value is read with getString; an exception here goes up to
        // the catch in jsonToArbiterResponse.
        keys().forEach { key ->
            put(key, getString(key))
        }
    }

/**
 * A blank value or the literal text "null" counts as absent and falls back.
 */
private fun JSONObject.optPlatformName(fallback: String) =
    optString("platformName", fallback).takeIf { it.isNotBlank() && it != "null" }
        ?: fallback


/**
 * Converts a platform name to a [CloudXArbiterPlatform], ignoring case for known platforms.
 *
 * @return The matching known [CloudXArbiterPlatform], or a platform carrying the given name if not recognized.
 */
private fun arbiterPlatformFromName(platformName: String): CloudXArbiterPlatform {
    // Matching ignores case; for example, "admob" becomes ADMOB.
    val name = platformName.uppercase()
    return when {
        name == CloudXArbiterPlatform.CLOUDX.name -> CloudXArbiterPlatform.CLOUDX
        name == CloudXArbiterPlatform.LEVELPLAY.name -> CloudXArbiterPlatform.LEVELPLAY
        name == CloudXArbiterPlatform.PUBMATIC.name -> CloudXArbiterPlatform.PUBMATIC
        name == CloudXArbiterPlatform.ADMOB.name -> CloudXArbiterPlatform.ADMOB
        name == CloudXArbiterPlatform.GAM.name -> CloudXArbiterPlatform.GAM
        name == CloudXArbiterPlatform.CUSTOM.name -> CloudXArbiterPlatform.CUSTOM
        name == CloudXArbiterPlatform.NONE.name -> CloudXArbiterPlatform.NONE
        else -> object : CloudXArbiterPlatform {
            override val name: String = platformName
        }
    }
}
