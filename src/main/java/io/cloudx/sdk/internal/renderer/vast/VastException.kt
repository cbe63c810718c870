package io.cloudx.sdk.internal.renderer.vast

/**
 * Signals a VAST failure.
 *
 * Carries the VAST error code and the `<Error>` URLs of wrappers collected before the
 * failure, so the caller can still fire them.
 */
internal class VastException(
    val vastErrorCode: Int,
    message: String,
    cause: Throwable? = null,
    val wrapperErrorUrls: List<String> = emptyList(),
) : RuntimeException(message, cause)
