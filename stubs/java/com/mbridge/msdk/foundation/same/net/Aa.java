/* Stand-in for the Mintegral SDK (an ad service, not served): keeps the channel code it is given. */
package com.mbridge.msdk.foundation.same.net;

public class Aa {
    private static volatile String channelCode;

    private static void b(String code) {
        channelCode = code;
    }

    public static String channelCode() {
        return channelCode;
    }
}
