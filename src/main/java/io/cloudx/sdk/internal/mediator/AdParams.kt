package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorParams

/**
 * Base class for ad parameters used by mediator adapters.
 * Handles SDK version and extras that are the same for all formats.
 */
internal abstract class AdParams(
    final override val context: Context,
    final override val serverExtras: Bundle,
    final override val logger: CloudXLogger
) : CloudXMediatorParams {
    /**
     * sdkVersionCode encodes the version as major*1,000,000 + minor*1,000 + patch, so "4.7.0"
     * becomes 4007000. localExtras is always empty.
     */
    final override val sdkVersion: String get() = "4.7.0"
    final override val sdkVersionCode: Int get() = 4007000
    final override val localExtras: Map<String, Any> get() = emptyMap()
}
