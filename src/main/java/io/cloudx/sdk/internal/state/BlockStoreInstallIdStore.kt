/*
 * Keeps one install id string in Google Play Services Block Store and reads it back, turning the
 * Task callbacks into suspend functions. Both calls use the same key: each builds its request,
 * adds success, failure and cancel listeners, and resumes the waiting coroutine from whichever
 * listener fires while it is still active.
 */
package io.cloudx.sdk.internal.state

import android.content.Context
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.BlockstoreClient
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest
import com.google.android.gms.auth.blockstore.StoreBytesData
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Used both as the key when storing and as the only key requested on retrieve, so changing it
 * makes earlier stored ids unreadable.
 */
private const val BLOCK_STORE_KEY = "cloudx_install_id"

/**
 * [InstallIdStore] backed by the Google Play Services Block Store API.
 *
 * Stored bytes are tagged with [BLOCK_STORE_KEY] and marked for cloud backup. Absent or blank
 * data, a failed request or a cancelled task make [retrieve] return null; [store] completes
 * in every case.
 */
class BlockStoreInstallIdStore(context: Context) : InstallIdStore {

    private val logger: CloudXLogger = CXLogger.forComponent("InstallIdStore")
    private val client: BlockstoreClient = Blockstore.getClient(context)

    /**
     * Each resume checks isActive, so a listener that fires after the caller's coroutine was
     * cancelled does not resume it.
     */
    override suspend fun retrieve(): String? = suspendCancellableCoroutine { cont ->
        val request = RetrieveBytesRequest.Builder()
            .setKeys(listOf(BLOCK_STORE_KEY))
            .build()
        client.retrieveBytes(request)
            .addOnSuccessListener { response ->
                val bytes = response.blockstoreDataMap[BLOCK_STORE_KEY]?.bytes
                // Decodes as UTF-8 to match store; whitespace-only content such as "  " is turned
                // into null, the same as a missing entry.
                val value = bytes?.toString(Charsets.UTF_8)?.takeIf { it.isNotBlank() }
                if (cont.isActive) cont.resume(value)
            }
            .addOnFailureListener { e ->
                logger.w("Block Store retrieve failed", e)
                if (cont.isActive) cont.resume(null)
            }
            .addOnCanceledListener {
                if (cont.isActive) cont.resume(null)
            }
    }

    /**
     * The caller cannot tell a successful write from a failed or cancelled one, since every
     * outcome resumes with Unit and only failure is logged.
     */
    override suspend fun store(value: String): Unit = suspendCancellableCoroutine { cont ->
        val data = StoreBytesData.Builder()
            .setBytes(value.toByteArray(Charsets.UTF_8))
            .setKey(BLOCK_STORE_KEY)
            .setShouldBackupToCloud(true)
            .build()
        client.storeBytes(data)
            .addOnSuccessListener { if (cont.isActive) cont.resume(Unit) }
            .addOnFailureListener { e ->
                logger.w("Block Store store failed", e)
                if (cont.isActive) cont.resume(Unit)
            }
            .addOnCanceledListener { if (cont.isActive) cont.resume(Unit) }
    }
}
