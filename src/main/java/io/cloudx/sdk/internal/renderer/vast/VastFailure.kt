package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure

/**
 * A failure carrying a VAST error code (IAB table: 1xx parse, 3xx wrapper, 4xx media) in a
 * [VastException] cause, so the code and the wrapper `<Error>` URLs survive to the beacon.
 */
internal fun vastFailure(
    vastErrorCode: Int,
    message: String,
    cause: Throwable? = null,
    wrapperErrorUrls: List<String> = emptyList(),
): CXResult.Failure {
    val code = if (vastErrorCode == 303) CloudXErrorCode.ADAPTER_NO_FILL else CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    return CXError(code, message, VastException(vastErrorCode, message, cause, wrapperErrorUrls)).toFailure()
}

/** The VAST error code of a failure made by [vastFailure], else null. */
internal fun CloudXError.toVastErrorCode(): Int? = (cause as? VastException)?.vastErrorCode

private typealias CXError = io.cloudx.sdk.internal.CXError
