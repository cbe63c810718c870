/*
 * Holds one process-wide PreloaderRegistry reference that any thread can replace or clear.
 */
package io.cloudx.adapter.googlewaterfall

import io.cloudx.adapter.googlecommon.PreloaderRegistry

internal object PreloaderHolder {
    @Volatile private var current: PreloaderRegistry? = null

    fun set(current: PreloaderRegistry?) {
        this.current = current
    }

    fun get(): PreloaderRegistry? = current
}
