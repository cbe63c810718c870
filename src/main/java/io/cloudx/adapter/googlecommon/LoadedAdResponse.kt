/*
 * Describes a loaded ad's response as six nullable fields, plus a shared EMPTY instance that
 * returns null for every field when no metadata exists; FillState.Cached keeps one alongside each
 * held ad.
 */
package io.cloudx.adapter.googlecommon

/** Metadata of a loaded ad's response. */
internal interface LoadedAdResponse {
    /**
     * Each field may be null independently, so readers must check every value they use.
     */
    val adUnitId: String?
    val responseId: String?
    val creativeId: String?
    val mediationGroupName: String?
    val winnerInstanceName: String?
    val winnerSourceName: String?

    companion object {
        /** Singleton for "no metadata available" — all fields null. */
        val EMPTY: LoadedAdResponse = object : LoadedAdResponse {
            override val adUnitId: String? = null
            override val responseId: String? = null
            override val creativeId: String? = null
            override val mediationGroupName: String? = null
            override val winnerInstanceName: String? = null
            override val winnerSourceName: String? = null
        }
    }
}
