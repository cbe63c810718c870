package io.cloudx.sdk.internal.renderer.mraid

import androidx.webkit.ScriptHandler

/** The document-start scripts installed for one load; [remove] takes them all out again. */
internal class DocumentStartScriptRegistration(private val handlers: List<ScriptHandler>) {
    fun remove() {
        var failure: Throwable? = null
        handlers.forEach { handler -> runCatching { handler.remove() }.onFailure { failure = failure ?: it } }
        failure?.let { throw it }
    }
}
