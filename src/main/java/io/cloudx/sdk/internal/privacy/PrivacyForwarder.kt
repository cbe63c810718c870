/*
 * Gathers the current privacy signals into one snapshot and pushes it to every ad network adapter
 * and plugin mediator privacy handler. Handlers come from the constructor or are loaded by class
 * name on first use. A push resolves consent and do-not-sell once, then calls all handlers
 * concurrently on the dispatcher and waits for them all. Pushes start in three ways: pushPrivacy
 * blocks the caller, while IAB SharedPreferences edits and ManualPrivacyState changes launch one
 * in listenerScope. Those two triggers only work between startListening and stopListening.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyHandler
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.initialization.AdapterObjectLoader
import io.cloudx.sdk.internal.mediator.MediatorObjectLoader
import io.cloudx.sdk.internal.mediator.MediatorParamsFactory
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.createIabSharedPreferences
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyHandler
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Forwards privacy state to all adapters by:
 * - Discovering adapter [CloudXAdapterPrivacyHandler]s at runtime via reflection
 * - Discovering mediator [CloudXMediatorPrivacyHandler]s for plugin mediators via reflection
 * - Collecting privacy from CloudX sources (manual state, IAB SharedPreferences)
 * - Pushing to all handlers in parallel via [updatePrivacySettings]
 *
 * Listens for IAB SharedPreferences changes and dispatches them automatically.
 * Manual privacy changes trigger re-dispatch via [ManualPrivacyState.onChanged].
 */
