/*
 * Stand-in for Meta Audience Network (an ad service, not served): a loaded native ad whose texts name
 * its placement; it keeps the views registered for interaction and can be invalidated.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import java.util.Collections;
import java.util.List;

public abstract class NativeAdBase {
    protected final Context context;
    private final String placementId;
    private boolean invalidated;
    protected View registeredView;
    protected List<View> registeredClickables = Collections.emptyList();

    protected NativeAdBase(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public String getPlacementId() { return placementId; }
    public String getAdHeadline() { return "Ad " + placementId; }
    public String getAdvertiserName() { return "Advertiser of " + placementId; }
    public String getAdBodyText() { return "Body of " + placementId; }
    public String getAdCallToAction() { return "Install"; }
    public float getAspectRatio() { return 1.91f; }
    public Drawable getPreloadedIconViewDrawable() { return new ColorDrawable(0xFF1877F2); }
    public boolean isAdInvalidated() { return invalidated; }
    public void invalidate() { invalidated = true; }
    public View getRegisteredView() { return registeredView; }
    public List<View> getRegisteredClickables() { return registeredClickables; }

    public void unregisterView() {
        registeredView = null;
        registeredClickables = Collections.emptyList();
    }

    protected void register(View view, List<View> clickables) {
        if (invalidated) throw new IllegalStateException("ad invalidated");
        registeredView = view;
        registeredClickables = clickables;
    }
}
