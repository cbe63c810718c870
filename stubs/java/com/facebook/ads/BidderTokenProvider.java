/*
 * Stand-in for Meta Audience Network (an ad service, not served): hands out a bidder token for this
 * app, or null while the stand-in is told the network is unavailable.
 */
package com.facebook.ads;

import android.content.Context;
import java.util.UUID;

public class BidderTokenProvider {
    public static volatile boolean available = true;

    public static String getBidderToken(Context context) {
        if (!available) return null;
        return context.getPackageName() + ":" + UUID.randomUUID();
    }
}
