/*
 * Holds the layout resource and view IDs that CloudXNativeAdView uses to inflate its layout and
 * find each ad element. The Builder takes the layout up front, collects optional element IDs
 * through chained setters, and build copies them into a fixed binder. Any ID never set stays 0,
 * which the view treats as no such element, leaving that slot null.
 */
package io.cloudx.sdk

/**
 * The constructor is private, so instances come only from Builder.build.
 */
class CloudXNativeAdViewBinder private constructor(
    val layoutResourceId: Int,
    val titleTextViewId: Int,
    val bodyTextViewId: Int,
    val callToActionButtonId: Int,
    val iconImageViewId: Int,
    val mediaContentViewGroupId: Int,
    val optionsContentViewGroupId: Int,
    val advertiserTextViewId: Int,
    val starRatingContentViewGroupId: Int,
) {
    class Builder(private val layoutResourceId: Int) {
        /**
         * Every element ID defaults to 0. For example, a binder built with only setTitleTextViewId
         * leaves bodyView and the other slots null in the view.
         */
        private var titleTextViewId = 0
        private var bodyTextViewId = 0
        private var callToActionButtonId = 0
        private var iconImageViewId = 0
        private var mediaContentViewGroupId = 0
        private var optionsContentViewGroupId = 0
        private var advertiserTextViewId = 0
        private var starRatingContentViewGroupId = 0

        /**
         * Each setter overwrites the last value and returns this for chaining, so calling one
         * twice keeps the second ID.
         */
        fun setTitleTextViewId(titleTextViewId: Int): Builder {
            this.titleTextViewId = titleTextViewId
            return this
        }

        fun setBodyTextViewId(bodyTextViewId: Int): Builder {
            this.bodyTextViewId = bodyTextViewId
            return this
        }

        /**
         * The view accepts any View type for the call-to-action ID. Title, body and advertiser IDs
         * must resolve to a TextView, or that slot stays null.
         */
        fun setCallToActionButtonId(callToActionButtonId: Int): Builder {
            this.callToActionButtonId = callToActionButtonId
            return this
        }

        fun setIconImageViewId(iconImageViewId: Int): Builder {
            this.iconImageViewId = iconImageViewId
            return this
        }

        fun setMediaContentViewGroupId(mediaContentViewGroupId: Int): Builder {
            this.mediaContentViewGroupId = mediaContentViewGroupId
            return this
        }

        fun setOptionsContentViewGroupId(optionsContentViewGroupId: Int): Builder {
            this.optionsContentViewGroupId = optionsContentViewGroupId
            return this
        }

        fun setAdvertiserTextViewId(advertiserTextViewId: Int): Builder {
            this.advertiserTextViewId = advertiserTextViewId
            return this
        }

        fun setStarRatingContentViewGroupId(starRatingContentViewGroupId: Int): Builder {
            this.starRatingContentViewGroupId = starRatingContentViewGroupId
            return this
        }

        /**
         * Each call makes a new binder from the builder's current values. Later setter calls do
         * not change binders that were already built.
         */
        fun build(): CloudXNativeAdViewBinder {
            return CloudXNativeAdViewBinder(
                layoutResourceId,
                titleTextViewId,
                bodyTextViewId,
                callToActionButtonId,
                iconImageViewId,
                mediaContentViewGroupId,
                optionsContentViewGroupId,
                advertiserTextViewId,
                starRatingContentViewGroupId,
            )
        }
    }
}
