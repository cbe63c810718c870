/*
 * Keeps at most one document-start script registration and removes the previous one before storing
 * a replacement.
 */
package io.cloudx.sdk.internal.renderer.mraid

import androidx.annotation.VisibleForTesting

@VisibleForTesting
internal class DocumentStartScriptRegistry {
    private var registration: DocumentStartScriptRegistration? = null

    fun replace(newRegistration: DocumentStartScriptRegistration) {
        remove()
        registration = newRegistration
    }

    fun remove() {
        // The finally clears the field even if remove throws, so the registry drops that
        // registration either way.
        try {
            registration?.remove()
        } finally {
            registration = null
        }
    }
}
