package io.cloudx.adapter.mintegral

import com.mbridge.msdk.MBridgeSDK

/**
 * Probe over the Mintegral SDK's initialization state.
 *
 * A `null` answer means the state could not be determined.
 */
interface MintegralForeignInitProbe {
    /**
     * Whether an initialization of [sdk] is currently in flight,
     * or `null` when this cannot be determined.
     */
    fun isInitInFlight(sdk: MBridgeSDK): Boolean?

    /**
     * Whether [sdk] has been initialized, or `null` when this
     * cannot be determined.
     */
    fun isSdkInited(sdk: MBridgeSDK): Boolean?
}
