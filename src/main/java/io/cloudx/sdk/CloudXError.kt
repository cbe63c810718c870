package io.cloudx.sdk

import io.cloudx.sdk.internal.CXError
import java.io.IOException
import java.io.InterruptedIOException

/**
 * An error reported by the SDK: a [code] from [CloudXErrorCode], a readable [message] and the
 * [cause], when there is one.
 */
interface CloudXError {
    val code: CloudXErrorCode
    val message: String
    val cause: Throwable?

    val formattedMessage: String
        get() = "${code.name} (${code.code}): $message"
}

/** Builds an error for this code; without a message the code's description is used. */
fun CloudXErrorCode.toCloudXError(message: String? = null, cause: Throwable? = null): CloudXError =
    CXError(this, message ?: description, cause)

/** A timeout maps to NETWORK_TIMEOUT, any other I/O failure to NETWORK_ERROR, the rest to INTERNAL_ERROR. */
fun Throwable.toCloudXError(): CloudXError = when (this) {
    is InterruptedIOException -> CloudXErrorCode.NETWORK_TIMEOUT
    is IOException -> CloudXErrorCode.NETWORK_ERROR
    else -> CloudXErrorCode.INTERNAL_ERROR
}.toCloudXError(message ?: javaClass.simpleName, this)

/** A 4xx answer other than 408/429 is not worth repeating. */
fun CloudXErrorCode.isNonRetryableClientError(): Boolean = this == CloudXErrorCode.NETWORK_CLIENT_ERROR
