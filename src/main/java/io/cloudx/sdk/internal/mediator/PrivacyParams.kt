/*
 * Bundles the given context, privacy settings and logger for mediators, together with fixed SDK
 * version values.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorPrivacyParams
import io.cloudx.sdk.mediator.CloudXMediatorPrivacySettings

internal data class PrivacyParams(
    override val context: Context,
    override val settings: CloudXMediatorPrivacySettings,
    override val logger: CloudXLogger,
) : CloudXMediatorPrivacyParams {
    override val sdkVersion: String = "4.7.0"
    override val sdkVersionCode: Int = 4007000
    /**
     * Both extras are empty constants, so these params carry no server or local extras.
     */
    override val serverExtras: Bundle = Bundle.EMPTY
    override val localExtras: Map<String, Any> = emptyMap()
}
