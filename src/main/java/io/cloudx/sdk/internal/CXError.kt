/*
 * Carries an SDK error's code, message and optional cause, and formats them as "NAME (code):
 * message".
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode

internal data class CXError(
    override val code: CloudXErrorCode,
    override val message: String,
    override val cause: Throwable?
) : CloudXError {
    override val formattedMessage: String
        get() = "${code.name} (${code.code}): $message"

}
