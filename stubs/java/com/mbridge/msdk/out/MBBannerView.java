/*
 * Stand-in for the Mintegral SDK (see MBridgeSDKFactory): a banner loaded from a bid token. It logs
 * its impression once it is on screen (attached, shown and laid out with a size); a click on it
 * reports a click.
 */
package com.mbridge.msdk.out;

import android.content.Context;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

public class MBBannerView extends RelativeLayout {
    private MBridgeIds ids;
    private BannerAdListener listener;
    private boolean loaded;
    private boolean impressionLogged;
    private String creativeId;
    private final ViewTreeObserver.OnPreDrawListener onScreen = () -> {
        if (isShown() && getWidth() > 0 && getHeight() > 0) logImpression();
        return true;
    };

    public MBBannerView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (loaded && listener != null) listener.onClick(ids);
        });
    }

    /**
     * The size and placement id are dropped and only the unit id is kept for callbacks; the
     * Mintegral banner sizes itself by the given BannerSize.
     */
    public void init(BannerSize size, String placementId, String unitId) {
        this.ids = new MBridgeIds(unitId);
    }

    /**
     * Ignored here; the Mintegral banner reloads itself at this interval.
     */
    public void setRefreshTime(int seconds) {}

    /**
     * Ignored here; the Mintegral banner can show a close button.
     */
    public void setAllowShowCloseBtn(boolean allow) {}

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(String token) {
        String error = MBridgeSDKFactory.loadError;
        if (ids == null) error = "banner view not initialised";
        if (error != null) {
            if (listener != null) listener.onLoadFailed(ids, error);
            return;
        }
        loaded = true;
        creativeId = ids.getUnitId() + "-" + Integer.toHexString(token.hashCode());
        if (listener != null) listener.onLoadSuccessed(ids);
        invalidate();
    }

    public String getCreativeIdWithUnitId() {
        return creativeId;
    }

    public void release() {
        loaded = false;
        listener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(onScreen);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(onScreen);
        super.onDetachedFromWindow();
    }

    private void logImpression() {
        if (!loaded || impressionLogged || listener == null) return;
        impressionLogged = true;
        listener.onLogImpression(ids);
    }
}
