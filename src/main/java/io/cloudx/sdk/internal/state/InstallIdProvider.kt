package io.cloudx.sdk.internal.state

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.withIOContext
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Public entry point for the install identifier owned by the SDK.
 *
 * Resolution order on first call:
 *   1. [prefs] hit when an id was already persisted locally.
 *   2. A legacy id file is migrated into [prefs] when present.
 *   3. Otherwise a fresh UUID is minted. The id is persisted locally first (synchronously), then a
 *      detached [reconcile] syncs it with the [store]. The call returns on the local write — a
 *      slow/failing store never blocks [getInstallId] — and [reconcile] adopts the store-held id
 *      if it differs, or writes the local id through when the store is empty.
 */
public class InstallIdProvider(
    private val context: Context,
    private val store: InstallIdStore = BlockStoreInstallIdStore(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("InstallIdProvider"),
) {

    private val prefs: SharedPreferences
        get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Shared resolution so concurrent callers that miss [prefs] all get the same id. */
    @Volatile
    private var inFlightInstallId: Deferred<String>? = null
    private val inFlightLock = Any()

    /** Detached [reconcile] launched after a fresh local persist. */
    @Volatile
    internal var healJob: Job? = null
        private set

    /**
     * The first lookup reads prefs without taking the lock, so callers that already have a
     * persisted id never contend.
     */
    suspend fun getInstallId(): String = withIOContext {
        prefs.getString(KEY_INSTALL_ID, null)?.takeIf { it.isNotBlank() }?.let { return@withIOContext it }

        synchronized(inFlightLock) {
            // A finished deferred is never reused, only one that is still running; otherwise this
            // starts a new resolution.
            inFlightInstallId?.takeIf { it.isActive } ?: scope.async {
                resolveOnce()
            }.also { d ->
                inFlightInstallId = d
                // The identity check stops an older deferred's completion from clearing a newer
                // one that replaced it.
                d.invokeOnCompletion {
                    synchronized(inFlightLock) {
                        if (inFlightInstallId === d) {
                            inFlightInstallId = null
                        }
                    }
                }
            }
        }.await()
    }

    /**
     * Returns a previously persisted install id when one exists, otherwise migrates the legacy file
     * or mints a fresh UUID. The new id is written locally immediately and [reconcile] is launched
     * detached for the store sync, so the store never blocks the return.
     */
    private suspend fun resolveOnce(): String = withIOContext {
        // Prefs are checked again because an earlier resolution may have persisted an id after
        // this caller's first lookup.
        prefs.getString(KEY_INSTALL_ID, null)?.takeIf { it.isNotBlank() }?.let { return@withIOContext it }

        // Adopt a legacy file if one exists, otherwise mint a fresh id.
        val id = migrateLegacyFile() ?: randomUUID()

        // Local write first so the id is durable on this install regardless of store availability.
        persist(id)
        // Sync with the store in a detached job so a slow store cannot delay the result.
        healJob = scope.launch { reconcile() }
        // A later reconcile may replace this id with the store's, so later calls can return a
        // different value.
        id
    }

    /**
     * Launches [reconcile] in the background: adopts the store-held id when it differs from the
     * local one, otherwise writes the local id through to the store.
     */
    public fun warmUp() {
        // This job is not kept in healJob.
        scope.launch { reconcile() }
    }

    private suspend fun reconcile() {
        val localId = prefs.getString(KEY_INSTALL_ID, null)?.takeIf { it.isNotBlank() } ?: run {
            // Not minted yet — nothing to reconcile.
            return
        }

        // A blank value from the store counts as empty, so the local id overwrites it.
        val storeId = store.retrieve()?.takeIf { it.isNotBlank() }
        if (storeId != null) {
            // The store is authoritative: adopt its id when it differs from the local one.
            if (storeId != localId) persist(storeId)
        } else {
            // Nothing in the store — write this install's id so a later install can adopt it.
            store.store(localId)
        }
    }

    @SuppressLint("ApplySharedPref")
    private fun persist(id: String) {
        // commit() writes synchronously, so the id is on disk before resolveOnce returns.
        prefs.edit().putString(KEY_INSTALL_ID, id).commit()
    }

    /**
     * Any I/O failure returns null, which leads to a fresh UUID. The file is deleted even when its
     * contents are blank.
     */
    private fun migrateLegacyFile(): String? = runCatching {
        val f = File(context.noBackupFilesDir, LEGACY_INSTALL_ID_FILENAME)
        if (!f.exists()) return@runCatching null
        val id = f.readText().takeIf { it.isNotBlank() }
        f.delete()
        id
    }.getOrNull()

    // Runs [reconcile] inline and awaits its completion.
    internal suspend fun warmUpBlocking() {
        // Failures thrown by the store reach this caller.
        reconcile()
    }

    public companion object {
        private const val PREFS_NAME = "cloudx_sdk_state"
        private const val KEY_INSTALL_ID = "install_id"
        private const val LEGACY_INSTALL_ID_FILENAME = "cloudx_install_id"

        private val singleton = ContextSingleton<InstallIdProvider> { context: Context ->
            InstallIdProvider(context)
        }

        public fun instance(context: Context): InstallIdProvider {
            return singleton.get(context)
        }
    }
}
