/*
 * Shorthands that wrap a value, a CloudXError or an error code into a CXResult. JvmName fixes the
 * Java-facing class name as CXResultKt.
 */
@file:JvmName("CXResultKt")

package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

internal inline fun <R> R.toSuccess(): CXResult.Success<R> = CXResult.Success(this)

internal fun CloudXError.toFailure(): CXResult.Failure = CXResult.Failure(this)

@JvmOverloads
internal fun CloudXErrorCode.toFailure(message: String? = null, cause: Throwable? = null): CXResult.Failure =
    toCloudXError(message, cause).toFailure()
