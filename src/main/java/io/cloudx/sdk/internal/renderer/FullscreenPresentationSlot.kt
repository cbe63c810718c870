/*
 * Runs one full-screen presentation at a time. show stores the payload, gives the launch a new id,
 * starts the activity and suspends until the dismiss flag turns true. The activity gets that id
 * from onActivityCreated and reports it back to onActivityDestroyed, so a teardown from an older
 * launch is ignored. show's finally block then retires the id, finishes any activity it still
 * holds and clears the payload.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Coordinates one full-screen presentation launch.
 *
 * Activity creation receives the active presentation id. Once that id is no longer active,
 * stale onDestroy callbacks cannot finish or dismiss the wrong presentation.
 */
internal class FullscreenPresentationSlot<P>(
    activityClass: Class<out Activity>,
    private val startActivity: (Context) -> Unit = { context ->
        context.startActivity(
            Intent(context, activityClass)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
) {
    // IGNORED means the activity was not finishing or carried a stale id. DISMISSED means it
    // finished after a dismiss was requested. ABNORMAL means it finished with no dismiss
    // requested.
    enum class Teardown {
        IGNORED,
        DISMISSED,
        ABNORMAL
    }

    private var currentActivity: WeakReference<Activity>? = null
    var activePresentationId: Long = 0L
        private set
    private var payload: P? = null
    private val dismiss = MutableStateFlow(false)

    val currentPayload: P?
        get() = payload

    suspend fun show(context: Context, payload: P) {
        try {
            this.payload = payload
            dismiss.value = false
            // Incrementing gives this launch an id that no earlier activity holds.
            activePresentationId += 1L
            startActivity(context)
            // Suspends until dismissCurrent, requestDismiss or an accepted teardown sets the flag.
            dismiss.first { it }
        } finally {
            // Runs on dismissal and on cancellation; moving the id on makes a late
            // onActivityDestroyed for this launch return IGNORED.
            activePresentationId += 1L
            dismiss.value = false
            currentActivity?.get()?.finish()
            this.payload = null
        }
    }

    fun dismissCurrent(): Boolean {
        // Returns false without setting the flag when no activity is registered or its reference
        // has been cleared.
        currentActivity?.get() ?: return false
        dismiss.value = true
        return true
    }

    fun requestDismiss() {
        dismiss.value = true
    }

    fun onActivityCreated(activity: Activity): Long {
        currentActivity = WeakReference(activity)
        return activePresentationId
    }

    fun isActivePresentation(presentationId: Long): Boolean =
        presentationId == activePresentationId

    fun onActivityDestroyed(
        activity: Activity,
        presentationId: Long,
        wasFinishing: Boolean
    ): Teardown {
        val teardown = when {
            !wasFinishing || presentationId != activePresentationId -> Teardown.IGNORED
            dismiss.value -> Teardown.DISMISSED
            else -> Teardown.ABNORMAL
        }
        if (teardown != Teardown.IGNORED) {
            // Any accepted teardown resumes show, so a finished activity never leaves it
            // suspended.
            dismiss.value = true
        }
        // Clears the reference only when it still points at this activity, so a newer activity's
        // registration survives.
        if (currentActivity?.get() === activity) {
            currentActivity = null
        }
        return teardown
    }
}
