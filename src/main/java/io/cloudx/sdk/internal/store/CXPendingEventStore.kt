/*
 * Persists items as one serialized line each. Items are appended one at a time and later read back
 * together before the file is deleted, and both methods lock the same instance.
 */
package io.cloudx.sdk.internal.store

import java.io.File

/**
 * A JSON-lines file of items waiting to be resent. Appends beyond [maxBytes] are dropped.
 */
internal class CXPendingEventStore<T>(
    private val file: File,
    private val serialize: (T) -> String,
    private val deserialize: (String) -> T?,
    private val maxBytes: Long,
) {
    @Synchronized
    fun append(item: T) {
        // Newlines are replaced so each item stays a single line for readLines.
        val line = serialize(item).replace('\n', ' ') + "\n"
        if (file.length() + line.length > maxBytes) return
        file.parentFile?.mkdirs()
        file.appendText(line)
    }

    @Synchronized
    fun readAllAndClear(): List<T> {
        if (!file.exists()) return emptyList()
        // Lines that throw or deserialize to null are skipped, and the file is still deleted.
        val items = file.readLines().filter { it.isNotBlank() }.mapNotNull { runCatching { deserialize(it) }.getOrNull() }
        file.delete()
        return items
    }
}
