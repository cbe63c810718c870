/* Stand-in for the Vungle/Liftoff SDK (see VungleAds and BaseAd): a native ad whose texts name its placement. */
package com.vungle.ads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.vungle.ads.internal.ui.view.MediaView;
import java.util.List;

public class NativeAd extends BaseAd {
    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public String getAdTitle() { return "Ad " + placementId; }
    public String getAdBodyText() { return "Body of " + placementId; }
    public String getAdCallToActionText() { return "Install"; }
    public String getAdSponsoredText() { return "Sponsored by " + placementId; }
    public float getMediaAspectRatio() { return 1.78f; }
    public String getAppIcon() { return ""; }

    public void registerViewForInteraction(FrameLayout root, MediaView mediaView, ImageView iconView, List<View> clickables) {}

    public void unregisterView() {}
}
