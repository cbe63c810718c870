// Stand-in for the AppLovin SDK: its version code only (read by the ad SDK's ApplovinIlrd).
package com.applovin.sdk;

public final class AppLovinSdk {
    public static final int VERSION_CODE = 13020000;

    private AppLovinSdk() {
    }
}
