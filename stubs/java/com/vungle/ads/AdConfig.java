/* Stand-in for the Vungle/Liftoff SDK (see VungleAds). */
package com.vungle.ads;

public class AdConfig {
}
