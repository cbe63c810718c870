package io.cloudx.sdk.internal.httpclient

/**
 * Type of request to be used.
 */
internal enum class CXRequestType {
    /**
     * Indicates that it is a configuration request.
     */
    CONFIG,

    /**
     * Indicates that it is a bidding request.
     */
    BID,

    /**
     * Indicates that it is an arbiter request.
     */
    ARBITER,
}
