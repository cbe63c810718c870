/*
 * Carries the activity, placement and custom data that a mediator needs to show an ad.
 */
package io.cloudx.sdk.internal.mediator

import android.app.Activity

import io.cloudx.sdk.mediator.CloudXMediatorShowParams

internal data class ShowParams(
    override val activity: Activity,
    override val placement: String?,
    override val customData: String?
) : CloudXMediatorShowParams
