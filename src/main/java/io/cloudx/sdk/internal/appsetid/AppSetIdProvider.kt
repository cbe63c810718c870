package io.cloudx.sdk.internal.appsetid

import android.content.Context
import com.google.android.gms.appset.AppSet
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.launch

/**
 * Retrieves the App Set ID using Play Services [AppSet].
 *
 * The App Set ID is an app-developer-scoped identifier available via
 * com.google.android.gms:play-services-appset. It is optional: when Play Services is
 * unavailable or the request fails, [getAppSetId] returns null.
 */
internal class AppSetIdProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AppSetIdProvider"),
) {

    /**
     * In-memory mirror of the persisted value. [resolved] is true once [cached] holds a
     * resolved value (possibly null).
     */
    @Volatile
    private var cached: String? = null

    @Volatile
    private var resolved = false

    /** The single shared in-flight fetch, if any. */
    @Volatile
    private var inFlight: Deferred<String?>? = null

    private val lock = Any()

    private val logger = CXLogger.forComponent("AppSetIdProvider")

    /**
     * Returns the App Set ID, first reading the persisted value and finally requesting it.
     */
    suspend fun getAppSetId(): String? {
        val peeked = peekAppSetId()
        if (resolved) {
            return cached
        }
        if (peeked != null) {
            return peeked
        }
        // The warmUp started by the peek usually launched this fetch already, so this call joins
        // it.
        return refreshAndJoin()
    }

    /**
     * Returns the persisted value when available, otherwise null.
     *
     * As a side effect it kicks off a background refresh of the value.
     */
    suspend fun peekAppSetId(): String? {
        if (resolved) {
            return cached
        }

        val persisted = withIOContext { persistedOrNull() }
        // A fetch may have resolved the value while storage was being read
        if (resolved) {
            return cached
        }

        persisted?.let {
            cached = it.value
            resolved = true
            warmUp()
            return it.value
        }

        warmUp()
        return null
    }

    /**
     * Fire-and-forget: resolve and persist the App Set ID in the background.
     */
    fun warmUp() {
        scope.launch { refreshAndJoin() }
    }

    /**
     * Starts the single shared fetch (or joins the one already in flight) and returns the
     * value. Every caller joining the same fetch gets the same result.
     */
    private suspend fun refreshAndJoin(): String? {
        val appSetId = synchronized(lock) {
            // Only an active fetch is shared. Once a fetch has completed, the next call starts a
            // new request.
            inFlight?.takeIf { it.isActive }
                ?: scope.async { fetchAndStore() }.also { fetch ->
                    inFlight = fetch
                    // The slot is cleared only if it still holds this fetch, so a newer fetch
                    // stored meanwhile is kept.
                    fetch.invokeOnCompletion {
                        synchronized(lock) {
                            if (inFlight === fetch) inFlight = null
                        }
                    }
                }
        }
        // The await happens outside the lock, because a coroutine cannot suspend inside
        // synchronized.
        return appSetId.await()
    }

    private suspend fun fetchAndStore() = withIOContext {
        val appSetId = try {
            fetchAppSetId()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w("Failed to get App Set ID", e)
            null
        }
        // A null result does not replace an ID that is already known.
        val known = cached
        if (appSetId == null && known != null) {
            return@withIOContext known
        }
        // cached is written before resolved, so any reader that sees resolved as true also sees
        // the matching cached value.
        cached = appSetId
        resolved = true
        // A null result is persisted too, so a failed lookup is later read back as resolved rather
        // than as missing.
        store.putString(KEY_APP_SET_ID, appSetId)

        appSetId
    }

    private fun persistedOrNull(): Persisted? {
        // contains() separates a stored null from a key that was never written.
        if (!store.contains(KEY_APP_SET_ID)) {
            return null
        }
        return Persisted(store.getString(KEY_APP_SET_ID))
    }

    /** Wrapper allowing a stored null to be distinguished from "not stored". */
    private class Persisted(val value: String?)

    /**
     * Bridges the async Task-based AppSet API to a suspend call with cancellation propagation.
     */
    private suspend fun fetchAppSetId(): String? = suspendCancellableCoroutine { continuation ->
        val task = AppSet.getClient(context).appSetIdInfo
        task.addOnSuccessListener { info ->
            val id = info.id?.takeIf { it.isNotBlank() }
            // The guard skips resuming a continuation that has already been cancelled.
            if (continuation.isActive) continuation.resume(id)
        }
        task.addOnFailureListener { error ->
            logger.w("App Set ID request failed", error)
            if (continuation.isActive) continuation.resume(null)
        }
        task.addOnCanceledListener {
            if (continuation.isActive) continuation.resume(null)
        }
    }

    companion object {
        private const val KEY_APP_SET_ID = "app_set_id"

        private val singleton =
            ContextSingleton { appContext -> AppSetIdProvider(appContext) }

        /**
         * Returns the shared instance for [context].
         */
        fun instance(context: Context): AppSetIdProvider =
            singleton.get(context)
    }
}
