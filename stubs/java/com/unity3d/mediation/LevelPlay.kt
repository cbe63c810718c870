// Stand-in for the LevelPlay (Unity mediation) SDK: only the impression-data listener registry the
// ad SDK's LevelPlayIlrd uses. A host or test reports an impression with [reportImpression].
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

    /** Delivers an impression to every registered listener, as the mediation SDK does after a show. */
    @JvmStatic
    fun reportImpression(data: LevelPlayImpressionData) {
        listeners.forEach { it.onImpressionSuccess(data) }
    }
}
