/*
 * Collects the host app's package name, label and version name once, when first read. It serves
 * them as JSON with the keys bundle, name and ver.
 */
package io.cloudx.sdk.internal.appinfo

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import org.json.JSONObject

/** The host app's package, name and version. */
internal data class AppInfo(val bundle: String, val name: String, val version: String) {
    fun toJson(): JSONObject = JSONObject().put("bundle", bundle).put("name", name).put("ver", version)
}

internal class AppInfoProvider(private val context: Context) {
    /**
     * This is computed on first access only. A failed version or label lookup leaves that field as
     * an empty string rather than throwing, and the package name is always filled in.
     */
    val appInfo: AppInfo by lazy {
        val pm = context.packageManager
        val pkg = context.packageName
        val version = runCatching { pm.getPackageInfo(pkg, 0).versionName }.getOrNull().orEmpty()
        val name = runCatching { context.applicationInfo.loadLabel(pm).toString() }.getOrNull().orEmpty()
        AppInfo(pkg, name, version)
    }

    /**
     * Reading appInfo forces the package manager lookups to run now, so later readers get the
     * cached value and do not wait for them.
     */
    fun warmUp() {
        appInfo
    }

    companion object {
        private val singleton = ContextSingleton { AppInfoProvider(it) }
        fun instance(context: Context): AppInfoProvider = singleton.get(context)
    }
}
