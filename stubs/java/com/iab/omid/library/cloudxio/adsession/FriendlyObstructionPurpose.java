// Stand-in for the IAB Open Measurement SDK (partner build "cloudxio"), which is not served by any
// registry: only the enum the CloudX renderer names when it registers overlay views.
package com.iab.omid.library.cloudxio.adsession;

public enum FriendlyObstructionPurpose {
    VIDEO_CONTROLS,
    CLOSE_AD,
    NOT_VISIBLE,
    OTHER
}
