package io.cloudx.sdk.internal.realizedprice

/**
 * Store of last-known realized prices keyed by ad unit id.
 */
interface RealizedPriceStore {
    /**
     * Keyed by ad unit id; storing again for the same id replaces its entry.
     */
    fun entries(): Map<String, RealizedPrice>
    fun get(adUnitId: String): RealizedPrice?
    fun store(adUnitId: String, cpm: Double, precision: String?)
}
