package io.cloudx.sdk.internal.common

import android.graphics.Rect
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** How much of a view is on screen: the percentage and the visible part in view coordinates. */
internal data class ViewExposure(val exposedPercentage: Float, val visibleRectangle: VisibleRectangle?) {
    data class VisibleRectangle(val x: Int, val y: Int, val width: Int, val height: Int)

    companion object {
        val none = ViewExposure(0f, null)
    }
}

/** Watches a view's on-screen exposure. */
internal interface ViewabilityTracker {
    val exposure: StateFlow<ViewExposure>

    /** True while at least half the view is on screen. */
    fun isViewable(): Flow<Boolean> = exposure.map { it.exposedPercentage >= VIEWABLE_PERCENT }.distinctUntilChanged()

    /** Emits once the view has stayed viewable for a continuous second. */
    val qualifiedImpression: Flow<Unit>

    fun destroy()

    companion object {
        const val VIEWABLE_PERCENT = 50f
        const val QUALIFYING_MS = 1_000L
    }
}

/** Polls the view's global visible rect on [scope] (the main thread). */
internal class ViewabilityTrackerImpl(
    private val view: View,
    private val scope: CoroutineScope,
    private val pollMs: Long = 200L,
) : ViewabilityTracker {

    override val exposure = MutableStateFlow(ViewExposure.none)
    private val qualified = MutableStateFlow(false)
    override val qualifiedImpression: Flow<Unit> = qualified.filter { it }.map { }

    private val job: Job = scope.launch {
        var viewableSinceMs = -1L
        var elapsed = 0L
        while (isActive) {
            val current = measure()
            exposure.value = current
            if (current.exposedPercentage >= ViewabilityTracker.VIEWABLE_PERCENT) {
                if (viewableSinceMs < 0) viewableSinceMs = elapsed
                if (elapsed - viewableSinceMs >= ViewabilityTracker.QUALIFYING_MS) qualified.value = true
            } else {
                viewableSinceMs = -1L
            }
            delay(pollMs)
            elapsed += pollMs
        }
    }

    private fun measure(): ViewExposure {
        val area = view.width * view.height
        if (!view.isAttachedToWindow || !view.isShown || area <= 0) return ViewExposure.none
        val rect = Rect()
        if (!view.getLocalVisibleRect(rect)) return ViewExposure.none
        val percent = 100f * rect.width() * rect.height() / area
        return ViewExposure(percent, ViewExposure.VisibleRectangle(rect.left, rect.top, rect.width(), rect.height()))
    }

    override fun destroy() {
        job.cancel()
    }
}

/** Screen geometry of a view, accounting for quarter-turn rotations of it and its parents. */
internal object ViewScreenGeometry {
    data class Footprint(val left: Int, val top: Int, val width: Int, val height: Int)

    /** Sum of the rotations of the view and its ancestors, when all are multiples of 90°; else null. */
    fun totalAxisAlignedRotationOf(view: View): Int? {
        var total = 0f
        var current: View? = view
        while (current != null) {
            total += current.rotation
            current = current.parent as? View
        }
        val normalized = ((total % 360f) + 360f) % 360f
        return if (normalized % 90f == 0f) normalized.toInt() else null
    }

    /** The on-screen box of a view at [location] (its transformed top-left) of size [width]×[height]. */
    fun screenFootprintOf(location: IntArray, width: Int, height: Int, rotation: Int): Footprint = when (rotation) {
        90 -> Footprint(location[0] - height, location[1], height, width)
        180 -> Footprint(location[0] - width, location[1] - height, width, height)
        270 -> Footprint(location[0], location[1] - width, height, width)
        else -> Footprint(location[0], location[1], width, height)
    }
}
