// Stand-in for the LevelPlay (Unity mediation) SDK: only the impression-data listener registry the
// ad SDK's LevelPlayIlrd uses, and [reportImpression], its delivery of an impression's data to the listeners
// after an ad it shows (the host's levelplay-impression line).
package com.unity3d.mediation

import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import java.util.concurrent.CopyOnWriteArrayList

object LevelPlay {
    private val listeners = CopyOnWriteArrayList<LevelPlayImpressionDataListener>()

    @JvmStatic
    fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        listeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        listeners.remove(listener)
    }

    @JvmStatic
    fun reportImpression(data: LevelPlayImpressionData) {
        listeners.forEach { it.onImpressionSuccess(data) }
    }
}
