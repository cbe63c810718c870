package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import io.cloudx.sdk.CloudXError

/** Events a Google fullscreen adapter passes on to its CloudX listener. */
internal interface FullscreenEmit {
    fun onLoaded()
    fun onDisplayed()
    fun onImpression(impressionData: Bundle?)
    fun onClicked()
    fun onHidden()
    fun onError(error: CloudXError)
}
