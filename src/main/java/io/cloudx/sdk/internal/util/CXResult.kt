/*
 * Holds an operation's outcome as either a value or a CloudXError, with helpers to branch on it,
 * chain further steps and extract either side. map and flatMap pass a Failure through unchanged,
 * so a chain stops at its first error.
 */
package io.cloudx.sdk.internal.util

import io.cloudx.sdk.CloudXError

sealed class CXResult<out R> {

    data class Success<R>(val value: R) : CXResult<R>()
    data class Failure(val error: CloudXError) : CXResult<Nothing>()

    inline val isSuccess: Boolean get() = this is Success
    inline val isFailure: Boolean get() = this is Failure

    fun handle(onSuccess: (R) -> Unit, onFailure: (CloudXError) -> Unit) {
        when (this) {
            is Success -> onSuccess(value)
            is Failure -> onFailure(error)
        }
    }

    /**
     * Unlike handle, fold returns whatever the branch that runs produces.
     */
    inline fun <T> fold(onSuccess: (R) -> T, onFailure: (CloudXError) -> T): T =
        when (this) {
            is Success -> onSuccess(value)
            is Failure -> onFailure(error)
        }

    /**
     * Returns the same instance, so onSuccess and onFailure calls can be chained.
     */
    fun onSuccess(action: (R) -> Unit): CXResult<R> {
        if (this is Success) action(value)
        return this
    }

    fun onFailure(action: (CloudXError) -> Unit): CXResult<R> {
        if (this is Failure) action(error)
        return this
    }

    /**
     * A Failure is returned as is; as a CXResult<Nothing>, it fits any target type.
     */
    fun <T> map(transform: (R) -> T): CXResult<T> = when (this) {
        is Success -> Success(transform(value))
        is Failure -> this
    }

    fun <T> flatMap(transform: (R) -> CXResult<T>): CXResult<T> = when (this) {
        is Success -> transform(value)
        is Failure -> this
    }

    /**
     * Throws IllegalStateException on Failure, so call it only where Success is certain.
     */
    fun requireSuccess(): R = when (this) {
        is Success -> value
        is Failure -> throw IllegalStateException("Expected Success but was Failure: $error")
    }

    fun requireFailure(): CloudXError = when (this) {
        is Success -> throw IllegalStateException("Expected Failure but was Success: $value")
        is Failure -> error
    }

    fun successOrNull(): R? = when (this) {
        is Success -> value
        is Failure -> null
    }

    fun failureOrNull(): CloudXError? = when (this) {
        is Success -> null
        is Failure -> error
    }
}
