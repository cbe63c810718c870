/*
 * Exposes the SDK version name and code, a mediator API version fixed at 1, and whether the device
 * runs API level R or later; each getter reads its value afresh on every access.
 */
package io.cloudx.sdk.internal.buildinfo

import android.os.Build
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.adapter.SDK_VERSION_CODE

/** The SDK's own version numbers and the device's API level. */
internal class BuildInfoProvider {
    val sdkVersion: String get() = SDK_VERSION
    val sdkVersionCode: Int get() = SDK_VERSION_CODE
    val mediatorApiVersion: Int get() = MEDIATOR_API_VERSION
    fun isAtLeastR(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    private companion object {
        const val MEDIATOR_API_VERSION = 1
    }
}
