package io.cloudx.sdk.internal.renderer.vast

/** The outcome of reading an HTTP `Range` header against a file of known size. */
internal sealed class ByteRange {
    /** No usable range: serve the whole file. */
    object NotRanged : ByteRange()

    /** A range outside the file: answer 416. */
    object Unsatisfiable : ByteRange()

    /** Inclusive byte bounds to serve with 206. */
    data class Slice(val first: Long, val last: Long) : ByteRange()
}
