/*
 * Holds a mediator's version numbers, its minimum SDK requirements and extras, all read from a
 * metadata provider.
 */
package io.cloudx.sdk.internal.mediator

import android.os.Bundle

internal data class MediatorMetadata(
    val mediatorName: String,
    val mediatorVersion: String,
    val mediatorSdkVersion: String,
    val minimumSdkVersion: String,
    val minimumSdkVersionCode: Int,
    val mediatorApiVersion: Int,
    val extras: Bundle,
)
