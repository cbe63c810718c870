/* Stand-in for the Mintegral SDK (see MBridgeSDKFactory). */
package com.mbridge.msdk.out;

public interface MBSplashShowListener {
    void onShowSuccessed(MBridgeIds ids);
    void onShowFailed(MBridgeIds ids, String reason);
    void onDismiss(MBridgeIds ids, int dismissType);
    void onAdClicked(MBridgeIds ids);
    void onAdTick(MBridgeIds ids, long millisUntilFinished);
    void onZoomOutPlayStart(MBridgeIds ids);
    void onZoomOutPlayFinish(MBridgeIds ids);
}
