/*
 * Installs a process-wide uncaught-exception handler that caches telemetry for crashes whose stack
 * trace passes through an ad network SDK package, then hands the crash to the previous handler.
 * Cached crashes are sent later through sendPendingCrash.
 */
package io.cloudx.sdk.internal.tracker.crash

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.sdkPackagePrefix
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker

internal class CrashReportingService(
    private val crashTelemetryTracker: CrashTelemetryTracker,
) {

    /**
     * Registers an uncaught exception handler to capture SDK-related crashes.
     */
    fun registerSdkCrashHandler() {
        val existing = Thread.getDefaultUncaughtExceptionHandler()

        // Skipping an existing SdkCrashHandler avoids wrapping it twice, which would report one
        // crash twice.
        if (existing is SdkCrashHandler) {
            return
        }

        Thread.setDefaultUncaughtExceptionHandler(
            SdkCrashHandler(existing) { _, throwable ->
                if (throwable.isSdkRelatedCrash()) {
                    val errorMessage = throwable.message ?: "Unknown error"
                    val stackTrace = throwable.stackTraceToString()
                    // runCatching keeps a caching failure from stopping the previous handler from
                    // running.
                    runCatching { crashTelemetryTracker.cacheCrash(errorMessage, stackTrace) }
                }
            }
        )
    }

    /**
     * Sends any cached crash telemetry.
     */
    fun sendPendingCrash() {
        runCatching { crashTelemetryTracker.sendPendingCrash() }
    }

    private fun Throwable.isSdkRelatedCrash(): Boolean = stackTrace.any { element ->
        crashPackagePrefixes.any { prefix -> element.className.startsWith(prefix) }
    }

    companion object {
        /**
         * Built on the first check; networks without a package prefix are dropped.
         */
        private val crashPackagePrefixes: List<String> by lazy {
            AdNetwork.entries.mapNotNull { network -> network.sdkPackagePrefix() }
        }
    }
}
