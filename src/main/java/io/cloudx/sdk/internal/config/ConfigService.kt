/*
 * Gets the Config for one app key and keeps the on-device cache in step with it. resolveConfig
 * first asks CachedConfigRepository for a cached config; if there is one, it is returned at once
 * while a live fetch runs on scope and its result goes to applyRefresh. With no cache, the fetch
 * is awaited: a success goes to applyLiveFetch, and an SDK_DISABLED failure wipes the cache. Every
 * fetch builds a fresh request through createConfigRequest that carries this instance's sessionId.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves the SDK config for an app key: a cached config (when the last one enabled caching) is
 * used at once and refreshed in the background; otherwise the config is fetched from
 * [CXDebugConfig.initServer]. A 204 (SDK disabled) wipes the cache.
 */
internal class ConfigService(
    private val context: Context,
    private val appKey: String,
    private val privacyService: PrivacyService,
    private val api: ConfigApi,
    private val repository: CachedConfigRepository,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("ConfigService"),
) {
    private val logger = CXLogger.forComponent("ConfigService")
    /**
     * Generated once per instance, so every request this service sends, background refreshes
     * included, carries the same session id.
     */
    private val sessionId = randomUUID()

    suspend fun resolveConfig(): CXResult<Config> {
        repository.readCachedConfig(appKey, SDK_VERSION)?.let { cached ->
            logger.i("Using cached config; refreshing in background")
            // The refresh is launched and not awaited, and its result, success or failure, goes
            // straight to applyRefresh. A failed refresh therefore never reaches the caller, who
            // already has the cached value.
            scope.launch { repository.applyRefresh(appKey, SDK_VERSION, fetch()) }
            return CXResult.Success(cached)
        }
        val fetched = fetch()
        // Only SDK_DISABLED wipes the cache. Other failures leave any stored config in place and
        // are returned unchanged.
        when (fetched) {
            is CXResult.Success -> repository.applyLiveFetch(appKey, SDK_VERSION, fetched.value)
            is CXResult.Failure -> if (fetched.error.code == CloudXErrorCode.SDK_DISABLED) repository.wipe()
        }
        return fetched
    }

    fun wipeCache() = repository.wipe()

    private suspend fun fetch(): CXResult<Config> {
        // forceTestMode is read from CXDebugConfig at each fetch, so a change to it affects the
        // next request, including a background refresh.
        val request = createConfigRequest(
            context = context,
            sessionId = sessionId,
            forceTestMode = CXDebugConfig.forceTestMode,
            privacyService = privacyService,
        )
        return api.fetchConfig(appKey, request)
    }

    companion object {
        /**
         * Wires in the production ConfigApi and a CachedConfigRepository over the ConfigCacheStore
         * for this context, and uses the default IO scope.
         */
        fun create(
            context: Context,
            appKey: String,
            accountId: String?,
            privacyService: PrivacyService,
            clock: TrustedClock,
        ): ConfigService = ConfigService(
            context, appKey, privacyService, ConfigApi(context),
            CachedConfigRepository(ConfigCacheStore.instance(context)),
        )
    }
}

/** The config request body. */
internal fun toJson(request: ConfigRequest): String = JSONObject()
    .put("id", request.id)
    .put("sdk", request.sdk.toJson())
    .put("privacy", request.privacy.toJson())
    .put("adapterMetadata", JSONArray(request.adapterMetadata.map { it.toJsonObject() }))
    .putOpt("forceTestMode", request.forceTestMode)
    .toString()
