/*
 * Tests that the Adjust revenue connector, once resolved and registered with AdRevenueDispatcher,
 * turns each dispatched ad into one tracked Adjust ad revenue entry. Two ads are dispatched, one
 * fully described and one with empty names, and the recorded entries are checked field by field in
 * dispatch order.
 */
package io.cloudx.connector

import com.adjust.sdk.Adjust
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.connector.AdRevenueConnectorResolver
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Adjust connector, found by class name, receives each paid ad's revenue. */
@RunWith(RobolectricTestRunner::class)
class AdjustConnectorTest {

    /**
     * Revenue, format and unit are fixed; only the network name and the two placements vary
     * between the dispatched ads.
     */
    private class Ad(
        override val networkName: String,
        override val placement: String?,
        override val networkPlacement: String?,
    ) : CloudXAd {
        override val revenue = 0.0125
        override val adFormat = CloudXAdFormat.INTERSTITIAL
        override val adUnitId = "cx-interstitial"
    }

    @After
    fun tearDown() {
        // Both the dispatcher's registrations and Adjust's recorded list are cleared after the
        // test so neither carries into later tests.
        AdRevenueDispatcher.clear()
        Adjust.trackedAdRevenues.clear()
    }

    @Test
    fun resolvedConnectorTracksRevenueInAdjust() {
        // Without this call no connector is registered and the dispatches below would record
        // nothing.
        AdRevenueConnectorResolver.resolveAndRegister()
        AdRevenueDispatcher.dispatch(Ad("vungle", "level_end", "vg-placement"), null)
        AdRevenueDispatcher.dispatch(Ad("", "", ""), null)

        // Destructuring takes the first two entries in the order the ads were dispatched.
        val (first, second) = Adjust.trackedAdRevenues
        assertEquals("publisher_sdk", first.source)
        assertEquals(0.0125, first.revenue!!, 0.0)
        assertEquals("USD", first.currency)
        assertEquals("vungle", first.adRevenueNetwork)
        assertEquals("cx-interstitial", first.adRevenueUnit)
        assertEquals(1, first.adImpressionsCount)
        assertEquals("level_end", first.adRevenuePlacement)
        // ad_type is the format's name; network_placement appears because the network placement is
        // non-empty.
        assertEquals(mapOf("ad_type" to "INTERSTITIAL", "network_placement" to "vg-placement"), first.callbackParameters)

        // An empty network name falls back to CloudX; empty placements are left out.
        assertEquals("CloudX", second.adRevenueNetwork)
        assertNull(second.adRevenuePlacement)
        assertEquals(mapOf("ad_type" to "INTERSTITIAL"), second.callbackParameters)
    }
}
