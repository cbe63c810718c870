package io.cloudx.sdk

/**
 * A callback invoked when ad revenue is paid.
 */
public fun interface CloudXAdRevenueListener {

    /**
     * Called when ad revenue is paid.
     * @param ad an ad for which paid event was happened.
     */
    public fun onAdRevenuePaid(ad: CloudXAd)
}
