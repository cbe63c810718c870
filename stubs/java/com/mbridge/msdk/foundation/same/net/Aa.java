/* Stand-in for the Mintegral SDK (an ad service, not served): takes the channel code it is given. */
package com.mbridge.msdk.foundation.same.net;

public class Aa {
    private static void b(String code) {}
}
