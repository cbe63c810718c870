/*
 * Maps numeric Google ad-load error codes to the waterfall's smaller LoadErrorKind set.
 */
@file:JvmName("AdapterResponseReaderKt")

package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.AdRequest
import io.cloudx.adapter.googlecommon.LoadErrorKind

/**
 * Only the invalid-request and missing-app-id codes get their own kinds. Every other code, such as
 * a network or no-fill error, becomes OTHER.
 */
internal fun toLoadErrorKind(code: Int): LoadErrorKind = when (code) {
    AdRequest.ERROR_CODE_INVALID_REQUEST -> LoadErrorKind.INVALID_REQUEST
    AdRequest.ERROR_CODE_APP_ID_MISSING -> LoadErrorKind.APP_ID_MISSING
    else -> LoadErrorKind.OTHER
}
