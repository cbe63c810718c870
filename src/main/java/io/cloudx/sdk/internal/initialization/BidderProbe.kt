/*
 * Passes the reachability store and the per-network probe host lists to the initialization
 * service's probe, returning once that call returns.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.httpclient.BidderReachabilityStore

internal suspend fun bidderProbe(
    initializationService: InitializationService,
    bidderReachabilityStore: BidderReachabilityStore,
    bidderProbeHosts: Map<AdNetwork, List<String>>,
) {
    initializationService.runProbe(bidderReachabilityStore, bidderProbeHosts)
}
