// Stand-in for the LevelPlay SDK's impression data: the fields the ad SDK's LevelPlayIlrd reads.
package com.unity3d.mediation.impression

class LevelPlayImpressionData(
    val adFormat: String? = null,
    val revenue: Double? = null,
    val precision: String? = null,
    val country: String? = null,
    val adNetwork: String? = null,
    val mediationAdUnitId: String? = null,
    val instanceId: String? = null,
    val creativeId: String? = null,
    val instanceName: String? = null,
    val segmentName: String? = null,
    val auctionId: String? = null,
) {
    companion object
}

fun interface LevelPlayImpressionDataListener {
    fun onImpressionSuccess(impressionData: LevelPlayImpressionData)
}
