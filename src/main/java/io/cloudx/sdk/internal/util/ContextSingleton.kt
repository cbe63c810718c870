/*
 * Lazily builds and caches an instance from the application context, with double-checked locking
 * around the first creation.
 */
package io.cloudx.sdk.internal.util

import android.content.Context

internal class ContextSingleton<T>(private val factory: (Context) -> T) {

    @Volatile
    private var instance: T? = null

    fun get(context: Context): T {
        return instance ?: synchronized(this) {
            instance ?: factory(context.applicationContext).also { instance = it }
        }
    }
}
