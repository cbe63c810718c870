/* Stand-in for the Mintegral SDK (see MBridgeSDKFactory). */
package com.mbridge.msdk.out;

public interface MBSplashLoadListener {
    void onLoadSuccessed(MBridgeIds ids, int adSourceType);
    void onLoadFailed(MBridgeIds ids, String reason, int adSourceType);
    void isSupportZoomOut(MBridgeIds ids, boolean supports);
}
