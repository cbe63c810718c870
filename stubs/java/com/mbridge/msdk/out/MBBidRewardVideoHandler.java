/* Stand-in for the Mintegral SDK (see MBridgeSDKFactory): constructed only. */
package com.mbridge.msdk.out;

import android.content.Context;

public class MBBidRewardVideoHandler {
    public MBBidRewardVideoHandler(Context context, String placementId, String unitId) {}
}
