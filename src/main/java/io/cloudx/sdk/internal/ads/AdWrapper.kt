/*
 * Defines the common ad contract of loading with optional params, reporting the last error and
 * being destroyable.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.internal.util.CXResult

/**
 * Common CloudX high level ad interface.
 */
internal interface AdWrapper : LastErrorEvent, CloudXDestroyable {
    /**
     * Default params leave the floor price null.
     */
    suspend fun load(params: AdWrapperLoadParams = AdWrapperLoadParams()): CXResult<CloudXAd>
}
