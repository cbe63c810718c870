package io.cloudx.sdk

/**
 * Provides the ad unit information.
 */
interface CloudXAd {

    /**
     * Gets revenue payed by the network.
     */
    val revenue: Double

    /**
     * Defaults to "estimated"; an implementation must override it to report a different precision.
     */
    val revenuePrecision: String
        get() = "estimated"

    /**
     * Gets ad format that was loaded.
     */
    val adFormat: CloudXAdFormat

    /**
     * Gets ad unit id that was loaded.
     */
    val adUnitId: String

    /**
     * Gets network name that was loaded.
     */
    val networkName: String

    /**
     * Gets network placement that was loaded.
     */
    val networkPlacement: String?

    val placement: String?

    val nativeAd: CloudXNativeAd? get() = null

    /**
     * Empty unless an implementation overrides it, so callers never receive null.
     */
    val adValues: Map<String, String> get() = emptyMap()
}
