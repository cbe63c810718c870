/*
 * Builds per-type factory maps for a set of mediator names by checking each mediator's metadata
 * and then loading classes by a conventional name. Each name goes through a metadata lookup, a
 * compatibility check, and then four loads. Each load adds an entry only when an object of the
 * expected type comes back. A rejected name adds nothing to any map, while an accepted one may end
 * up in some maps but not others. Loading goes through the injectable loadObject function, which
 * receives the resolver's logger.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.mediator.CloudXAppOpenMediatorFactory
import io.cloudx.sdk.mediator.CloudXInterstitialMediatorFactory
import io.cloudx.sdk.mediator.CloudXMediatorInitializer
import io.cloudx.sdk.mediator.CloudXRewardedMediatorFactory

/**
 * Resolves mediator factory instances by naming convention
 * ("io.cloudx.mediator.<name>.<Suffix>"), after checking each mediator's
 * metadata for compatibility with the SDK.
 *
 * Incompatible mediators are logged and skipped.
 */
internal class MediatorFactoryResolver(
    private val metadataResolver: MediatorMetadataResolver = MediatorMetadataResolver.instance,
    private val buildInfo: BuildInfoProvider = BuildInfoProvider(),
    private val loadObject: (String, CloudXLogger) -> Any? = MediatorObjectLoader::load,
) {
    private val logger = CXLogger.forComponent("MediatorFactoryResolver")

    /**
     * Resolves factories for the given mediator names.
     */
    fun resolveMediatorFactories(mediatorNames: Set<String>): MediatorFactories {
        // An empty set returns empty maps at once and skips the log line.
        if (mediatorNames.isEmpty()) {
            return MediatorFactories.empty()
        }

        // Sorting is only for the log, so the output does not depend on set iteration order.
        logger.i("Resolving mediator factories for: ${mediatorNames.sorted().joinToString()}")

        // These maps collect results across all names and are passed as they are to
        // MediatorFactories.
        val initializerMap = mutableMapOf<String, CloudXMediatorInitializer>()
        val appOpenMap = mutableMapOf<String, CloudXAppOpenMediatorFactory>()
        val interstitialMap = mutableMapOf<String, CloudXInterstitialMediatorFactory>()
        val rewardedMap = mutableMapOf<String, CloudXRewardedMediatorFactory>()

        for (mediatorName in mediatorNames) {
            val metadata = metadataResolver.metadataFor(mediatorName)

            // The first failing check decides the outcome. Its message is logged at error level,
            // and the name is skipped before any class load is tried.
            val compatibilityResult = checkCompatibility(mediatorName, metadata)
            if (compatibilityResult is CXResult.Failure) {
                logger.e(compatibilityResult.error.message)
                continue
            }

            // For example, the name "foo" gives the prefix "io.cloudx.mediator.foo.", so its
            // initializer is looked up as "io.cloudx.mediator.foo.Initializer".
            val fqnPrefix = "io.cloudx.mediator.$mediatorName."

            resolveFactory<CloudXMediatorInitializer>(fqnPrefix, "Initializer", mediatorName, initializerMap)
            resolveFactory<CloudXAppOpenMediatorFactory>(fqnPrefix, "AppOpenFactory", mediatorName, appOpenMap)
            resolveFactory<CloudXInterstitialMediatorFactory>(fqnPrefix, "InterstitialFactory", mediatorName, interstitialMap)
            resolveFactory<CloudXRewardedMediatorFactory>(fqnPrefix, "RewardedFactory", mediatorName, rewardedMap)

            // Shows which of the four maps got an entry for this name. A false means that load
            // returned null or an object of another type.
            logger.d(
                "Resolved $mediatorName mediator factories: " +
                "initializer=${initializerMap.containsKey(mediatorName)}, " +
                "appOpen=${appOpenMap.containsKey(mediatorName)}, " +
                "interstitial=${interstitialMap.containsKey(mediatorName)}, " +
                "rewarded=${rewardedMap.containsKey(mediatorName)}"
            )
        }

        return MediatorFactories(
            initializers = initializerMap,
            appOpens = appOpenMap,
            interstitials = interstitialMap,
            rewardedAds = rewardedMap,
        )
    }

    /**
     * Checks run in this order: missing metadata, exact mediator API version match, then minimum
     * SDK version code. For example, an SDK version code of 5 against a minimum of 6 fails, while
     * 6 against 6 passes because the test is strictly less-than.
     */
    private fun checkCompatibility(mediatorName: String, metadata: MediatorMetadata?): CXResult<Unit> {
        val error = when {
            metadata == null ->
                "$mediatorName mediator has no MetadataProvider, skipping incompatible module"
            // The versions must be equal, so a mismatch in either direction rejects the mediator.
            metadata.mediatorApiVersion != buildInfo.mediatorApiVersion ->
                "$mediatorName mediator API version (${metadata.mediatorApiVersion}) " +
                        "does not match SDK (${buildInfo.mediatorApiVersion}), skipping"
            // The comparison uses the numeric version codes, but the message shows the
            // minimumSdkVersion and sdkVersion values.
            buildInfo.sdkVersionCode < metadata.minimumSdkVersionCode ->
                "$mediatorName mediator requires CloudX SDK >= ${metadata.minimumSdkVersion}, " +
                        "current SDK is ${buildInfo.sdkVersion}, skipping"
            else -> return Unit.toSuccess()
        }
        // Every rejection uses the same MEDIATOR_INVALID_CONFIGURATION code; only the message
        // differs.
        return CloudXErrorCode.MEDIATOR_INVALID_CONFIGURATION.toFailure(error)
    }

    // Loaded objects that are missing or of the wrong type are skipped.
    private inline fun <reified T> resolveFactory(
        fqnPrefix: String,
        suffix: String,
        mediatorName: String,
        map: MutableMap<String, T>,
    ) {
        (loadObject(fqnPrefix + suffix, logger) as? T)?.let {
            // Each name is visited once because the input is a set, so an entry is never
            // overwritten within one call.
            map[mediatorName] = it
        }
    }
}
