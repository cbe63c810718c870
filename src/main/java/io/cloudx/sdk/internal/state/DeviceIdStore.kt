/*
 * Saves small string and boolean values as one file per key in a single directory. The companion
 * gives one shared instance, placed under the app's noBackupFilesDir, which Android leaves out of
 * automatic backup.
 */
package io.cloudx.sdk.internal.state

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import java.io.File

internal class DeviceIdStore(private val dir: File) {

    private fun file(name: String) = File(dir, name)

    fun getString(key: String): String? =
        file(key).takeIf { it.exists() }?.readText()?.takeIf { it.isNotEmpty() }

    /**
     * A null value writes an empty file, so afterwards getString returns null while contains
     * returns true.
     */
    fun putString(key: String, value: String?) {
        ensureDir()
        file(key).writeText(value.orEmpty())
    }

    fun contains(key: String): Boolean = file(key).exists()

    /**
     * Only the exact text "true" or "false" parses, so "True" or an empty file yields the default.
     */
    fun getBoolean(key: String, default: Boolean): Boolean =
        file(key).takeIf { it.exists() }?.readText()?.toBooleanStrictOrNull() ?: default

    fun putBoolean(key: String, value: Boolean) {
        ensureDir()
        file(key).writeText(value.toString())
    }

    private fun ensureDir() {
        if (!dir.exists()) dir.mkdirs()
    }

    internal companion object {
        private val singleton = ContextSingleton { context ->
            DeviceIdStore(File(context.applicationContext.noBackupFilesDir, "cloudx_device_ids"))
        }

        fun instance(context: Context): DeviceIdStore = singleton.get(context)
    }
}
