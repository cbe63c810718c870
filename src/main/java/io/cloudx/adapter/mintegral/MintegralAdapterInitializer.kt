/*
 * Reports Mintegral SDK readiness: true if the Initializer flag is set or the plugin status is
 * COMPLETED, and any Throwable raised while checking counts as not ready.
 */
package io.cloudx.adapter.mintegral

import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.out.MBridgeSDKFactory

fun mbridgeStatusCompleted(sdk: MBridgeSDK? = null): Boolean =
    try {
        (sdk ?: MBridgeSDKFactory.getMBridgeSDK()).status ==
                MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED
    } catch (e: Throwable) {
        false
    }

fun isMintegralSdkInitialized(): Boolean {
    return Initializer.initialized.get() ||
            mbridgeStatusCompleted()
}
