package io.cloudx.sdk.internal.time

/** The clock telemetry timestamps come from (epoch ms). */
internal class TrustedClock {
    fun now(): Long = System.currentTimeMillis()
}
