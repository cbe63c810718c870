package io.cloudx.sdk.internal

/**
 * A log handler that receives log entries emitted by [CXLogger].
 */
internal fun interface CXLogHandler {
    /**
     * The only abstract member, so a lambda can serve as a handler. The hooks below default to
     * no-ops.
     */
    fun log(entry: CXLogger.LogEntry)
    /** Called when this handler is registered with the logger. */
    fun onAdded() {}
    /** Called when this handler is removed from the logger. */
    fun onRemoved() {}
}
