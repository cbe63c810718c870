package io.cloudx.sdk.internal.httpclient

/**
 * Coarse route classification for a returned address.
 *
 * Severity order (see [BidderReachability]): a host that resolves to both a blackhole
 * (`UNSPECIFIED` / `LOOPBACK`) and a private address classifies as the blackhole.
 * `UNSPECIFIED` and `LOOPBACK` share a severity tier; the first one in iteration order
 * wins the tie.
 */
enum class AddressClass(val wireValue: String) {
    /** A globally routable address. The normal answer. */
    PUBLIC("public"),
    /** `127/8`, `::1`. */
    LOOPBACK("loopback"),
    /** `0.0.0.0/8`, `::` — a null route. An empty answer classifies NXDOMAIN, not this. */
    UNSPECIFIED("unspecified"),
    /** Site-local (RFC1918 `10/8`, `172.16/12`, `192.168/16`) or link-local. */
    PRIVATE("private"),
}
