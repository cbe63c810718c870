package io.cloudx.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout

/**
 * This view declares only a Context constructor, so it cannot be inflated from XML and must be
 * created in code. That is why the lint check is suppressed.
 */
@SuppressLint("ViewConstructor")
public abstract class CloudXAdView(context: Context) : FrameLayout(context), CloudXDestroyable {
    public abstract var listener: CloudXAdViewListener?
    public abstract var revenueListener: CloudXAdRevenueListener?

    /**
     * Loads ad.
     */
    public abstract fun load()

    /**
     * Starts the automatic ads refreshing.
     */
    public abstract fun startAutoRefresh()

    /**
     * Stops the automatic ads refreshing.
     * This method keeps the ad shown, but doesn't refresh it periodically.
     */
    public abstract fun stopAutoRefresh()

    /**
     * Sets the placement identifier.
     */
    public abstract fun setPlacement(placement: String?)

    /**
     * Sets the custom data object.
     */
    public abstract fun setCustomData(customData: String?)

    /**
     * Adds an extra parameter.
     */
    public abstract fun setExtraParameter(key: String, value: Any?)
}
