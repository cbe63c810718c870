/* Stand-in for the Vungle/Liftoff SDK (see VungleAds). */
package com.vungle.ads;

public interface InitializationListener {
    void onSuccess();

    void onError(VungleError error);
}
