/*
 * CloudX.initialize calls one of these once per call, from its coroutine scope.
 */
package io.cloudx.sdk

/** Result of [CloudX.initialize]. */
interface CloudXInitializationListener {
    fun onInitialized()
    fun onInitializationFailed(error: CloudXError)
}
