/*
 * Stand-in for the Vungle/Liftoff SDK (an ad service, not served). init succeeds for a non-blank app
 * id unless initErrorCode is set; each ad load fills, or fails with loadErrorCode when that is set.
 */
package com.vungle.ads;

import android.content.Context;

public class VungleAds {
    /** Null: init succeeds. Otherwise init fails with this VungleError code. */
    public static volatile Integer initErrorCode = null;
    /** Null: each load fills. Otherwise each load fails with this VungleError code. */
    public static volatile Integer loadErrorCode = null;

    private static volatile boolean initialized;

    public static void init(Context context, String appId, InitializationListener listener) {
        Integer code = initErrorCode;
        if (code == null && (appId == null || appId.trim().isEmpty())) code = VungleError.INVALID_APP_ID;
        if (code != null) {
            listener.onError(new VungleError(code, "init failed"));
            return;
        }
        initialized = true;
        listener.onSuccess();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** Forgets the finished init (tests start over with it). */
    public static void reset() {
        initialized = false;
    }
}
