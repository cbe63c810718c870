/* Stand-in for the Vungle/Liftoff SDK (see VungleAds and BaseAd): a native ad whose texts name its placement. */
package com.vungle.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.vungle.ads.internal.ui.view.MediaView;
import java.util.Collections;
import java.util.List;

public class NativeAd extends BaseAd {
    private FrameLayout registeredView;
    private List<View> registeredClickables = Collections.emptyList();

    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void load(String adm) {
        loadAd(adm);
    }

    public String getAdTitle() { return "Ad " + placementId; }
    public String getAdBodyText() { return "Body of " + placementId; }
    public String getAdCallToActionText() { return "Install"; }
    public String getAdSponsoredText() { return "Sponsored by " + placementId; }
    public float getMediaAspectRatio() { return 1.78f; }
    public String getAppIcon() { return ""; }
    public FrameLayout getRegisteredView() { return registeredView; }
    public List<View> getRegisteredClickables() { return registeredClickables; }

    public void registerViewForInteraction(FrameLayout root, MediaView mediaView, ImageView iconView, List<View> clickables) {
        registeredView = root;
        registeredClickables = clickables;
    }

    public void unregisterView() {
        registeredView = null;
        registeredClickables = Collections.emptyList();
    }
}
