@file:JvmName("VastMediaRequestHandlerKt")

package io.cloudx.sdk.internal.renderer.vast

import kotlin.math.min

/**
 * Parses an HTTP `Range` request header against a file of [size] bytes, returning the byte interval to
 * serve, [ByteRange.Unsatisfiable] for a range outside the file, or [ByteRange.NotRanged] for any
 * header other than a single `bytes=` range.
 */
internal fun parseByteRange(header: String?, size: Long): ByteRange {
    // With no header or no bytes, every range is unsatisfiable, so the whole file is served
    // instead.
    if (header == null || size <= 0L) return ByteRange.NotRanged
    val trimmed = header.trim()
    if (!trimmed.startsWith("bytes=", ignoreCase = true)) return ByteRange.NotRanged

    val spec = trimmed.substring("bytes=".length)
    if (',' in spec) return ByteRange.NotRanged // multipart not supported

    // limit = 2 keeps any extra dash in the end part. "5-10-20" then fails toLongOrNull and yields
    // NotRanged.
    val parts = spec.split('-', limit = 2)
    if (parts.size != 2) return ByteRange.NotRanged

    val firstPart = parts[0].trim()
    val lastPart = parts[1].trim()

    return if (firstPart.isEmpty()) {
        // Suffix range `bytes=-N`: the final N bytes.
        val suffix = lastPart.toLongOrNull() ?: return ByteRange.NotRanged
        when {
            suffix < 0L -> ByteRange.NotRanged
            // `bytes=-0` asks for no bytes, which cannot be satisfied.
            suffix == 0L -> ByteRange.Unsatisfiable
            else -> ByteRange.Slice(maxOf(0L, size - suffix), size - 1L)
        }
    } else {
        val start = firstPart.toLongOrNull() ?: return ByteRange.NotRanged
        if (start < 0L) {
            ByteRange.NotRanged
        } else if (start >= size) {
            ByteRange.Unsatisfiable
        } else {
            val end = if (lastPart.isEmpty()) {
                size - 1L // open-ended `bytes=S-`: through the last byte.
            } else {
                val raw = lastPart.toLongOrNull() ?: return ByteRange.NotRanged
                // An end past the file is clamped: with size 1000, `bytes=500-5000` gives 500-999.
                // An end before the start is ignored as malformed.
                if (raw < start) return ByteRange.NotRanged else min(raw, size - 1L)
            }
            ByteRange.Slice(start, end)
        }
    }
}
