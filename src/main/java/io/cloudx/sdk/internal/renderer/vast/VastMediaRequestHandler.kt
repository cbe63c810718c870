package io.cloudx.sdk.internal.renderer.vast

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.internal.CXLogger
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.Locale

/**
 * Serves downloaded VAST media to the WebView from
 * `https://appassets.androidplatform.net/cloudx-vast/<basename>`.
 *
 * Map a URL `.../cloudx-vast/<name>` to `<directory>/<name>`, validate the basename stays inside the
 * asset directory, and serve either the whole file or the requested byte range. Malformed,
 * out-of-directory or missing files return 404; requests outside the media path return null.
 */
internal class VastMediaRequestHandler(private val directory: File) {

    /**
     * Returns a response for media requests under the asset path, or null for unrelated requests.
     */
    fun handle(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        // Only https requests to the WebView asset host are handled. Returning null lets the
        // WebView load any other request itself.
        if (url.scheme != "https" || url.host != "appassets.androidplatform.net") return null

        val path = url.path ?: return null
        if (!path.startsWith("/cloudx-vast/")) return null

        // The remaining path must be a single file name. Nested paths and traversal segments are
        // rejected on the next line.
        val name = path.removePrefix("/cloudx-vast/")
        // Reject empty, absolute, or traversing names
        if (name.isBlank() || name.contains('/') || name.contains("..")) return notFound()

        // After that check, the name has no '/' or "..", so the file can only be a direct child of
        // directory.
        val file = File(directory, name)
        if (!file.isFile) return notFound()

        val fileSize = file.length()
        // The extension is lowercased with Locale.ROOT so "CLIP.MP4" still maps to video/mp4.
        // Unknown extensions fall back to DEFAULT_MIME.
        val mime = MIME_BY_EXTENSION[file.extension.lowercase(Locale.ROOT)] ?: DEFAULT_MIME

        // Header names are matched case-insensitively.
        val rangeHeader = request.requestHeaders?.entries
            ?.firstOrNull { it.key.equals("Range", ignoreCase = true) }
            ?.value

        // parseByteRange returns NotRanged for a zero-length file, so an empty file is always
        // answered with 200 rather than 416.
        return when (val range = parseByteRange(rangeHeader, fileSize)) {
            is ByteRange.NotRanged -> WebResourceResponse(
                mime, null, HttpURLConnection.HTTP_OK, "OK",
                mapOf(
                    "Accept-Ranges" to "bytes",
                    "Content-Length" to fileSize.toString(),
                    "Cache-Control" to "no-store",
                ),
                openStream(file) ?: return notFound(),
            )

            is ByteRange.Slice -> {
                val stream = openStream(file) ?: return notFound()
                // Range bounds are inclusive: bytes 100-199 gives a Content-Length of 100.
                val length = range.last - range.first + 1
                logger.d("206 bytes ${range.first}-${range.last}/$fileSize for $name")
                WebResourceResponse(
                    mime, null, HttpURLConnection.HTTP_PARTIAL, "Partial Content",
                    mapOf(
                        "Accept-Ranges" to "bytes",
                        "Content-Length" to length.toString(),
                        "Content-Range" to "bytes ${range.first}-${range.last}/$fileSize",
                        "Cache-Control" to "no-store",
                    ),
                    sliceOf(stream, range.first, length),
                )
            }

            ByteRange.Unsatisfiable -> WebResourceResponse(
                mime, null, 416, "Range Not Satisfiable",
                mapOf(
                    "Content-Range" to "bytes */$fileSize",
                    "Cache-Control" to "no-store",
                ),
                ByteArrayInputStream(ByteArray(0)),
            )
        }
    }

    /**
     * Opens [file] for streaming, or returns null if it cannot be read (for example when it was
     * deleted or became unreadable between the `isFile` check and the open).
     */
    @VisibleForTesting
    internal fun openStream(file: File): FileInputStream? {
        // An open failure returns null, so callers answer 404 instead of throwing out of the
        // request handler.
        return try {
            file.inputStream()
        } catch (e: IOException) {
            logger.w("Media file unreadable after existence check: ${e.message}")
            null
        }
    }

    /**
     * Positions [stream] at [offset] and returns a stream that ends after [length] bytes.
     */
    private fun sliceOf(stream: FileInputStream, offset: Long, length: Long): InputStream {
        stream.channel.position(offset)
        return object : FilterInputStream(stream) {
            private var remaining = length

            override fun read(): Int {
                if (remaining <= 0) return -1
                val b = super.read()
                if (b >= 0) remaining--
                return b
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                if (remaining <= 0) return -1
                val n = super.read(b, off, minOf(len.toLong(), remaining).toInt())
                if (n > 0) remaining -= n
                return n
            }

            override fun skip(n: Long): Long {
                val s = super.skip(minOf(n, remaining))
                if (s > 0) remaining -= s
                return s
            }

            override fun available(): Int = minOf(super.available().toLong(), remaining).toInt()
        }
    }

    /**
     * A 404 with an empty body is used for bad names, missing files and files that fail to open.
     */
    private fun notFound(): WebResourceResponse = WebResourceResponse(
        DEFAULT_MIME, null, HttpURLConnection.HTTP_NOT_FOUND, "Not Found",
        emptyMap(),
        ByteArrayInputStream(ByteArray(0)),
    )

    companion object {
        private val logger = CXLogger.forComponent("VastMediaRequestHandler")
        const val DEFAULT_MIME = "application/octet-stream"
        val MIME_BY_EXTENSION: Map<String, String> = mapOf(
            "mp4" to "video/mp4",
            "webm" to "video/webm",
            "3gp" to "video/3gpp",
        )
    }
}
