package io.cloudx.sdk

import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXLogger
import java.util.UUID

/**
 * Base type for one bid source taking part in the CloudX arbiter.
 */
public abstract class CloudXArbiterBid(
    public val id: String = UUID.randomUUID().toString(),
    public val platform: CloudXArbiterPlatform,
    public val platformName: String = platform.name,
    public val extras: Map<String, String>,
) {
    /**
     * Factories turn non-finite revenue into 0.0 and drop extras with null or blank keys, so every
     * bid reaching the arbiter has a comparable price.
     */
    public companion object {
        private const val DEFAULT_ADMOB_NETWORK_NAME = "admob"
        private const val DEFAULT_GAM_NETWORK_NAME = "gam"

        /**
         * Missing auction and bid payloads become empty strings, while missing arbiter payloads
         * stay null. Each value read here must be a String or absent, since the cast fails on any
         * other type.
         */
        @JvmStatic
        public fun cloudX(
            ad: CloudXAd,
        ): CloudXArbiterBid = CXArbiterBid(
            ad.adUnitId,
            ad.networkName,
            ad.networkPlacement,
            ad.revenue,
            ad.adValues["auction_payload"] as String? ?: "",
            ad.adValues["bid_payload"] as String? ?: "",
            ad.adValues["arbiter_auction_payload"] as String?,
            ad.adValues["arbiter_bid_payload"] as String?,
        )

        /** A CLOUDX bid from the fields of an ad (the Unity bridge's JSON form). */
        internal fun cloudX(block: CloudXAdFields.() -> Unit): CloudXArbiterBid =
            cloudX(CloudXAdFields().apply(block).toAd())

        @JvmStatic
        @JvmOverloads
        public fun levelPlay(
            networkName: String,
            revenuePerImpressionUSD: Double,
            precision: String,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid = LevelPlayBid(
            networkName = networkName,
            revenue = revenuePerImpressionUSD.finiteOrZero(),
            precision = precision,
            extras = extras.sanitizeExtras(),
        )

        /**
         * price is a CPM; highestPlaintextBid divides it by 1,000. A blank placement is stored as
         * null.
         */
        @JvmStatic
        @JvmOverloads
        public fun pubmatic(
            price: Double,
            partnerName: String? = null,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid = PubMaticBid(
            price = price.finiteOrZero(),
            partnerName = partnerName?.takeIf { it.isNotBlank() },
            extras = extras.sanitizeExtras(),
        )

        /**
         * Bid from a platform without its own [CloudXArbiterBid] factory. Each custom bid carries
         * its own [platformName], [networkName] and [precision].
         */
        @JvmStatic
        @JvmOverloads
        public fun custom(
            platformName: String,
            networkName: String,
            revenuePerImpressionUSD: Double,
            precision: CloudXArbiterPrecision,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid = CustomBid(
            platformName = platformName,
            networkName = networkName,
            revenuePerImpressionUSD = revenuePerImpressionUSD.finiteOrZero(),
            precision = precision,
            extras = extras.sanitizeExtras(),
        )

        /**
         * Build an AdMob bid.
         *
         * Without [manualRevenuePerImpressionUSD] the bid's revenue can be taken from a
         * [io.cloudx.sdk.internal.realizedprice.RealizedPriceStore] entry for [adUnitId].
         *
         * [manualRevenuePerImpressionUSD] is in USD per impression, i.e. a CPM divided by 1,000,
         * so `0.03333` represents `$33.33 CPM`. It is dropped when [adUnitId] is blank or the
         * value is not finite and non-negative.
         */
        @JvmStatic
        @JvmOverloads
        public fun adMob(
            adUnitId: String,
            networkName: String = DEFAULT_ADMOB_NETWORK_NAME,
            manualRevenuePerImpressionUSD: Double? = null,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid = AdMobBid(
            adUnitId = adUnitId,
            networkName = networkName.takeIf { it.isNotBlank() } ?: DEFAULT_ADMOB_NETWORK_NAME,
            manualRevenuePerImpressionUSD = validatedManualPrice("adMob", adUnitId, manualRevenuePerImpressionUSD),
            extras = extras.sanitizeExtras(),
        )

        /**
         * Build a Google Ad Manager bid.
         *
         * Without [manualRevenuePerImpressionUSD] the bid's revenue can be taken from a
         * [io.cloudx.sdk.internal.realizedprice.RealizedPriceStore] entry for [adUnitId].
         *
         * [manualRevenuePerImpressionUSD] is in USD per impression, i.e. a CPM divided by 1,000,
         * so `0.03333` represents `$33.33 CPM`. It is dropped when [adUnitId] is blank or the
         * value is not finite and non-negative.
         */
        @JvmStatic
        @JvmOverloads
        public fun gam(
            adUnitId: String,
            networkName: String = DEFAULT_GAM_NETWORK_NAME,
            manualRevenuePerImpressionUSD: Double? = null,
            extras: Map<String, String> = emptyMap(),
        ): CloudXArbiterBid = GamBid(
            adUnitId = adUnitId,
            networkName = networkName.takeIf { it.isNotBlank() } ?: DEFAULT_GAM_NETWORK_NAME,
            manualRevenuePerImpressionUSD = validatedManualPrice("gam", adUnitId, manualRevenuePerImpressionUSD),
            extras = extras.sanitizeExtras(),
        )

        /**
         * Returns the manual price only for a non-blank ad unit and a finite, non-negative value.
         * Otherwise it returns null, so the bid falls back to a stored realized price.
         */
        private fun validatedManualPrice(
            source: String,
            adUnitId: String,
            manualPrice: Double?,
        ): Double? {
            val adUnitIsBlank = adUnitId.isBlank()
            if (adUnitIsBlank) {
                CXLogger.w(
                    "CloudXArbiterBid",
                    "$source adUnitId is blank, dropping any manual price; this bid cannot be priced locally or validated by the server",
                )
            }
            // Keep the price only for a non-blank ad unit and a finite, non-negative value.
            val validManualPrice = manualPrice?.takeIf { !adUnitIsBlank && it.isFinite() && it >= 0 }

            // Warns only when the value itself was rejected. A blank ad unit was already logged
            // above, so one bad call yields one warning.
            if (manualPrice != null && validManualPrice == null && !adUnitIsBlank) {
                CXLogger.w(
                    "CloudXArbiterBid",
                    "$source manualRevenuePerImpressionUSD must be finite and non-negative, ignoring $manualPrice",
                )
            }
            return validManualPrice
        }

        // Drops entries with a null key or value and entries with a blank key.
        private fun Map<String, String>.sanitizeExtras(): Map<String, String> = entries
            .mapNotNull { (key, value) ->
                if (key == null || value == null) return@mapNotNull null
                // Keys made only of whitespace are dropped, but values are kept as they are, even
                // when blank.
                val sanitizedKey = key.takeIf(String::isNotBlank)
                sanitizedKey?.let { it to value }
            }
            .toMap()

        /**
         * NaN and infinities become 0.0, so such a bid still competes as zero revenue instead of
         * being filtered out by highestPlaintextBid.
         */
        private fun Double.finiteOrZero(): Double = if (isFinite()) this else 0.0
    }
}

/** The fields [CloudXArbiterBid.cloudX] reads from an ad. */
internal class CloudXAdFields {
    var adFormat: CloudXAdFormat = CloudXAdFormat.BANNER
    var adUnitId: String = ""
    var placement: String? = null
    var networkName: String = ""
    var networkPlacement: String? = null
    var revenuePerImpressionUSD: Double = 0.0
    var adValues: Map<String, String> = emptyMap()

    fun toAd(): CloudXAd = io.cloudx.sdk.internal.CloudXAdDto(
        adFormat, adUnitId, placement, networkName, networkPlacement, revenuePerImpressionUSD, adValues = adValues,
    )
}
