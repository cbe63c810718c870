package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ContextSingleton
import java.io.File
import org.json.JSONObject

/**
 * Single-file disk cache for the config body. The body is stored verbatim in an envelope together
 * with the appKey and sdkVersion it was fetched for; a mismatch on read wipes the cache.
 */
internal class ConfigCacheStore(private val dir: File) {

    private val logger: CloudXLogger = CXLogger.forComponent("ConfigCacheStore")

    /**
     * One fixed file name, so only one appKey and sdkVersion pair is cached at a time.
     */
    private fun file(): File = File(dir, "cloudx_config_cache")

    fun read(appKey: String, sdkVersion: String): String? {
        val f = file()
        if (!f.exists()) return null
        return try {
            val json = JSONObject(f.readText())

            if (json.optString(KEY_APP_KEY) != appKey) {
                // Cached for a different app key.
                wipe()
                return null
            }
            // An SDK version change invalidates the cache, so a body is never parsed by a
            // different version.
            if (json.optString(KEY_SDK_VERSION) != sdkVersion) {
                wipe()
                return null
            }
            // A missing or empty body is a miss but does not wipe the file.
            json.optString(KEY_BODY).ifEmpty { null }
        } catch (e: Exception) {
            // Corrupt JSON or an I/O error wipes the file, so the next read starts clean.
            logger.w("Failed to read config cache; wiping and treating as miss", e)
            wipe()
            null
        }
    }

    fun write(appKey: String, sdkVersion: String, rawJson: String) {
        // Write failures are only logged; callers get no error and keep the in-memory config.
        ensureDir()
        try {
            val envelope = JSONObject().apply {
                put(KEY_APP_KEY, appKey)
                put(KEY_SDK_VERSION, sdkVersion)
                // Raw server JSON, stored verbatim.
                put(KEY_BODY, rawJson)
            }
            // Plain, non-atomic overwrite of the cache file.
            file().writeText(envelope.toString())
        } catch (e: Exception) {
            logger.w("Failed to write config cache", e)
        }
    }

    fun wipe() {
        try {
            file().delete()
        } catch (e: Exception) {
            logger.w("Failed to wipe config cache", e)
        }
    }

    private fun ensureDir() {
        if (!dir.exists()) dir.mkdirs()
    }

    companion object {
        private const val KEY_APP_KEY = "appKey"
        private const val KEY_SDK_VERSION = "sdkVersion"
        private const val KEY_BODY = "body"

        /**
         * noBackupFilesDir keeps the cache out of Android auto backup.
         */
        private val singleton = ContextSingleton { context ->
            ConfigCacheStore(File(context.applicationContext.noBackupFilesDir, "cloudx_config_cache_dir"))
        }

        fun instance(context: Context): ConfigCacheStore = singleton.get(context)
    }
}
