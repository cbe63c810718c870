package io.cloudx.adapter.meta

import com.facebook.ads.AdSettings

internal var isInitialized = false

internal fun getMediationServiceIdentifier(): String =
    "CLOUDX_6.22.0.0:6.22.0"

// Toggles both Audience Network test mode and debug build flag together.
internal fun enableMetaAudienceNetworkTestMode(testMode: Boolean) {
    // Both flags always receive the same value, so passing false turns both off.
    AdSettings.setTestMode(testMode)
    AdSettings.setDebugBuild(testMode)
}
