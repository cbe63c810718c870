package io.cloudx.sdk

/**
 * Represents detailed revenue information from a publisher's ad attribution SDK or ad network.
 * CloudXRevenueData contains a Double-based revenue value and optional metadata such as
 * currency, precision, network information, and placement IDs.
 *
 * @property platform The source platform for the revenue event (e.g., AdMob)
 * @property revenue The revenue amount (Double-based)
 * @property currencyCode The currency code (optional)
 * @property adFormat The ad format
 * @property precision The precision/accuracy level of the revenue value (optional)
 * @property networkName The ad network or mediation source (optional)
 * @property adUnitId The ad unit identifier (optional)
 * @property thirdPartyAdPlacementId The third-party ad placement identifier (optional)
 * @property creativeId The creative identifier (optional)
 * @property networkPlacement The network-specific placement identifier (optional)
 * @property countryCode The country code (optional)
 * @property userSegment User segmentation data (optional)
 */
class CloudXRevenueData private constructor(
    val platform: CloudXRevenuePlatform,
    val revenue: Double,
    val currencyCode: String?,
    val adFormat: String,
    val precision: CloudXRevenuePrecision?,
    val networkName: String?,
    val adUnitId: String?,
    val thirdPartyAdPlacementId: String?,
    val creativeId: String?,
    val networkPlacement: String?,
    val countryCode: String?,
    val userSegment: String?,
) {
    /**
     * Builder for creating CloudXRevenueData instances.
     * Required fields are: platform, revenue, adFormat
     */
    class Builder(
        private val platform: CloudXRevenuePlatform,
        private val revenue: Double,
        private val adFormat: String,
    ) {
        /**
         * Optional fields start as null. Passing null to a setter clears a value set earlier.
         */
        private var currencyCode: String? = null
        private var precision: CloudXRevenuePrecision? = null
        private var networkName: String? = null
        private var adUnitId: String? = null
        private var thirdPartyAdPlacementId: String? = null
        private var creativeId: String? = null
        private var networkPlacement: String? = null
        private var countryCode: String? = null
        private var userSegment: String? = null

        /**
         * Each setter returns this builder through apply. Strings are stored as given, with no
         * trimming or validation.
         */
        fun currencyCode(currencyCode: String?) = apply { this.currencyCode = currencyCode }
        fun precision(precision: CloudXRevenuePrecision?) = apply { this.precision = precision }
        fun networkName(networkName: String?) = apply { this.networkName = networkName }
        fun adUnitId(adUnitId: String?) = apply { this.adUnitId = adUnitId }
        fun thirdPartyAdPlacementId(thirdPartyAdPlacementId: String?) = apply { this.thirdPartyAdPlacementId = thirdPartyAdPlacementId }
        fun creativeId(creativeId: String?) = apply { this.creativeId = creativeId }
        fun networkPlacement(networkPlacement: String?) = apply { this.networkPlacement = networkPlacement }
        fun countryCode(countryCode: String?) = apply { this.countryCode = countryCode }
        fun userSegment(userSegment: String?) = apply { this.userSegment = userSegment }

        /**
         * Build and return the CloudXRevenueData instance.
         * A non-finite revenue is replaced with 0.0.
         */
        fun build(): CloudXRevenueData {
            // Revenue is sanitized here, not when the builder is created, so the raw value is held
            // until build. For example, NaN or Infinity becomes 0.0, while a finite negative such
            // as -1.5 is kept unchanged.
            return CloudXRevenueData(
                platform = platform,
                revenue = revenue.finiteOrZero(),
                currencyCode = currencyCode,
                adFormat = adFormat,
                precision = precision,
                networkName = networkName,
                adUnitId = adUnitId,
                thirdPartyAdPlacementId = thirdPartyAdPlacementId,
                creativeId = creativeId,
                networkPlacement = networkPlacement,
                countryCode = countryCode,
                userSegment = userSegment,
            )
        }

        /**
         * isFinite is false for NaN, positive infinity and negative infinity.
         */
        private fun Double.finiteOrZero() = if (this.isFinite()) this else 0.0
    }

    companion object {
        /**
         * Create a new CloudXRevenueData.Builder with the required fields.
         *
         * @param platform The source platform for the revenue event
         * @param revenue The revenue amount (Double-based)
         * @param adFormat The ad format
         * @return A new Builder instance
         */
        @JvmStatic
        fun builder(
            platform: CloudXRevenuePlatform,
            revenue: Double,
            adFormat: String,
        ): Builder {
            return Builder(platform, revenue, adFormat)
        }
    }
}
