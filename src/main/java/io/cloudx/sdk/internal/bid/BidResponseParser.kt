/*
 * Turns the JSON text of an auction response into a BidResponse. The root supplies the auction
 * fields. Each seatbid entry becomes a SeatBid whose bids go through toBid, and each seatnonbid
 * entry becomes a SeatNonBid. toBid reads the bid's own keys and its ext object, takes the
 * creative type from ext.creativeType or else from mtype, and passes any playerConfig to
 * toPlayerConfig. Missing arrays read as empty through objects(), and missing optional strings
 * become null through ifEmpty.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.util.toBundle
import kotlin.time.Duration.Companion.seconds
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses an auction response. The wire form is OpenRTB-like:
 * ```
 * {"id": auctionId, "auctionPayload": "...", "arbiterAuctionPayload": "...", "nbr": 2,
 *  "seatbid": [{"seat": "cloudx", "bid": [{
 *      "id", "impid", "price" (CPM), "adm", "crid", "adomain": [], "mtype": 1|2|4 (banner/video/native),
 *      "ext": {"networkName", "networkPlacement", "creativeType": "HTML"|"VAST"|"NATIVE",
 *              "adapterExtras": {}, "playerConfig": {closeDelaySeconds, skipDelaySeconds, muted,
 *              clickableVideo, ctaText, orientation}, "bidPayload", "arbiterBidPayload", "mediatorName"}}]}],
 *  "seatnonbid": [{"seat", "nonbid": [{"impid", "statuscode"}]}]}
 * ```
 * `id`, `seatbid[].bid[].id`, `price` and `adm` are required; a missing `creativeType` follows `mtype`.
 */
internal fun jsonToBidResponse(json: String): BidResponse {
    // Malformed text makes the JSONObject constructor throw a JSONException, and nothing in this
    // function catches it; the same goes for a missing id, price or adm, which the get calls
    // reject.
    val root = JSONObject(json)
    // Array entries that are not objects are dropped by objects(), so a seatbid of [1, {…}] yields
    // a single SeatBid.
    return BidResponse(
        auctionId = root.getString("id"),
        seatBids = root.optJSONArray("seatbid").objects().map { seat ->
            SeatBid(seat.optJSONArray("bid").objects().map { it.toBid(seat.optString("seat")) })
        },
        auctionPayload = root.optString("auctionPayload"),
        arbiterAuctionPayload = root.optString("arbiterAuctionPayload").ifEmpty { null },
        nbr = if (root.has("nbr")) root.getInt("nbr") else null,
        seatNonBids = root.optJSONArray("seatnonbid").objects().map { seat ->
            SeatNonBid(
                seat.optString("seat").ifEmpty { null },
                seat.optJSONArray("nonbid").objects().map {
                    // A nonbid without statuscode gets 0, because optInt defaults to 0; a missing
                    // or empty impid becomes null.
                    SeatNonBid.NonBid(it.optString("impid").ifEmpty { null }, it.optInt("statuscode"))
                },
            )
        },
    )
}

/**
 * The seat name is passed in so that a bid with no ext.networkName is credited to its seat, and to
 * "cloudx" when the seat is empty as well.
 */
private fun JSONObject.toBid(seat: String): Bid {
    // A bid without ext is read against an empty object, so every ext field falls back to its
    // default instead of failing.
    val ext = optJSONObject("ext") ?: JSONObject()
    // mtype is read only when the key exists, so an absent key passes null to from() instead of
    // optInt's 0.
    val mtype = OpenRtbMarkupType.from(if (has("mtype")) getInt("mtype") else null)
    return Bid(
        id = getString("id"),
        impId = optString("impid").ifEmpty { null },
        adm = getString("adm"),
        price = getDouble("price"),
        creativeId = optString("crid").ifEmpty { null },
        adomain = optJSONArray("adomain")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } },
        mtype = mtype,
        networkNameRaw = ext.optString("networkName").ifEmpty { seat.ifEmpty { "cloudx" } },
        networkPlacement = ext.optString("networkPlacement").ifEmpty { null },
        creativeType = ext.optString("creativeType").ifEmpty { null }?.let { CreativeType.from(it) }
            ?: when (mtype) {
                // Reached only when ext.creativeType is missing or empty, or when
                // CreativeType.from yields null for it. Video maps to VAST, native to NATIVE,
                // banner to HTML, and any other or null mtype leaves the creative type null.
                OpenRtbMarkupType.Video -> CreativeType.VAST
                OpenRtbMarkupType.Native -> CreativeType.NATIVE
                OpenRtbMarkupType.Banner -> CreativeType.HTML
                else -> null
            },
        adapterExtras = (ext.optJSONObject("adapterExtras") ?: JSONObject()).toBundle(),
        playerConfig = ext.optJSONObject("playerConfig")?.toPlayerConfig(),
        bidPayload = ext.optString("bidPayload"),
        arbiterBidPayload = ext.optString("arbiterBidPayload").ifEmpty { null },
        mediatorName = ext.optString("mediatorName").ifEmpty { null },
    )
}

/**
 * Delays default to zero seconds when absent. muted stays null when absent, so a caller can tell
 * an unset value from false, while clickableVideo defaults to false. decConfig is always null
 * here.
 */
private fun JSONObject.toPlayerConfig() = PlayerConfig(
    closeDelay = optDouble("closeDelaySeconds", 0.0).seconds,
    skipDelay = optDouble("skipDelaySeconds", 0.0).seconds,
    mutedByDefault = if (has("muted")) optBoolean("muted") else null,
    clickableVideo = optBoolean("clickableVideo", false),
    ctaText = optString("ctaText").ifEmpty { null },
    orientation = optString("orientation").ifEmpty { null },
    decConfig = null,
)

/**
 * A null array, as for a missing key, gives an empty list. Entries that are not objects are
 * skipped, so positions in the result need not match positions in the wire array.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
