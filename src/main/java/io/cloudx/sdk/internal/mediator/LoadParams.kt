/*
 * Carries the optional price floor for a mediator load.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams

internal data class LoadParams(
    override val floor: CloudXMediatorFloor?,
) : CloudXMediatorLoadParams
