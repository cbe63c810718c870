/* Stand-in for the Mintegral SDK (see out/MBridgeSDKFactory). */
package com.mbridge.msdk.mbbid.out;

public class BidConstants {
    public static final String BID_FILTER_VALUE_AD_TYPE_SPLASH = "splash";
    public static final String BID_FILTER_VALUE_AD_TYPE_INTERSTITIAL_VIDEO = "interstitial_video";
    public static final String BID_FILTER_VALUE_AD_TYPE_REWARD_VIDEO = "reward_video";
    public static final String BID_FILTER_VALUE_AD_TYPE_BANNER = "banner";
    public static final String BID_FILTER_VALUE_AD_TYPE_NATIVE = "native";
}
