/* Stand-in for the Mintegral SDK (see out/MBridgeSDKFactory): constructed only. */
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;

public class MBBidNewInterstitialHandler {
    public MBBidNewInterstitialHandler(Context context, String placementId, String unitId) {}
}