internal class PrivacyForwarder(
    private val context: Context,
    private val iabSharedPrefs: SharedPreferences = createIabSharedPreferences(context),
    private val tcfProvider: TCFProvider = TCFProvider.instance(context),
    private val usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    private val gppProvider: GPPProvider = GPPProvider.instance(context),
    private val tracker: MetricsTelemetryTracker,
    private val mediatorNames: Set<String> = emptySet(),
    adapterHandlers: Map<AdNetwork, CloudXAdapterPrivacyHandler>? = null,
    mediatorHandlers: Map<String, CloudXMediatorPrivacyHandler>? = null,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val listenerScope: CoroutineScope = ThreadUtils.createIOScope("PrivacyForwarder"),
) {

    private val logger: CloudXLogger = CXLogger.forComponent("PrivacyForwarder")

    /**
     * Adapter handlers, either supplied or discovered via reflection from adapter classes.
     */
    private val adapterHandlers: Map<AdNetwork, CloudXAdapterPrivacyHandler> by lazy {
        // Lazy, so reflection runs on first access, which is the first push, not at construction.
        // A supplied map is used as is, even when empty, and then discovery never runs.
        adapterHandlers ?: discoverAdapterHandlers()
    }

    /**
     * Mediator handlers, either supplied or discovered via reflection from mediator classes.
     */
    private val mediatorHandlers: Map<String, CloudXMediatorPrivacyHandler> by lazy {
        // Uses the same rule as adapterHandlers: a supplied map skips discovery, and only the
        // mediators named in mediatorNames are looked up.
        mediatorHandlers ?: discoverMediatorHandlers()
    }

    /**
     * Kept in a field because SharedPreferences holds its listeners weakly, so a lambda passed
     * inline could be collected. Writes to keys outside IAB_PRIVACY_KEYS are ignored, and so is a
     * null key.
     */
    private val spListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in IAB_PRIVACY_KEYS) {
            logger.d("IAB privacy key changed: $key — pushing privacy")
            pushPrivacyAsync()
        }
    }

    // ── Push ──────────────────────────────────────────────────────────

    /**
     * Collects privacy settings and pushes to all handlers.
     * Blocks the calling thread. Prefer calling from a background thread.
     */
    fun pushPrivacy() {
        // Returns only after every handler call has finished. Handler failures are logged inside
        // pushToAllHandlers and never reach the caller.
        runBlocking { pushToAllHandlers() }
    }

    private fun pushPrivacyAsync() {
        // Fire-and-forget: the trigger returns at once. After stopListening cancels listenerScope,
        // pushes launched here do not run.
        listenerScope.launch { pushToAllHandlers() }
    }

    /**
     * The settings are built once per push, so every handler gets the same snapshot. It carries
     * both the resolved values and the raw manual values, so a handler can tell which one the user
     * set directly.
     */
    private suspend fun pushToAllHandlers() = coroutineScope {
        val settings = CXPrivacySettings(
            hasUserConsent = resolveHasUserConsent(),
            isDoNotSell = resolveIsDoNotSell(),
            manualHasUserConsent = ManualPrivacyState.hasUserConsent,
            manualIsDoNotSell = ManualPrivacyState.isDoNotSell,
        )

        logger.d("Pushing privacy to ${adapterHandlers.size} adapters and ${mediatorHandlers.size} mediators: $settings")

        // Execute all handler updates in parallel
        val adapterJobs = adapterHandlers.map { (network, handler) ->
            async(dispatcher) {
                // Each call catches its own errors, so one failing handler cannot cancel its
                // siblings in this coroutineScope. LinkageError is caught on its own because it is
                // an Error, not an Exception; an example is a handler whose dependency classes are
                // missing at runtime.
                try {
                    val params = AdapterParamsFactory.createPrivacyParams(context, settings, "${network}PrivacyHandler")
                    handler.updatePrivacySettings(params)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: LinkageError) {
                    logger.e("Failed to update privacy for $network", e)
                } catch (e: Exception) {
                    logger.e("Failed to update privacy for $network", e)
                }
            }
        }

        // Mediators are handled the same way as adapters, with params built by
        // MediatorParamsFactory. Both job lists are awaited together, so the push ends when the
        // slowest handler finishes.
        val mediatorJobs = mediatorHandlers.map { (mediatorName, handler) ->
            async(dispatcher) {
                try {
                    val params = MediatorParamsFactory.createPrivacyParams(context, settings, "${mediatorName}PrivacyHandler")
                    handler.updatePrivacySettings(params)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: LinkageError) {
                    logger.e("Failed to update privacy for $mediatorName mediator", e)
                } catch (e: Exception) {
                    logger.e("Failed to update privacy for $mediatorName mediator", e)
                }
            }
        }

        // Wait for all jobs to complete
        (adapterJobs + mediatorJobs).awaitAll()
    }

    // ── Listeners ─────────────────────────────────────────────────────

    fun startListening(){
        // Call this once the forwarder is ready; nothing is pushed automatically until then.
        iabSharedPrefs.registerOnSharedPreferenceChangeListener(spListener)
        // onChanged holds a single callback, so this replaces whatever was set before.
        // stopListening clears it.
        ManualPrivacyState.onChanged = { pushPrivacyAsync() }
        logger.d("Started listening for privacy changes")
    }

    fun stopListening() {
        iabSharedPrefs.unregisterOnSharedPreferenceChangeListener(spListener)
        ManualPrivacyState.onChanged = null
        // Cancels any push still running from the listeners. Cancelling a scope is final, so later
        // async pushes from this instance are dropped.
        listenerScope.cancel()
        logger.d("Stopped listening for privacy changes")
    }

    // ── Resolvers ─────────────────────────────────────────────────────

    @VisibleForTesting
    internal fun resolveHasUserConsent(): Boolean? =
        resolveIabGdprConsent(tcfProvider, gppProvider)
            ?: ManualPrivacyState.hasUserConsent

    /**
     * The first source that gives an answer wins, and later sources are not read. For example, if
     * the US_CA section decodes, its result is returned even when the national section or the US
     * Privacy string would say otherwise. It returns null only when all four sources are absent.
     */
    @VisibleForTesting
    internal fun resolveIsDoNotSell(): Boolean? {
        // GPP is the preferred signal — check CA first, then national.
        // The first available section decides.
        gppProvider.decodeGpp(GppTarget.US_CA)?.let { return it.requiresPiiRemoval() }
        gppProvider.decodeGpp(GppTarget.US_NATIONAL)?.let { return it.requiresPiiRemoval() }
        // Fall back to IAB US Privacy string
        resolveIabUsPrivacyDoNotSell(usPrivacyProvider)?.let { return it }
        // Fall back to manual state
        return ManualPrivacyState.isDoNotSell
    }

    // ── Discovery ─────────────────────────────────────────────────────

    private fun discoverAdapterHandlers(): Map<AdNetwork, CloudXAdapterPrivacyHandler> {
        // Looks at every AdNetwork entry. Networks with no package prefix are skipped, and so are
        // networks whose class is missing or is not a CloudXAdapterPrivacyHandler. Only successful
        // loads become map entries.
        return AdNetwork.entries.mapNotNull { network ->
            val packagePrefix = network.toAdapterPackagePrefix() ?: return@mapNotNull null
            val className = "${packagePrefix}PrivacyHandler"
            val handler = AdapterObjectLoader.load(className, logger, tracker)?.let { it as? CloudXAdapterPrivacyHandler }
            if (handler != null) {
                logger.d("Discovered privacy handler for ${network.networkName}")
                network to handler
            } else {
                null
            }
        }.toMap()
    }

    /**
     * Discovers mediator privacy handlers via reflection.
     */
    private fun discoverMediatorHandlers(): Map<String, CloudXMediatorPrivacyHandler> {
        // Each name in mediatorNames is placed into a fixed class path. Names that fail to load,
        // or that load an object of another type, are dropped without an error beyond what the
        // loader reports.
        return mediatorNames.mapNotNull { mediatorName ->
            val className = "io.cloudx.mediator.$mediatorName.PrivacyHandler"
            val handler = MediatorObjectLoader.load(className, logger)?.let { it as? CloudXMediatorPrivacyHandler }
            if (handler != null) {
                logger.d("Discovered privacy handler for $mediatorName mediator")
                mediatorName to handler
            } else {
                null
            }
        }.toMap()
    }

    companion object {
        /**
         * IAB TCF/CCPA/GPP SharedPreferences keys that indicate privacy state changed.
         * Used to filter SharedPreferences change events.
         */
        internal val IAB_PRIVACY_KEYS = setOf(
            "IABTCF_TCString",
            "IABTCF_gdprApplies",
            "IABUSPrivacy_String",
            "IABGPP_HDR_GppString",
            "IABGPP_GppSID"
        )
    }
}
