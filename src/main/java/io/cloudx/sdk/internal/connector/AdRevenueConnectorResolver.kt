package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Discovers the optional ad-revenue connector artifacts (AppsFlyer / Adjust / Singular) and registers
 * them as global ad-revenue listeners. Each candidate is loaded on its own, so missing artifacts are skipped.
 */
internal object AdRevenueConnectorResolver {

    private val logger = CXLogger.forComponent("AdRevenueConnectorResolver")

    /**
     * Loads each candidate and registers it with [AdRevenueDispatcher] if it is a [CloudXAdRevenueListener].
     */

    fun resolveAndRegister(
        candidates: List<String> = DEFAULT_CANDIDATES,
        tracker: MetricsTelemetryTracker? = null,
    ) {
        // A candidate that fails to load, or whose object is not a CloudXAdRevenueListener, is
        // skipped quietly and the remaining names are still tried.
        candidates.forEach { name ->
            (AdapterObjectLoader.load(name, logger, tracker) as? CloudXAdRevenueListener)
                ?.also { instance ->
                    AdRevenueDispatcher.register(instance)
                    // Logged even when register ignored the instance as already present, since
                    // register matches by identity.
                    logger.i("Discovered ad-revenue connector: $name")
                }
        }
    }

    val DEFAULT_CANDIDATES = listOf(
        "io.cloudx.connector.appsflyer.Connector",
        "io.cloudx.connector.adjust.Connector",
        "io.cloudx.connector.singular.Connector",
    )
}
