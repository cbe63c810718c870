package io.cloudx.sdk.internal.mediator

/**
 * Sealed interface for cached metadata result.
 * Provides type-safe handling of cache hit/miss scenarios.
 */
internal sealed interface CachedMetadata {
    data class Found(val metadata: MediatorMetadata) : CachedMetadata
    /**
     * Missing carries no data, so one shared object stands for every cache miss.
     */
    data object Missing : CachedMetadata
}
