package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXDestroyable

/**
 * Common CloudX high level ad interface.
 */
internal interface AdWrapper : LastErrorEvent, CloudXDestroyable {
    /**
     * With default params, no revenue floor is passed to the load.
     */
    suspend fun load(params: AdWrapperLoadParams = AdWrapperLoadParams()): ResultCX<Unit>
}
