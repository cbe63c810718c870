package io.cloudx.sdk.internal.httpclient

/**
 * Why a transport failure happened; [wireValue] is the key it is reported under.
 */
internal enum class FailureReason(val wireValue: String) {
    /**
     * Changing a wireValue changes the key this reason is reported under.
     */
    NO_ACTIVE_NETWORK("no_active_network"),

    RESOLVER_UNAVAILABLE("resolver_unavailable"),

    INTERRUPTED("interrupted"),

    UNKNOWN("unknown"),
}
