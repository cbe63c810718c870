package io.cloudx.sdk.internal.renderer

/**
 * Contract for opening a URL in some external destination.
 *
 * Semantics:
 * - Returns `Result.success(Unit)` iff the handler's attempt to open [uri] was dispatched
 *   successfully (an intent was launched, or a fallback was launched after a primary failure).
 *   It does NOT guarantee the target app was installed, a browser handled the URL,
 *   or navigation completed.
 * - `Result.failure(cause)` iff every launch attempt the handler made threw.
 * - Implementations MUST NOT propagate arbitrary exceptions; they must be wrapped into a
 *   [Result.failure].
 */
fun interface ExternalLinkHandler {
    /**
     * Takes the raw string, so each implementation chooses how to parse it after routing on the
     * scheme.
     */
    operator fun invoke(uri: String): Result<Unit>
}
