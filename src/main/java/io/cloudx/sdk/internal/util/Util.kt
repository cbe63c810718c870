package io.cloudx.sdk.internal.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import io.cloudx.sdk.CloudXLogger
import java.util.UUID
import kotlin.math.roundToInt

internal fun randomUUID(): String = UUID.randomUUID().toString()

internal fun Int.pxToDp(density: Float): Int = if (density > 0f) (this / density).roundToInt() else this

/** The default shared preferences, where CMPs store the IAB consent keys. */
@Suppress("DEPRECATION")
internal fun createIabSharedPreferences(context: Context): SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(context.applicationContext)

internal fun Map<String, String>.toBundle(): Bundle = Bundle().also { b -> forEach { (k, v) -> b.putString(k, v) } }

/** True (and logged) when [isDestroyed]: the caller then skips [operation]. */
internal fun guardDestroyed(isDestroyed: Boolean, logger: CloudXLogger, operation: String): Boolean {
    if (isDestroyed) logger.w("$operation() called after destroy(); ignored")
    return isDestroyed
}
