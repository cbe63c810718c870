/*
 * Keeps one crash report as a JSON file and posts it on a later run. cacheCrash builds and writes
 * the report synchronously on the calling thread, overwriting any earlier file, so at most one
 * report exists. sendPendingCrash then reads that file on its IO scope, posts it to the crash
 * endpoint, and decides from the result whether to delete it.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.wire.v2.SDKBlock
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Keeps an SDK-related crash on disk (the process is dying) and sends it at the next init.
 */
internal class CrashTelemetryTracker(
    private val file: File,
    private val sdkBlock: SDKBlock,
    private val serverConfig: String,
    private val crashEndpointUrl: String?,
    private val api: CrashTelemetryApi,
    private val clock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("CrashTelemetryTracker"),
) {
    fun cacheCrash(message: String, stackTrace: String) {
        val report = JSONObject()
            .put("header", newTelemetryHeader(clientTrustedTimestamp = clock.now()))
            .put("sdk", sdkBlock.toJson())
            .put("configTelemetryPayload", serverConfig)
            .put("message", message)
            .put("stackTrace", stackTrace)
        file.writeText(report.toString())
    }

    fun sendPendingCrash() {
        val url = crashEndpointUrl ?: return
        if (!file.exists()) return
        scope.launch {
            val report = runCatching { JSONObject(file.readText()) }.getOrNull()
            // A file that no longer parses is deleted, as is one that was sent successfully. A
            // failed post leaves the file for the next call.
            if (report == null || api.post(url, report) is CXResult.Success) file.delete()
        }
    }

    companion object {
        /**
         * The report lives in the app's private files directory under a fixed name, so a new
         * process finds the file an earlier process wrote.
         */
        fun create(
            context: Context,
            sdkBlock: SDKBlock,
            serverConfig: String,
            crashEndpointUrl: String?,
            api: CrashTelemetryApi,
            clock: TrustedClock,
        ) = CrashTelemetryTracker(File(context.filesDir, "cloudx_pending_crash.json"), sdkBlock, serverConfig, crashEndpointUrl, api, clock)
    }
}
