/*
 * Defines the connection-state header and its values, and tags requests with a fresh
 * CXConnectionState so each one reports its own reuse state.
 */
@file:JvmName("CXConnectionStateKt")

package io.cloudx.sdk.internal.httpclient

import okhttp3.Request

internal const val HEADER_CONNECTION_STATE = "X-CloudX-Conn"

internal const val CONNECTION_STATE_NEW = "new"

internal const val CONNECTION_STATE_REUSED = "reused"

/**
 * Untagged requests pass through unchanged; a tagged one is rebuilt with a new state, dropping the
 * old state's stamp.
 */
internal fun Request.withFreshConnectionState(): Request =
    if (tag(CXConnectionState::class.java) == null) this else newBuilder().markInternal().build()

internal fun Request.Builder.markInternal(): Request.Builder {
    tag(CXConnectionState::class.java, CXConnectionState())
    return this
}
