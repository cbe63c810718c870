/* Stand-in for Meta Audience Network (see NativeAdBase). */
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import java.util.List;

public class NativeBannerAd extends NativeAdBase {
    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }

    /**
     * This stub ignores iconView, which the real SDK fills with the ad's icon.
     */
    public void registerViewForInteraction(View view, ImageView iconView, List<View> clickables) {
        register(view, clickables);
    }
}
