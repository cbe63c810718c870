/*
 * Extension that wraps any View in a ViewabilityTrackerImpl bound to the given scope.
 */
package io.cloudx.sdk.internal.common

import android.view.View
import kotlinx.coroutines.CoroutineScope

internal fun View.createViewabilityTracker(scope: CoroutineScope): ViewabilityTracker = ViewabilityTrackerImpl(this, scope)
