package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult

/**
 * Cache-aside coordinator for config. Its only mutable state is a write counter; every read is a
 * fresh disk lookup.
 */
internal class CachedConfigRepository(private val cacheStore: ConfigCacheStore) {

    /**
     * Serializes wipes and writes. Disk reads in readCachedConfig run outside this lock.
     */
    private val cacheLock = Any()

    /** Incremented under cacheLock on every cache write. */
    private var cacheGeneration = 0L

    /** Returns the cached config, or null when there is none or caching is disabled. */
    suspend fun readCachedConfig(appKey: String, sdkVersion: String): Config? {
        val generation = synchronized(cacheLock) { cacheGeneration }
        val body = cacheStore.read(appKey, sdkVersion) ?: return null
        return when (val result = jsonToConfig(body)) {
            is CXResult.Success -> {
                // A cached config that turns caching off is wiped, so it is never served again.
                if (result.value.deviceConfig.cachedInitEnabled) {
                    result.value
                } else {
                    wipeIfUnchanged(generation)
                    null
                }
            }
            is CXResult.Failure -> {
                // An unparseable cached body is wiped rather than retried on every read.
                wipeIfUnchanged(generation)
                null
            }
        }
    }

    /**
     * Reconciles a freshly fetched config with the on-disk cache. Returns the fetched config on
     * success, or null when the refresh is stale or the fetch failed.
     */
    fun applyRefresh(
        appKey: String,
        sdkVersion: String,
        fetched: CXResult<Config>,
        isStale: () -> Boolean = { false },
    ): Config? = synchronized(cacheLock) {
        // Staleness is checked inside the lock, so a superseded refresh cannot overwrite or wipe
        // after a newer one.
        if (isStale()) return null
        when (fetched) {
            is CXResult.Success -> applyFreshConfig(appKey, sdkVersion, fetched.value, wipeIfOff = true)
            is CXResult.Failure -> {
                // Fetch failure leaves the cache untouched, except SDK_DISABLED, which wipes it.
                if (fetched.error.code == CloudXErrorCode.SDK_DISABLED) {
                    cacheStore.wipe()
                }
                null
            }
        }
    }

    /** Caches a live-fetched config; never wipes when caching is off. */
    fun applyLiveFetch(appKey: String, sdkVersion: String, config: Config) {
        // With caching off, a live fetch leaves any existing cache in place.
        synchronized(cacheLock) { applyFreshConfig(appKey, sdkVersion, config, wipeIfOff = false) }
    }

    fun wipe() {
        synchronized(cacheLock) { cacheStore.wipe() }
    }

    private fun applyFreshConfig(
        appKey: String,
        sdkVersion: String,
        config: Config,
        wipeIfOff: Boolean,
    ): Config {
        // A config without rawJson is never persisted, even with caching on.
        if (config.deviceConfig.cachedInitEnabled && config.respJsonStr != null) {
            // Persist the raw server JSON verbatim.
            cacheStore.write(appKey, sdkVersion, config.respJsonStr)
            cacheGeneration++
        } else if (wipeIfOff) {
            cacheStore.wipe()
        }
        return config
    }

    private fun wipeIfUnchanged(generation: Long) {
        synchronized(cacheLock) {
            if (generation == cacheGeneration) cacheStore.wipe()
        }
    }
}
