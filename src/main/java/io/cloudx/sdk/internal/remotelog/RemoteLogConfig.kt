package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel

/**
 * Configuration for remote log collection.
 *
 * @property minLevel Minimum [CloudXLogLevel] to collect.
 * @property messageFilters If non-empty, only collect logs whose message contains
 *   any of these substrings (case-insensitive). Supports multi-word phrases.
 *   If empty, all messages at or above [minLevel] are collected.
 * @property durationSeconds Auto-stop after this many seconds from when the
 *   handler is added. `null` means collect until [maxEntries] is reached
 *   or the handler is explicitly removed.
 * @property maxEntries Maximum number of entries to collect, then auto-stop.
 *   `null` means no entry limit.
 */
data class RemoteLogConfig(
    val minLevel: CloudXLogLevel,
    val messageFilters: List<String> = emptyList(),
    val durationSeconds: Long? = null,
    val maxEntries: Int? = null,
)
