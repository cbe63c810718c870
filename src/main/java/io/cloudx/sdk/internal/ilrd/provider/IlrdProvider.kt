package io.cloudx.sdk.internal.ilrd.provider

import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult

import kotlinx.coroutines.flow.SharedFlow

/**
 * CloudX internal provider of ILRD (Impression Level Revenue Data).
 * It provides events from [Platform].
 */
internal interface IlrdProvider {
    /**
     * @return emitter of [IlrdProviderEvent]
     */
    val events: SharedFlow<IlrdProviderEvent>
    /**
     * Its enum name becomes IlrdProviderEvent.platform.
     */
    val platform: Platform

    /**
     * Enables the provider/platform to start to send ILRD events to [events]
     */
    fun subscribe(): CXResult<Unit>

    /**
     * Stops the provider/platform from sending ILRD events to [events]
     */
    fun unsubscribe(): CXResult<Unit>
    /**
     * Entry names are emitted as strings, so renaming one changes the platform value in events.
     */
    enum class Platform {
        AppLovin,
        LevelPlay,
        PublisherReported,
    }
}
