package io.cloudx.sdk

/**
 * Log levels in ascending [priority]; NONE silences everything.
 */
enum class CloudXLogLevel(val priority: Int) {
    VERBOSE(2),
    DEBUG(3),
    INFO(4),
    WARN(5),
    ERROR(6),
    NONE(Int.MAX_VALUE),
}
