/*
 * Reads Vungle settings from an adapter Bundle and converts Vungle ad results into CloudX values.
 * The Bundle readers return null for a missing app or placement ID and false for a missing reward
 * flag. The creative-ID helper wraps a non-blank ID in a one-entry Bundle. The error converter
 * maps a numeric Vungle code to a CloudXErrorCode and wraps the result with a message.
 */
package io.cloudx.adapter.vungle

import android.os.Bundle
import com.vungle.ads.BaseAd
import com.vungle.ads.VungleError
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal fun Bundle.getVungleAppId() = getString("appID")

internal fun Bundle.getVunglePlacementId() = getString("placement_id")

/**
 * Defaults to false when the key is absent, so only an explicit true opts in.
 */
internal fun Bundle.shouldAlwaysRewardUser() = getBoolean("shouldAlwaysRewardUser", false)

/**
 * Builds Vungle creative ID Bundle.
 * @return Bundle with creative_id, or null if not available
 */
internal fun BaseAd.vungleCreativeIdExtras(): Bundle? {
    // Null, empty and whitespace-only IDs all yield null rather than a Bundle with an empty value.
    val creativeId = creativeId.takeIf { !it.isNullOrBlank() } ?: return null
    return Bundle(1).apply {
        putString("creative_id", creativeId)
    }
}

// Maps a Vungle error code to the matching CloudX adapter error code.
internal fun VungleError.convertToCloudXError(isPlayError: Boolean = false) : CloudXError {

    // Codes not listed, for example 9999, fall through to else and become ADAPTER_INTERNAL_ERROR.
    val adapterCode = when (code) {
        2 -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION

        6 -> CloudXErrorCode.ADAPTER_NOT_INITIALIZED

        109,
        30002,
        30003,
        106,
        114,
        116,
        315,
        316,
        118,
        119
            -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR

        200,
        202,
        203,
        204,
        205,
        206,
        208,
        209,
        101,
        102,
        103,
        104,
        105,
        111,
        112,
        113,
        214,
        215,
        216,
        223
        -> CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE

        201,
        207,
        500,
        30001,
        222
            -> CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION

        // Only code 210 depends on the caller: with isPlayError true it becomes
        // ADAPTER_AD_NOT_READY, and with the default false it becomes ADAPTER_INVALID_LOAD_STATE.
        210 -> if (isPlayError) {
            CloudXErrorCode.ADAPTER_AD_NOT_READY
        } else {
            CloudXErrorCode.ADAPTER_INVALID_LOAD_STATE
        }

        212,
        10001,
        10002
            -> CloudXErrorCode.ADAPTER_NO_FILL

        115,
        302,
        317,
        318,
        305,
        400
            -> CloudXErrorCode.ADAPTER_DISPLAY_FAILED

        307,
        304
            -> CloudXErrorCode.ADAPTER_AD_EXPIRED

        320,
        2000,
        2001
            -> CloudXErrorCode.ADAPTER_WEBVIEW_ERROR

        600
            -> CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS

        2009
            -> CloudXErrorCode.ADAPTER_MISSING_ACTIVITY

        217
            -> CloudXErrorCode.ADAPTER_TIMEOUT

        20001,
        220,
        221
            -> CloudXErrorCode.ADAPTER_SERVER_ERROR

        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }

    // The raw code stays in the text, for example "[Vungle] code=210, message=...", because many
    // Vungle codes collapse into one CloudX code.
    return adapterCode.toCloudXError(
        "[Vungle] code=${code}, message=${errorMessage}"
    )
}
