package io.cloudx.sdk.internal.ads.fullscreen

import kotlinx.coroutines.Job

/**
 * A null job counts as not running, as do completed or cancelled jobs.
 */
internal fun isRunning(job: Job?) = job?.isActive == true
