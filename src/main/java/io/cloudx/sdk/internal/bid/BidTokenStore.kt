/*
 * Caches one precollected bid token Bundle per key and hands it out at most once, judging
 * freshness by elapsed realtime against a per-network maximum age. put stores a copy with a
 * timestamp. takeWithState and take remove the entry and return extras only while it is fresh.
 * hasFresh and peekState inspect without removing. All of them build keys through keyFor, so the
 * network's token scope decides whether ad unit and format keep entries apart.
 */
package io.cloudx.sdk.internal.bid

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.common.service.TimeProviderService
import java.util.concurrent.ConcurrentHashMap

/**
 * Freshness-gated holder for precollected bid tokens, backed by a [ConcurrentHashMap].
 * Entries are keyed by network and, depending on the network's scope, by ad unit and ad format.
 */
internal class BidTokenStore(
    private val maxAgeMsFor: (AdNetwork) -> Number,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val copyExtras: (Bundle) -> Bundle = { source -> Bundle(source) },
) {
    enum class State { FRESH, STALE, MISS }
    data class Taken(val state: State, val extras: Bundle?)

    private data class Key(
        val network: AdNetwork,
        val adUnitId: String?,
        val adFormat: String?,
    )

    private class Entry(
        val extras: Bundle,
        val collectedAtMs: Long,
    )

    // Holds at most one entry per Key; a later put for an equal Key replaces the earlier token.
    private val entries = ConcurrentHashMap<Key, Entry>()

    fun put(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        extras: Bundle,
    ) {
        /**
         * The result of copyExtras is stored rather than the caller's Bundle, and its timestamp
         * comes from elapsedRealtime.
         */
        entries[keyFor(network, adUnitId, adFormat)] = Entry(
            extras = copyExtras(extras),
            collectedAtMs = timeProvider.elapsedRealtime(),
        )
    }

    fun takeWithState(
        network: AdNetwork,
        adUnitId: String,
        adFormat: CloudXAdFormat,
    ): Taken {
        // The entry is removed before freshness is checked, so a stale token is discarded too and
        // a repeat call returns MISS.
        val entry = entries.remove(keyFor(network, adUnitId, adFormat))
            ?: return Taken(State.MISS, extras = null)

        return if (isFresh(entry, network)) {
            Taken(State.FRESH, entry.extras)
        } else {
            Taken(State.STALE, extras = null)
        }
    }

    /** Removes and returns a fresh token, or null if absent/stale. */
    fun take(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat): Bundle? {
        return takeWithState(network, adUnitId, adFormat).extras
    }

    // Reads without removing, so a stale entry stays until it is taken or overwritten.
    fun hasFresh(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat): Boolean {
        val entry = entries[keyFor(network, adUnitId, adFormat)] ?: return false
        return isFresh(entry, network)
    }

    fun peekState(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat): State {
        val entry = entries[keyFor(network, adUnitId, adFormat)] ?: return State.MISS
        return if (isFresh(entry, network)) State.FRESH else State.STALE
    }

    private fun isFresh(entry: Entry, network: AdNetwork): Boolean {
        // With a max age of 30000, an entry collected at 1000 is stale at 31000 because 30000 is
        // not below 30000. toLong truncates a fractional age.
        return timeProvider.elapsedRealtime() - entry.collectedAtMs < maxAgeMsFor(network).toLong()
    }

    private fun keyFor(network: AdNetwork, adUnitId: String, adFormat: CloudXAdFormat): Key {
        // Without placement scope adUnitId becomes null, so every ad unit of that network (and
        // format, if format-scoped) shares one token.
        val scope = network.bidTokenScope()
        return Key(
            network = network,
            adUnitId = adUnitId.takeIf { scope.isPlacementScoped },
            adFormat = adFormat.name.takeIf { scope.isFormatScoped },
        )
    }
}
