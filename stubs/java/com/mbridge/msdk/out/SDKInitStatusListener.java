/* Stand-in for the Mintegral SDK (see MBridgeSDKFactory). */
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {
    void onInitSuccess();

    void onInitFail(String errorMsg);
}
