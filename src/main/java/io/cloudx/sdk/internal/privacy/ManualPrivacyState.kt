/*
 * Keeps manually set consent and do-not-sell flags in one process-wide object, and runs a single
 * callback plus registered listeners each time either flag is assigned.
 */
package io.cloudx.sdk.internal.privacy

/**
 * Tiny in-process holder for manually-set privacy flags.
 */
internal object ManualPrivacyState {
    private val onChangedListeners = mutableListOf<() -> Unit>()

    @Volatile var hasUserConsent: Boolean? = null
        set(value) { field = value; notifyChanged() }

    @Volatile var isDoNotSell: Boolean? = null
        set(value) { field = value; notifyChanged() }

    @Volatile var onChanged: (() -> Unit)? = null

    fun addOnChangedListener(listener: () -> Unit) {
        synchronized(onChangedListeners) {
            // Duplicates are skipped, so each listener runs once per change.
            if (!onChangedListeners.contains(listener)) {
                onChangedListeners.add(listener)
            }
        }
    }

    fun removeOnChangedListener(listener: () -> Unit) {
        synchronized(onChangedListeners) {
            onChangedListeners.remove(listener)
        }
    }

    private fun notifyChanged() {
        onChanged?.invoke()

        // Listeners are copied under the lock and run outside it, so a listener can add or remove
        // listeners without changing the list being iterated.
        val listeners = synchronized(onChangedListeners) {
            onChangedListeners.toList()
        }
        listeners.forEach { it.invoke() }
    }

    fun clear() {
        onChanged = null
        synchronized(onChangedListeners) {
            onChangedListeners.clear()
        }
        // Callbacks are dropped before the flags are reset, so this reset notifies no one.
        hasUserConsent = null
        isDoNotSell = null
    }
}
