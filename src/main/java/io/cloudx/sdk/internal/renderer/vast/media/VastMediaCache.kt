package io.cloudx.sdk.internal.renderer.vast.media

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * App-private cache for downloaded VAST media files.
 *
 * Cached files are named after the SHA-256 of their media URL. Downloads are written to a sibling `.part` file that is
 * renamed into place once complete, so a partial download is never visible under its final name. A file retained by a
 * lease is not deleted until its last lease is released.
 */
internal class VastMediaCache(
    private val cacheRoot: File,
    private val maxDirectoryBytes: Long = MAX_CACHE_DIR_BYTES,
) {

    /**
     * The same URL string always maps to the same file name: 64 hex characters of SHA-256, then
     * the extension. The directory is created on demand, so callers need not create it first.
     */
    fun fileFor(mediaUrl: String, extension: String): File {
        cacheRoot.mkdirs()
        return File(cacheRoot, "${mediaUrl.sha256()}.$extension")
    }

    /**
     * A unique temporary sibling of [finalFile], named after it and ending in [PART_SUFFIX], so concurrent downloads
     * of the same URL never share a temporary file.
     */
    fun partFileFor(finalFile: File): File =
        File(finalFile.parentFile, "${finalFile.name}.${partCounter.incrementAndGet()}$PART_SUFFIX")

    /** Updates the file's modification time, which orders eviction in [ensureCapacity]. */
    fun touch(file: File, atMillis: Long = System.currentTimeMillis()) {
        file.setLastModified(atMillis)
    }

    /**
     * Takes a retention lease on [file]. Each lease adds one reference; the file is deleted when the last lease is
     * released.
     *
     * Returns null when the file no longer exists.
     */
    fun acquire(file: File): VastMediaLease? {
        // Keyed by absolute path, so separate File objects for one path share a single reference
        // count.
        val key = file.absolutePath
        do {
            val state = leaseStateFor(file)
            val acquired = synchronized(state.lock) {
                // A state removed from the table meanwhile is stale; retry with the current one.
                if (leaseStates[key] !== state) {
                    false
                } else {
                    // Returning here releases the lock without adding a reference, so a lease is
                    // never handed out for a file that is already gone.
                    if (!file.exists()) return null
                    state.references += 1
                    true
                }
            }
        } while (!acquired)
        // The lease's callback drops exactly one reference through release.
        return VastMediaLease(file) { release(file) }
    }

    /** Releases one reference. The last release deletes the file. */
    private fun release(file: File) {
        val state = leaseStateFor(file)
        synchronized(state.lock) {
            // Releasing more times than the file was leased is ignored, never driving the count negative.
            if (state.references > 1) state.references -= 1
            else if (state.references == 0) Unit
            else {
                // Deletion happens under the same lock as acquire, so a concurrent acquire either
                // counts before this point or sees the file gone and gets null.
                state.references = 0
                deleteFile(file)
                evictLeaseStateIfDead(file, state)
            }
        }
    }

    /** Deletes [file], or leaves it untouched while any lease still retains it. */
    fun delete(file: File) {
        val state = leaseStateFor(file)
        synchronized(state.lock) {
            if (state.references <= 0) {
                deleteFile(file)
                evictLeaseStateIfDead(file, state)
            }
        }
    }

    private fun deleteFile(file: File) {
        // When the delete fails but the file is still present, removal is deferred to JVM exit.
        if (!file.delete() && file.exists()) {
            file.deleteOnExit()
        }
    }

    /**
     * Evicts least-recently-modified cache files until [incomingBytes] more fit within the directory bound.
     *
     * The eviction order is modification time (download or [touch] recency).
     * Retained files (lease references at or above one) are never deleted.
     * Returns whether the incoming bytes fit.
     */
    fun ensureCapacity(incomingBytes: Long): Boolean {
        // A request larger than the whole bound can never fit, so nothing is evicted for it.
        if (incomingBytes > maxDirectoryBytes) return false
        // If the directory cannot be listed, the request is treated as fitting. Files are sorted
        // oldest first, so the least recently used are evicted first.
        val files = (cacheRoot.listFiles() ?: return true).sortedBy { it.lastModified() }
        var used = files.sumOf { it.length() }
        for (file in files) {
            // Example with a 200 MiB bound, 180 MiB used and 50 MiB incoming: files are evicted
            // until at most 150 MiB remain.
            if (used + incomingBytes <= maxDirectoryBytes) break
            // Retained files reclaim 0 bytes, so used only drops by the bytes actually freed.
            used -= deleteIfUnretained(file)
        }
        return used + incomingBytes <= maxDirectoryBytes
    }

    /**
     * Removes abandoned cache files: `.part` files older than [PART_ORPHAN_TTL] and other files older than
     * [ORPHAN_TTL].
     *
     * Retained files are never removed. The sweep is best-effort; a [SecurityException] ends it silently.
     */
    fun sweepOrphans(nowMillis: Long = System.currentTimeMillis()) {
        try {
            val files = cacheRoot.listFiles() ?: return
            for (file in files) {
                val name = file.name
                val isPart = name.endsWith(PART_SUFFIX)
                // Example: a `.part` file modified 90 s ago has an age of 90000 ms, which exceeds
                // 60000, so it is expired.
                val age = nowMillis - file.lastModified()
                val expired = (isPart && age > PART_ORPHAN_TTL.inWholeMilliseconds) ||
                        (!isPart && age > ORPHAN_TTL.inWholeMilliseconds)
                if (expired) deleteIfUnretained(file)
            }
        } catch (_: SecurityException) {
        }
    }

    /** Deletes [file] if and only if no lease references it, returning the bytes reclaimed (else 0). */
    private fun deleteIfUnretained(file: File): Long {
        val state = leaseStateFor(file)
        synchronized(state.lock) {
            if (state.references <= 0) {
                // The size is read before the delete, because a deleted file reports a length of
                // 0.
                val size = file.length()
                val deleted = file.delete()
                evictLeaseStateIfDead(file, state)
                return if (deleted) size else 0
            }
        }
        return 0
    }

    /** Drops the lease state once it has no references and its file is gone. */
    private fun evictLeaseStateIfDead(file: File, state: LeaseState) {
        if (state.references == 0 && !file.exists()) {
            // This two-argument remove only removes the entry while it still maps to this state,
            // so a newer state for the same path is kept.
            leaseStates.remove(file.absolutePath, state)
        }
    }

    /**
     * A lease table entry: its reference count and a lock under which every count change and file removal happens.
     * The entry is removed from the table once its file is gone.
     */
    private class LeaseState {
        var references: Int = 0
        val lock = Any()
    }

    private fun leaseStateFor(file: File): LeaseState {
        val key = file.absolutePath
        // If two threads race here, putIfAbsent keeps the first state and both use it; the losing
        // instance is discarded.
        return leaseStates[key] ?: LeaseState().let { created ->
            leaseStates.putIfAbsent(key, created) ?: created
        }
    }

    /**
     * Each byte becomes two lowercase hex digits.
     */
    private fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    companion object {
        const val CACHE_DIR_NAME = "cloudx_vast"

        /** Upper bound on the total size of the cache directory, enforced by [ensureCapacity]. */
        const val MAX_CACHE_DIR_BYTES = 200 * 1024 * 1024L

        /** Suffix of in-progress download files. */
        const val PART_SUFFIX = ".part"

        /** Monotonic within the process, making every `.part` name unique. */
        private val partCounter = AtomicLong()

        /*
         * Lease states by absolute path, shared by all cache instances in the process.
         * Once a file is gone and unreferenced, its lease state is removed.
         */
        private val leaseStates = ConcurrentHashMap<String, LeaseState>()

        /** A `.part` file older than this is treated as an orphan. */
        val PART_ORPHAN_TTL = 60.toDuration(DurationUnit.SECONDS)

        /** Unretained cache files older than this are swept. */
        val ORPHAN_TTL = 6.toDuration(DurationUnit.HOURS)

        fun forContext(context: Context): VastMediaCache = VastMediaCache(
            cacheRoot = File(context.cacheDir, CACHE_DIR_NAME),
        )
    }
}
