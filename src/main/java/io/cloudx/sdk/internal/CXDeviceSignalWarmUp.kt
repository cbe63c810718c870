/*
 * Warms up device and app signal providers in the background on a small dedicated thread pool.
 * warmAll launches one coroutine per provider into a shared scope built on that pool.
 * cancelPending stops whichever of those coroutines are still queued or running. It leaves the
 * scope itself active, so warmAll can be called again afterwards.
 */
package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.deviceinfo.MobileCarrierProvider
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.WebViewInfoProvider
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object CXDeviceSignalWarmUp {
    private const val WARM_UP_THREADS = 4
    private const val KEEP_ALIVE_SECONDS = 10L

    /**
     * Core and maximum size are both four and the queue is unbounded, so at most four providers
     * run at once while the rest wait. The threads are daemons, and allowCoreThreadTimeOut lets
     * even core threads exit after ten idle seconds, leaving no threads alive between warm-ups.
     */
    private val warmUpDispatcher: CoroutineDispatcher = run {
        val executor = ThreadPoolExecutor(
            WARM_UP_THREADS,
            WARM_UP_THREADS,
            KEEP_ALIVE_SECONDS,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
        ) { runnable ->
            Thread(runnable, "CXSdkWarmUp").apply { isDaemon = true }
        }.apply {
            allowCoreThreadTimeOut(true)
        }
        executor.asCoroutineDispatcher()
    }

    private val warmUpScope: CoroutineScope = ThreadUtils.createScope("CXSdkWarmUp", warmUpDispatcher)

    fun warmAll(appContext: Context) {
        // Each provider gets its own coroutine, so the seven warm-ups run independently rather
        // than one after another.
        warmUpScope.launch { UserAgentProvider.instance(appContext).warmUp() }
        warmUpScope.launch { WebViewInfoProvider.instance(appContext).warmUp() }
        warmUpScope.launch { AdvertisingIdProvider.instance(appContext).warmUp() }
        warmUpScope.launch { AppSetIdProvider.instance(appContext).warmUp() }
        warmUpScope.launch { MobileCarrierProvider.instance(appContext).warmUp() }
        warmUpScope.launch { AppInfoProvider.instance(appContext).warmUp() }
        warmUpScope.launch { InstallIdProvider.instance(appContext).warmUp() }
    }

    /**
     * Cancels only the coroutines launched so far; the scope's own job stays active.
     */
    fun cancelPending() {
        warmUpScope.coroutineContext.cancelChildren()
    }
}
