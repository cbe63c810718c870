/*
 * Callbacks an MRAID manager raises: readiness, content errors, URL opens, close requests and
 * orientation properties.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal interface MraidManagerListener {
    fun onMraidReady()
    fun onMraidContentError(errorType: String, url: String, errorInfo: String)
    fun onMraidOpenUrl(url: String)
    fun onMraidClose()
    fun onMraidOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String)
}
