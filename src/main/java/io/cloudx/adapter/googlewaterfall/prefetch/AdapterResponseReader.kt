/*
 * Reduces a Google ResponseInfo to the few fields the waterfall reports about a fill: winning
 * source, instance, mediation group, creative id and response id. extract() never returns null and
 * turns missing or blank values into null.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.ResponseInfo
import io.cloudx.adapter.googlecommon.LoadedAdResponse

internal object AdapterResponseReader {

    /**
     * extract() always leaves adUnitId at its null default, so a caller that knows the unit has to
     * fill it in, for example with copy().
     */
    data class ExtractedFill(
        override val winnerSourceName: String?,
        override val winnerInstanceName: String?,
        override val mediationGroupName: String?,
        override val creativeId: String?,
        override val responseId: String?,
        override val adUnitId: String? = null,
    ) : LoadedAdResponse

    fun extract(info: ResponseInfo?): ExtractedFill {
        // A null info, such as from a failure without response data, gives an instance with every
        // field set to null.
        if (info == null) {
            return ExtractedFill(null, null, null, null, null)
        }

        val loadedAdapterResponseInfo = info.loadedAdapterResponseInfo
        // Blank strings are treated as missing. For example, an adSourceName of "  " becomes null
        // instead of an empty value.
        val winnerSourceName: String? =
            loadedAdapterResponseInfo?.adSourceName?.takeIf { it.isNotBlank() }
        val winnerInstanceName: String? =
            loadedAdapterResponseInfo?.adSourceInstanceName?.takeIf { it.isNotBlank() }

        // The mediation group name is read from the response extras under "mediation_group_name".
        // It is null if the extras are absent, lack the key or hold a blank value.
        val mediationGroupName = info.responseExtras
            ?.getString("mediation_group_name")?.takeIf { it.isNotBlank() }

        // Best-effort: null unless the SDK puts a creative id into the response extras.
        val creativeId = info.responseExtras?.getString("creative_id")?.takeIf { it.isNotBlank() }

        val responseId = info.responseId?.takeIf { it.isNotBlank() }

        return ExtractedFill(
            winnerSourceName = winnerSourceName,
            winnerInstanceName = winnerInstanceName,
            mediationGroupName = mediationGroupName,
            creativeId = creativeId,
            responseId = responseId,
        )
    }
}
