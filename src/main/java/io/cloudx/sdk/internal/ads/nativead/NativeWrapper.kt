/*
 * Declares what the native loader yields: a transferable fill exposing its event stream and its
 * loaded native ad, if any.
 */
package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import kotlinx.coroutines.flow.SharedFlow

internal interface NativeWrapper : TransferableFillWrapper {
    val event: SharedFlow<NativeWrapperEvent>
    val loadedNativeAd: CloudXNativeAd?
}
