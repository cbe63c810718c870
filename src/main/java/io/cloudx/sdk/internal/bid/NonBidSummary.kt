/*
 * Builds one readable line from a response's nbr code and its per-seat non-bid entries, or returns
 * null when neither yields anything. Codes become names through two private lookup tables, and any
 * code not listed falls back to "Unknown".
 */
package io.cloudx.sdk.internal.bid

/**
 * Single-line summary of a no-bid response, combining the response-level
 * "nbr" reason and any per-seat "seatnonbid" reasons.
 *
 * Example: `NBR: 11 (DailyDomainCapMet). Seat non-bids: AppStaging=Error (100) for unknown`
 */
internal fun nonBidSummary(response: BidResponse): String? = nonBidSummary(response.nbr, response.seatNonBids)

internal fun nonBidSummary(nbr: Int?, seatNonBids: List<SeatNonBid>): String? {
    val segments = buildList {
        // A null nbr adds no segment; for example, 11 yields "NBR: 11 (DailyDomainCapMet)".
        nbr?.let { add("NBR: $it (${nbrReasonName(it)})") }

        if (seatNonBids.isNotEmpty()) {
            // Each non-bid inside each seat becomes one entry, and a missing seat or impId prints
            // as "unknown".
            val details = seatNonBids.flatMap { seatNonBid ->
                seatNonBid.nonBids.map { nonBid ->
                    "${seatNonBid.seat ?: "unknown"}=${nonBidReasonName(nonBid.statusCode)} (${nonBid.statusCode}) for ${nonBid.impId ?: "unknown"}"
                }
            }

            // Seats whose nonBids lists are all empty would otherwise leave a bare "Seat non-bids:
            // " segment.
            if (details.isNotEmpty()) {
                add("Seat non-bids: ${details.joinToString(", ")}")
            }
        }
    }

    // Segments are joined with ". "; with no nbr and no details, the empty string becomes null.
    return segments.joinToString(". ").ifEmpty { null }
}

private fun nbrReasonName(reason: Int): String = when (reason) {
    0 -> "UnknownError"
    1 -> "TechnicalError"
    2 -> "InvalidRequest"
    3 -> "KnownWebSpider"
    4 -> "SuspectedNonHumanTraffic"
    5 -> "ProxyIP"
    6 -> "UnsupportedDevice"
    7 -> "BlockedPublisher"
    8 -> "UnmatchedUser"
    10 -> "DailyReaderCapMet"
    11 -> "DailyDomainCapMet"
    else -> "Unknown"
}

private fun nonBidReasonName(statusCode: Int): String = when (statusCode) {
    0 -> "NoBid"
    100 -> "Error"
    101 -> "Timeout"
    103 -> "BidderUnreachable"
    300 -> "Rejected"
    301 -> "BelowFloor"
    303 -> "CategoryMappingInvalid"
    304 -> "BelowDealFloor"
    351 -> "CreativeSizeNotAllowed"
    352 -> "CreativeNotSecure"
    else -> "Unknown"
}
