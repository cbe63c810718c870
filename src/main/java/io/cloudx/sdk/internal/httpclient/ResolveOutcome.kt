package io.cloudx.sdk.internal.httpclient

/**
 * Outcome of a single host resolution.
 *
 * @property wireValue serialized form of the outcome.
 */
enum class ResolveOutcome(val wireValue: String) {
    /** Resolution succeeded. */
    ANSWERED("answered"),

    /** The host does not resolve. */
    NXDOMAIN("nxdomain"),

    /** The resolver did not answer in time. */
    TIMEOUT("timeout"),

    /** Resolution failed for another reason. */
    FAILED("failed"),

    /** The leg has no resolver to query. */
    UNAVAILABLE("unavailable"),
}
