/*
 * Groups the bidders keyed by ad network, the mediators and two boolean flags into one value with
 * data-class equality.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.AdNetwork

internal data class AppLovinInitializationConfig(
  val bidders: Map<AdNetwork, Config.Bidder>,
  val mediators: List<Config.Mediator>,
  val hasAppLovinModeConflict: Boolean,
  val suppressedUnreferencedOrchestratorMediator: Boolean,
)
