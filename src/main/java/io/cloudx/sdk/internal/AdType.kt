/*
 * Closed set of ad formats, each with a fixed lowercase name string; the two view formats also
 * carry a CloudXAdViewSize, standard for banner and MREC for mrec.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.adapter.CloudXAdViewSize

internal sealed class AdType(val name: String) {

    sealed class AdView(val size: CloudXAdViewSize, name: String) : AdType(name) {
        data object Banner : AdView(CloudXAdViewSize.standard, "banner")

        data object MREC : AdView(CloudXAdViewSize.MREC, "mrec")
    }

    data object Interstitial : AdType("interstitial")

    data object Rewarded : AdType("rewarded")

    data object Native : AdType("native")

    data object AppOpen : AdType("app_open")
}
