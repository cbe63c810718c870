package io.cloudx.adapter.googlecommon

import io.cloudx.sdk.CloudXLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns one started preloader per configured placement, keyed by ad unit id: [startAll] starts
 * them from a placement list, [hasAdUnit]/[isAdAvailable]/[latestResponse] answer queries,
 * [pollForShow] takes an ad for showing, [snapshotFills] reports the live fill set, and
 * [shutdown] tears everything down.
 */
internal class PreloaderRegistry(
    private val facades: Map<PlacementFormat, GmaPreloaderFacade>,
    private val logger: CloudXLogger,
) {

    /**
     * Keeps the facade that started this preloader, so later queries and destroy reach the same
     * one.
     */
    private class Entry(val config: PlacementConfig, val facade: GmaPreloaderFacade)

    /**
     * Keyed by ad unit id and holds only preloaders whose start succeeded. The concurrent map lets
     * queries run while startAll or shutdown change it.
     */
    private val entries = ConcurrentHashMap<String, Entry>()

    /**
     * Start a preloader for every placement whose format has a facade, in list order. A registry
     * that already holds preloaders is shut down first; a repeated ad unit id keeps the first
     * placement, and placements without a facade are skipped.
     */
    fun startAll(placements: List<PlacementConfig>) {
        /**
         * Without this, ids already present would be skipped as duplicates and the old preloaders
         * would keep running.
         */
        if (entries.isNotEmpty()) {
            logger.w("PreloaderRegistry.startAll on a live registry; destroying ${entries.size} preloaders first")
            shutdown()
        }
        for (placement in placements) {
            val facade = facades[placement.format] ?: continue
            // Only started preloaders are recorded, so if an id's first placement is rejected, a
            // later placement with the same id gets its own start attempt.
            if (entries.containsKey(placement.adUnitId)) {
                logger.w("[${placement.adUnitId}] duplicate ad unit id; keeping the first placement")
                continue
            }
            val preloadConfig = PreloadConfig(placement.adUnitId, placement.type)
            val events = object : PreloadEvents {
                override fun onAdPreloaded(preloadId: String) {
                    logger.d("[$preloadId] preloaded")
                }
                override fun onAdsExhausted(preloadId: String) {
                    logger.d("[$preloadId] ads exhausted")
                }
                override fun onAdFailedToPreload(preloadId: String, message: String) {
                    logger.w("[$preloadId] failed to preload: $message")
                }
            }
            // A rejected start leaves no entry, so queries for that id answer false or null.
            val started = facade.start(placement.adUnitId, preloadConfig, events)
            if (started) {
                entries[placement.adUnitId] = Entry(placement, facade)
                logger.d("[${placement.adUnitId}] preloader started format=${placement.format} bufferSize=${preloadConfig.bufferSize}")
            } else {
                logger.w("[${placement.adUnitId}] preloader start rejected format=${placement.format}")
            }
        }
        logger.d("PreloaderRegistry started ${entries.size} preloaders")
    }

    /**
     * True once a preloader started, whether or not it has an ad ready.
     */
    fun hasAdUnit(adUnitId: String): Boolean = entries.containsKey(adUnitId)

    /**
     * False when the id has no started preloader.
     */
    fun isAdAvailable(adUnitId: String): Boolean =
        entries[adUnitId]?.facade?.isAdAvailable(adUnitId) ?: false

    /** The latest load response for [adUnitId], or null when it has no started preloader. */
    fun latestResponse(adUnitId: String): LoadedAdResponse? =
        entries[adUnitId]?.facade?.latestResponse(adUnitId)

    /**
     * Takes an ad for showing from the preloader of [adUnitId], or null when there is no
     * started preloader for it.
     */
    fun pollForShow(adUnitId: String): Any? =
        entries[adUnitId]?.facade?.poll(adUnitId)

    /**
     * One entry per preloader of [format] that currently has an ad available, with the details
     * of its latest load response.
     */
    fun snapshotFills(format: PlacementFormat): List<FillEntry> {
        // Availability and the latest response are read in separate calls, so the response details
        // can be null even for an entry that passed the filter.
        return entries.values
            .filter { it.config.format == format && it.facade.isAdAvailable(it.config.adUnitId) }
            .map { entry ->
                val response = entry.facade.latestResponse(entry.config.adUnitId)
                FillEntry(
                    adUnitId = entry.config.adUnitId,
                    format = entry.config.format,
                    type = entry.config.type,
                    winnerSourceName = response?.winnerSourceName,
                    winnerInstanceName = response?.winnerInstanceName,
                    mediationGroupName = response?.mediationGroupName,
                    creativeId = response?.creativeId,
                    responseId = response?.responseId,
                )
            }
    }

    /**
     * Destroy every started preloader and empty the map. A failing destroy is logged and does
     * not stop the others.
     */
    fun shutdown() {
        // Clearing before destroying stops queries from reaching preloaders that are being
        // destroyed.
        val toDestroy = entries.toMap()
        entries.clear()
        for ((adUnitId, entry) in toDestroy) {
            // runCatching catches any Throwable, so one failing destroy never skips the rest.
            runCatching { entry.facade.destroy(adUnitId) }.onFailure {
                logger.w("[$adUnitId] preloader destroy failed: ${it.message}")
            }
        }
        logger.d("PreloaderRegistry shutdown (${toDestroy.size} preloaders)")
    }
}
