/* Stand-in for the Mintegral SDK (an ad service, not served); see out/MBridgeSDKFactory. */
package com.mbridge.msdk;

public class MBridgeConstans {
    public static boolean DEBUG = false;
}
