/* Stand-in for Meta Audience Network (see NativeAdBase). */
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import java.util.List;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    /**
     * This stub ignores mediaView and iconView, which the real SDK fills with the ad's media and
     * icon.
     */
    public void registerViewForInteraction(View view, MediaView mediaView, ImageView iconView, List<View> clickables) {
        register(view, clickables);
    }
}
