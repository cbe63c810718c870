package io.cloudx.sdk.internal.ads.coordinator

/** The notifier used when fill-source broadcasts are off: reports nothing. */
internal object NoopFillSourceNotifier : FillSourceNotifier {
    override fun notifyLoadSuccess(adUnitId: String, auctionId: String, fillSource: String) = Unit
}
