/*
 * Carries the mediator SDK's initialization inputs as a data class. The SDK version values are
 * fixed and the local extras are always empty.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitParams

/**
 * Initialization parameters implementation for mediator SDK.
 */
internal data class InitParams(
    override val context: Context,
    override val serverExtras: Bundle,
    override val testMode: Boolean,
    override val listener: CloudXMediatorInitListener,
    override val logger: CloudXLogger
) : CloudXMediatorInitParams {
    /**
     * These match AdParams. The code 4007000 reads as 4×1,000,000 + 7×1,000 + 0 for "4.7.0".
     */
    override val sdkVersion: String get() = "4.7.0"
    override val sdkVersionCode: Int get() = 4007000
    /**
     * A getter, so each read returns emptyMap() rather than a stored field.
     */
    override val localExtras: Map<String, Any> get() = emptyMap()
}
