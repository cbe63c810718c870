package io.cloudx.adapter.mintegral

import com.mbridge.msdk.MBridgeSDK

/**
 * The probe over the public Mintegral API: it shows whether the SDK has finished initializing, but
 * not whether someone else's init is in flight.
 */
internal class DefaultMintegralForeignInitProbe : MintegralForeignInitProbe {
    override fun isInitInFlight(sdk: MBridgeSDK): Boolean? = null

    override fun isSdkInited(sdk: MBridgeSDK): Boolean? =
        sdk.status == MBridgeSDK.PLUGIN_LOAD_STATUS.COMPLETED
}
