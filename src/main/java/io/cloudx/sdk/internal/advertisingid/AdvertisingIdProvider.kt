package io.cloudx.sdk.internal.advertisingid

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Retrieves the device's Google Advertising ID (GAID) for test whitelisting.
 *
 * [warmUp] starts retrieval in the background; [getAdvertisingId] returns the cached or
 * persisted ID, or awaits a fresh retrieval if none is known yet.
 */
internal class AdvertisingIdProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AdvertisingIdProvider"),
) {
    companion object {
        private const val KEY_ADVERTISING_ID = "advertising_id"
        private const val KEY_LIMIT_AD_TRACKING = "limit_ad_tracking"
        const val ANONYMOUS_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"

        private val singleton = ContextSingleton { AdvertisingIdProvider(it) }
        fun instance(context: Context): AdvertisingIdProvider = singleton.get(context)
    }

    private val logger: CloudXLogger = CXLogger.forComponent("AdvertisingIdProvider")

    @Volatile
    private var cached: AdvertisingIdData? = null

    @Volatile
    private var inFlight: Deferred<AdvertisingIdData>? = null

    private val lock = Any()

    /** The device's advertising ID, awaiting retrieval if needed. Never null; anonymous on failure. */
    suspend fun getAdvertisingId(): AdvertisingIdData? {
        cached?.let { return it }
        val persisted = withIOContext { persistedOrNull() }
        // The cache may have been filled while the store was being read.
        cached?.let { return it }
        // Reuse a previously persisted ID and refresh it in the background.
        if (persisted != null) {
            cached = persisted
            // The persisted value is returned at once; the background refresh later updates both
            // the cache and the store.
            warmUp()
            return persisted
        }
        return refreshAndJoin()
    }

    /** Starts retrieval in the background so the ID is likely ready by request time. */
    fun warmUp() {
        scope.launch { refreshAndJoin() }
    }

    private suspend fun refreshAndJoin(): AdvertisingIdData {
        val deferred = synchronized(lock) {
            // Concurrent callers share one active retrieval; a finished one is never reused, so a
            // later call starts a fresh refresh.
            val current = inFlight?.takeIf { it.isActive } ?: scope.async {
                fetchAndStore()
            }.also { fetch ->
                inFlight = fetch
                // Clear the in-flight request once it finishes, unless a newer one replaced it.
                fetch.invokeOnCompletion {
                    synchronized(lock) {
                        // The identity check keeps a late completion from clearing a newer request
                        // that replaced this one.
                        if (inFlight === fetch) inFlight = null
                    }
                }
            }
            current
        }
        // Awaited outside the lock, since a suspension point cannot sit inside a synchronized
        // block.
        return deferred.await()
    }

    private suspend fun fetchAndStore(): AdvertisingIdData = withIOContext {
        val info = try {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w("Failed to get advertising ID", e)
            null
        }
        // With no info at all, tracking is treated as limited.
        val limitAdTracking = info?.isLimitAdTrackingEnabled ?: true
        val id =
            if (info == null || info.id == null || info.isLimitAdTrackingEnabled)
                ANONYMOUS_ADVERTISING_ID
            else info.id!!
        val data = AdvertisingIdData(id, limitAdTracking)
        cached = data
        store.putString(KEY_ADVERTISING_ID, data.advertisingId)
        store.putBoolean(KEY_LIMIT_AD_TRACKING, data.isLimitAdTrackingEnabled)
        logger.i("Device IFA for test whitelisting: ${data.advertisingId} (LAT: ${data.isLimitAdTrackingEnabled})")
        data
    }

    private fun persistedOrNull(): AdvertisingIdData? {
        // With no stored ID the caller fetches afresh; a stored ID without a flag counts as
        // limited tracking.
        val id = store.getString(KEY_ADVERTISING_ID) ?: return null
        return AdvertisingIdData(
            advertisingId = id,
            isLimitAdTrackingEnabled = store.getBoolean(KEY_LIMIT_AD_TRACKING, true),
        )
    }
}
