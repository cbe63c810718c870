package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.privacy.PrivacyForwarder
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/**
 * Flushes uncommitted fills through [AdUnitCoordinators].
 *
 * ## Flush triggers
 * - **Activity destroyed**: only fills whose [originatingActivity][FillEntry.originatingActivity]
 *   is the destroyed instance, via [AdUnitCoordinators.flushUncommittedForActivity].
 * - **`onTrimMemory(level ≥ TRIM_MEMORY_RUNNING_LOW)`**: all uncommitted fills (reason "memory").
 * - **`onLowMemory()`**: delegates to [ComponentCallbacks2.onTrimMemory] with
 *   [ComponentCallbacks2.TRIM_MEMORY_COMPLETE].
 *
 * ## Privacy-change triggers
 * - A key in [PrivacyForwarder.IAB_PRIVACY_KEYS] changed in [iabSharedPrefs].
 * - A change of [ManualPrivacyState].
 */
internal class FillInventoryFlushHooks(
    context: Context,
    private val iabSharedPrefs: SharedPreferences = createIabSharedPreferences(context),
) {

    /**
     * The application context is used so these hooks never keep the caller's Activity alive.
     * Registration and unregistration also go to the same object.
     */
    private val appContext = context.applicationContext
    private val logger: CloudXLogger = CXLogger.forComponent("FillInventoryFlushHooks")

    fun start() {
        // If the context is not an Application, activity-destroy flushing is skipped. Memory and
        // privacy triggers are still registered.
        val app = appContext as? Application
        app?.registerActivityLifecycleCallbacks(activityCallbacks)
        appContext.registerComponentCallbacks(componentCallbacks)
        // SharedPreferences holds change listeners weakly. Keeping spListener in a field keeps it
        // reachable while these hooks live.
        iabSharedPrefs.registerOnSharedPreferenceChangeListener(spListener)
        ManualPrivacyState.addOnChangedListener(manualListener)
        logger.d("Started")
    }

    /**
     * Removal needs the same listener instances passed to start, which is why each one is held in
     * a field.
     */
    fun stop() {
        val app = appContext as? Application
        app?.unregisterActivityLifecycleCallbacks(activityCallbacks)
        appContext.unregisterComponentCallbacks(componentCallbacks)
        iabSharedPrefs.unregisterOnSharedPreferenceChangeListener(spListener)
        ManualPrivacyState.removeOnChangedListener(manualListener)
        logger.d("Stopped")
    }

    // Activity lifecycle: flush only fills that originated in the destroyed Activity.
    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(activity: Activity) {
            // Only fills whose originatingActivity is the destroyed instance are flushed.
            AdUnitCoordinators.flushUncommittedForActivity(activity)
        }
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    // Memory pressure (TRIM_MEMORY_RUNNING_LOW = 10).
    private val componentCallbacks = object : ComponentCallbacks2 {
        override fun onTrimMemory(level: Int) {
            // The level is compared with the local constant 10. For example, 80
            // (TRIM_MEMORY_COMPLETE, sent by onLowMemory) flushes, while 5 does not.
            if (level >= TRIM_MEMORY_RUNNING_LOW) {
                logger.i("onTrimMemory($level) — flushing uncommitted fills")
                AdUnitCoordinators.flushAll(reason = "memory")
            }
        }

        // onLowMemory() delegates to the same path.
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onLowMemory() = onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)

        override fun onConfigurationChanged(newConfig: Configuration) {}
    }

    // IAB privacy value changes.
    private val spListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in PrivacyForwarder.IAB_PRIVACY_KEYS) {
            // Only keys in IAB_PRIVACY_KEYS get here. A null key, which newer Android versions
            // send on clear(), never matches, so clearing the file does not flush.
            logger.i("IAB privacy key changed: $key — flushing uncommitted fills")
            AdUnitCoordinators.flushAll(reason = "privacy_change")
        }
    }

    // Manual privacy state changes.
    private val manualListener: () -> Unit = {
        logger.i("Manual privacy state changed — flushing uncommitted fills")
        AdUnitCoordinators.flushAll(reason = "privacy_change")
    }

    companion object {
        // Same value as ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW.
        private const val TRIM_MEMORY_RUNNING_LOW = 10
    }
}
