/*
 * Keeps one Mintegral bid interstitial handler and one bid rewarded-video handler per unit ID for
 * the life of the process, so repeat calls for a unit return the same handler object. Each kind
 * has its own map and lock, so interstitial and rewarded lookups never block each other.
 */
package io.cloudx.adapter.mintegral

import android.content.Context

import com.mbridge.msdk.newinterstitial.out.MBBidNewInterstitialHandler
import com.mbridge.msdk.out.MBBidRewardVideoHandler

import java.util.concurrent.ConcurrentHashMap

internal object MintegralHandlerCache {

    /**
     * Keyed by unit ID only; once a handler exists for a unit, the placement ID passed on later
     * calls is ignored.
     */
    private val interstitialHandlers = ConcurrentHashMap<String, MBBidNewInterstitialHandler>()
    private val rewardedHandlers = ConcurrentHashMap<String, MBBidRewardVideoHandler>()
    private val interstitialLock = Any()
    private val rewardedLock = Any()

    fun getOrCreateInterstitialHandler(
        context: Context,
        placementId: String,
        unitId: String
    ): MBBidNewInterstitialHandler {
        // The lock makes check-then-insert atomic, so two concurrent callers for a new unit get
        // one shared handler, not two.
        synchronized(interstitialLock) {
            var handler = interstitialHandlers[unitId]
            if (handler == null) {
                // Built from the application context rather than the caller's context.
                handler = MBBidNewInterstitialHandler(context.applicationContext, placementId, unitId)
                interstitialHandlers[unitId] = handler
            }
            return handler
        }
    }

    fun getOrCreateRewardedHandler(
        context: Context,
        placementId: String,
        unitId: String
    ): MBBidRewardVideoHandler {
        synchronized(rewardedLock) {
            var handler = rewardedHandlers[unitId]
            if (handler == null) {
                handler = MBBidRewardVideoHandler(context.applicationContext, placementId, unitId)
                rewardedHandlers[unitId] = handler
            }
            return handler
        }
    }
}
