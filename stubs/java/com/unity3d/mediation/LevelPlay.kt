// Stand-in for the LevelPlay (Unity mediation) SDK: only the impression-data listener registry the
// ad SDK's LevelPlayIlrd uses.
package com.unity3d.mediation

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
}
