package io.cloudx.adapter.mintegral

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal fun getMintegralAppId(serverExtras: Bundle?): String? = serverExtras?.getString("app_id")

internal fun getMintegralAppKey(serverExtras: Bundle?): String? = serverExtras?.getString("app_key")

internal fun getMintegralPlacementId(serverExtras: Bundle): String? = serverExtras.getString("placement_id")

internal fun getMintegralAdUnitId(serverExtras: Bundle): String? = serverExtras.getString("ad_unit_id")

/**
 * Builds the creative id Bundle; null when there is no creative id.
 */
internal fun mintegralCreativeIdExtras(creativeId: String?): Bundle? {
    val id = creativeId?.takeIf { it.isNotBlank() } ?: return null
    return Bundle(1).apply { putString("creative_id", id) }
}

/**
 * Maps a Mintegral load failure message to a CloudX error: a message telling of no ads is no fill,
 * one telling of a timeout is a timeout, anything else an internal error. The message is kept.
 */
@JvmName("mintegralErrorOf")
internal fun toMintegralError(message: String?): CloudXError {
    val text = message.orEmpty().lowercase()
    val code = when {
        "no ad" in text || "no fill" in text || "empty" in text -> CloudXErrorCode.ADAPTER_NO_FILL
        "timeout" in text || "time out" in text -> CloudXErrorCode.ADAPTER_TIMEOUT
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    return code.toCloudXError("[Mintegral] ${message ?: "Unknown error"}")
}

internal fun String?.toMintegralError(): CloudXError = toMintegralError(this)
