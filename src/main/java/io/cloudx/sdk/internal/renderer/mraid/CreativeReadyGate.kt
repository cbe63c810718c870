/*
 * Gates a one-time ready signal: it can fire only after the renderer is prepared and the creative
 * load is ready, and only while it has not yet been sent.
 */
package io.cloudx.sdk.internal.renderer.mraid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Flags gating when `creativeReady` may fire for a renderer instance.
 */
internal class CreativeReadyGate {
    private var rendererPrepared = false
    private val _creativeReadySent = MutableStateFlow(false)
    val creativeReadySent: StateFlow<Boolean> = _creativeReadySent.asStateFlow()

    fun markRendererPrepared() {
        rendererPrepared = true
    }

    /**
     * Returns false once markCreativeReadySent has run, until reset clears both flags; for
     * example, prepared and load-ready but already sent gives false.
     */
    fun canFire(creativeLoadReady: Boolean): Boolean = rendererPrepared && creativeLoadReady && !_creativeReadySent.value

    fun markCreativeReadySent() {
        _creativeReadySent.value = true
    }

    fun reset() {
        rendererPrepared = false
        _creativeReadySent.value = false
    }
}
