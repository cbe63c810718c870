package io.cloudx.sdk

import android.content.Context
import androidx.startup.Initializer
import io.cloudx.sdk.internal.CXDeviceSignalWarmUp
import io.cloudx.sdk.internal.CXProcessStart
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient

/**
 * Startup initializer that records the process start and runs the SDK's device-signal warm-up.
 */
class CloudXStartupInitializer : Initializer<Unit> {

    /**
     * Process start is touched first, before any warm-up work. The application context is used so
     * that work does not keep the given context.
     */
    override fun create(context: Context) {
        CXProcessStart.touch()
        val appContext = context.applicationContext
        CXDeviceSignalWarmUp.warmAll(appContext)
        // Warm a connection to the unified host.
        CloudXHttpClient.prewarmUnifiedHost(appContext)
    }

    /**
     * An empty list means nothing has to be initialized before this.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
