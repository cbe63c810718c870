/*
 * Tests AdUnitCoordinator directly with a fake fill, covering two rules: one uncommitted fill per
 * ad unit that expires after its TTL, and a per-unit cap on concurrent publisher loads. Fill
 * records the reason it was destroyed. entry wraps a fill in a FillEntry.Loaded stamped with the
 * current elapsedRealtime, so each TTL counts from when the entry is made. Expiry runs on the main
 * looper, so the test advances that looper to reach it.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cached-fill rules the fullscreen and banner managers rest on: fill TTL, concurrent-load cap. */
@RunWith(RobolectricTestRunner::class)
class FillRulesTest {
    /**
     * Minimal transferable wrapper whose destroyedFor keeps the first reason the coordinator
     * gives, which lets a test tell TTL expiry from displacement; reading the ad snapshot or
     * calling load throws, so any such use fails the test.
     */
    private class Fill : TransferableFillWrapper {
        var destroyedFor: String? = null
        override val isTransferable = true
        override val isDestroyed get() = destroyedFor != null
        override val viewContext = null
        override val currentAdSnapshot: CloudXAd get() = error("not read")
        override val bidPayload = "bid"
        override val lastErrorEvent = MutableStateFlow<CloudXError?>(null)
        override fun trackDestroyed(reason: String) { destroyedFor = reason }
        /**
         * Does not overwrite a reason already recorded by trackDestroyed.
         */
        override fun destroy() { if (destroyedFor == null) destroyedFor = "destroy" }
        override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> = error("not loaded")
    }

    /**
     * Stamped with elapsedRealtime at call time, so ttlMs counts from here.
     */
    private fun entry(fill: Fill, ttlMs: Long) = FillEntry.Loaded(
        fill, TelemetryAuctionContext("auction-1"), "auction", "bid", "auction-1",
        android.os.SystemClock.elapsedRealtime(), ttlMs, null,
    )

    @Test
    fun cachedFill_isAdoptedBeforeItsTtl_destroyedAfter_andDisplacedByANewDeposit() {
        val coordinator = AdUnitCoordinator("unit-ttl", cacheEnabledProvider = { true })
        val first = Fill()
        // depositUncommitted returns true for both deposits, even though the second one replaces
        // the first.
        assertTrue(coordinator.depositUncommitted(entry(first, 60_000)))
        val second = Fill()
        assertTrue(coordinator.depositUncommitted(entry(second, 60_000)))
        // The second deposit displaced the first and destroyed it, so the unit holds at most one
        // uncommitted fill.
        assertNotNull(first.destroyedFor)
        assertSame(second, coordinator.adoptUncommitted()!!.wrapper)
        // Adopting removes the fill, so a second adopt returns null.
        assertNull(coordinator.adoptUncommitted())

        val expiring = Fill()
        assertTrue(coordinator.depositUncommitted(entry(expiring, 200)))
        // At 100 ms of a 200 ms TTL the fill is still alive; after 300 ms in total it has been
        // destroyed with reason "ttl" and can no longer be adopted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertNull(expiring.destroyedFor)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("ttl", expiring.destroyedFor)
        assertNull(coordinator.adoptUncommitted())
    }

    @Test
    fun publisherLoads_areCappedPerAdUnit_andAFinishedLoadFreesItsSlot() {
        // Built without a cacheEnabledProvider, unlike the first test.
        val coordinator = AdUnitCoordinator("unit-cap")
        // With a cap of 2, the first two begins return handles and the third returns null.
        val a = coordinator.tryBeginPublisherLoad(2)!!
        assertNotNull(coordinator.tryBeginPublisherLoad(2))
        assertNull(coordinator.tryBeginPublisherLoad(2))
        a.finish()
        // A second finish on the same handle frees nothing more: after it, one begin succeeds and
        // the next is null again.
        a.finish()
        assertNotNull(coordinator.tryBeginPublisherLoad(2))
        assertNull(coordinator.tryBeginPublisherLoad(2))
        // With two loads in flight, a cap of 0 still returns a handle.
        assertEquals(true, coordinator.tryBeginPublisherLoad(0) != null)
    }
}
