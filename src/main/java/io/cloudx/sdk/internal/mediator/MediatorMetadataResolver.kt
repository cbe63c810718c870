/*
 * Finds a mediator's metadata by loading an object named
 * io.cloudx.mediator.<name>.MetadataProvider and reading its properties. Results are cached per
 * name in a concurrent map, including misses, so loadObject runs at most once per name for each
 * resolver. The companion's lazy instance shares one such cache. Loading goes through an
 * injectable function, which defaults to MediatorObjectLoader.load. A missing object, an object of
 * the wrong type or a property read that throws is cached as Missing and yields null.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.mediator.CloudXMediatorMetadataProvider

import java.util.concurrent.ConcurrentHashMap

internal class MediatorMetadataResolver(
    private val loadObject: (String, CloudXLogger) -> Any? = { className, logger ->
        MediatorObjectLoader.load(className, logger)
    },
) {
    companion object {
        val instance: MediatorMetadataResolver by lazy { MediatorMetadataResolver() }
    }

    private val logger = CXLogger.forComponent("MediatorMetadataResolver")
    private val cachedMetadata = ConcurrentHashMap<String, CachedMetadata>()

    // The result follows the set's iteration order; names without metadata are dropped, so the
    // list can be shorter than the set.
    fun resolve(mediatorNames: Set<String>): List<MediatorMetadata> =
        mediatorNames.mapNotNull(::metadataFor)

    fun metadataFor(mediatorName: String): MediatorMetadata? {
        // Double-checked lookup so each mediator's metadata is resolved only once.
        return when (val cached = cachedMetadata[mediatorName] ?: synchronized(cachedMetadata) {
            // Missing is cached too, so a later lookup of an absent mediator returns null without
            // calling loadObject again.
            cachedMetadata[mediatorName] ?: resolveMetadata(mediatorName).also {
                cachedMetadata[mediatorName] = it
            }
        }) {
            is CachedMetadata.Found -> cached.metadata
            CachedMetadata.Missing -> null
        }
    }

    private fun resolveMetadata(mediatorName: String): CachedMetadata {
        val className = "io.cloudx.mediator.$mediatorName.MetadataProvider"
        // The safe cast turns both a null load result and an object of another type into Missing.
        val provider = loadObject(className, logger) as? CloudXMediatorMetadataProvider
            ?: return CachedMetadata.Missing
        val metadata = readMetadata(
            mediatorName = mediatorName,
            provider = provider,
        ) ?: return CachedMetadata.Missing
        logger.d("Discovered mediator metadata: name=${metadata.mediatorName}, mediatorVersion=${metadata.mediatorVersion}, mediatorSdkVersion=${metadata.mediatorSdkVersion}, minimumSdkVersion=${metadata.minimumSdkVersion}, minimumSdkVersionCode=${metadata.minimumSdkVersionCode}, mediatorApiVersion=${metadata.mediatorApiVersion}")
        return CachedMetadata.Found(metadata)
    }

    private fun readMetadata(
        mediatorName: String,
        provider: CloudXMediatorMetadataProvider,
    ): MediatorMetadata? =
        try {
            // Every provider property is read inside the try, so an exception or LinkageError from
            // any getter discards the whole record instead of keeping part of it.
            MediatorMetadata(
                mediatorName = mediatorName,
                mediatorVersion = provider.mediatorVersion,
                mediatorSdkVersion = provider.mediatorSdkVersion,
                minimumSdkVersion = provider.minimumSdkVersion,
                minimumSdkVersionCode = provider.minimumSdkVersionCode,
                mediatorApiVersion = provider.mediatorApiVersion,
                extras = provider.extras,
            )
        } catch (t: LinkageError) {
            logger.e("Failed to read $mediatorName mediator metadata", t)
            null
        } catch (t: Exception) {
            logger.e("Failed to read $mediatorName mediator metadata", t)
            null
        }
}
