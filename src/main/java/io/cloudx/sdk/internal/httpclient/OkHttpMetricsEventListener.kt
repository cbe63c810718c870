/*
 * Measures the elapsed time, byte counts and status code of each OkHttp call tagged with a
 * CXRequestType, and reports one telemetry metric to the collector. callStart stamps a monotonic
 * start mark and reads the request tags. The body and header callbacks store sizes and the code in
 * fields, and callEnd or callFailed turns them into a metric through toTelemetryMetric. These
 * fields hold per-call state without synchronization, so each call relies on its own listener
 * instance from factory.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryHttp
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector

import java.io.IOException
import java.io.InterruptedIOException

import kotlin.time.TimeSource

import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Response

internal class OkHttpMetricsEventListener internal constructor(
    private val telemetryCollector: TelemetryMetricsCollector,
) : EventListener() {

    private var callStartMark: TimeSource.Monotonic.ValueTimeMark? = null
    private var requestType: CXRequestType? = null
    private var auction: TelemetryAuctionContext? = null
    private var requestBodyBytes = 0L
    private var responseBodyBytes = 0L
    private var httpCode: Int? = null

    override fun callStart(call: Call) {
        callStartMark = TimeSource.Monotonic.markNow()
        // An untagged request leaves requestType null, so neither callEnd nor callFailed reports
        // anything for it.
        requestType = call.request().tag(CXRequestType::class.java)
        auction = call.request().tag(TelemetryAuctionContext::class.java)
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        requestBodyBytes = byteCount
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        httpCode = response.code
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        responseBodyBytes = byteCount
    }

    override fun callEnd(call: Call) {
        val type      = requestType ?: return
        val mark      = callStartMark ?: return
        // The monotonic mark keeps the elapsed time unaffected by wall-clock changes.
        val elapsedMs = mark.elapsedNow().inWholeMilliseconds
        telemetryCollector.track(type.toTelemetryMetric(
            elapsedMs     = elapsedMs,
            httpCode      = httpCode,
            requestBytes  = requestBodyBytes.takeIf { it > 0L },
            responseBytes = responseBodyBytes.takeIf { it > 0L },
        ))
    }

    override fun callFailed(call: Call, ioe: IOException) {
        val type = requestType ?: return
        // Failures are reported only for interrupted I/O such as socket timeouts, or for any
        // IOException on CONFIG requests. For example, a refused connection on a BID call is
        // dropped, while the same failure on a CONFIG call is tracked.
        if (ioe !is InterruptedIOException && type != CXRequestType.CONFIG) return
        val mark      = callStartMark ?: return
        val elapsedMs = mark.elapsedNow().inWholeMilliseconds
        telemetryCollector.track(type.toTelemetryMetric(
            elapsedMs    = elapsedMs,
            httpCode     = null,
            requestBytes = requestBodyBytes.takeIf { it > 0L },
            error        = ioe.toCloudXError().toTelemetryError(),
        ))
    }

    private fun CXRequestType.toTelemetryMetric(
        elapsedMs: Long,
        httpCode: Int? = null,
        requestBytes: Long? = null,
        responseBytes: Long? = null,
        error: TelemetryError? = null,
    ): TelemetryMetric {
        val http = TelemetryHttp(
            elapsedMs     = elapsedMs,
            httpCode      = httpCode,
            requestBytes  = requestBytes,
            responseBytes = responseBytes,
            error         = error,
        )
        // Only BID metrics carry the auction context, which was read from the request tag in
        // callStart.
        return when (this) {
            CXRequestType.CONFIG  -> TelemetryMetric.SdkInitRequest(http = http)
            CXRequestType.BID     -> TelemetryMetric.BidRequest(http = http, auction = auction)
            CXRequestType.ARBITER -> TelemetryMetric.ArbiterRequest(http = http)
        }
    }

    companion object {
        /**
         * @param telemetryCollector collector the listeners report to; defaults to [TelemetryMetricsCollector.instance].
         */
        fun factory(
            telemetryCollector: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
        ): Factory = Factory { OkHttpMetricsEventListener(telemetryCollector) }
    }
}
