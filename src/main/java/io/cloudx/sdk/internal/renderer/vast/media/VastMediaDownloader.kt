package io.cloudx.sdk.internal.renderer.vast.media

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.vast.VastMediaFile
import io.cloudx.sdk.internal.renderer.vast.vastFailure
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a selected media file into the VAST cache within strict bounds.
 *
 * Only supported MIME types and HTTPS URLs are downloaded; neither the declared `Content-Length` nor the streamed bytes
 * may exceed the media-file byte cap, and the body must be non-empty. Failures are returned as VAST errors
 * (401 file not found, 402 timeout, 403 unsupported media), and temporary files are removed.
 */
internal class VastMediaDownloader(
    private val cache: VastMediaCache,
    httpClient: OkHttpClient,
    timeout: Duration = DOWNLOAD_TIMEOUT,
    private val maxMediaBytes: Long = MAX_MEDIA_FILE_BYTES,
) {

    /**
     * A derived client: the call timeout bounds the whole call including redirects. With
     * followSslRedirects(false), redirects that switch between HTTP and HTTPS are not followed.
     */
    private val httpClient = httpClient.newBuilder()
        .callTimeout(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        .followSslRedirects(false)
        .build()

    suspend fun download(file: VastMediaFile): CXResult<File> {
        val extension = EXTENSION_BY_MIME[file.mimeType]
            ?: return vastFailure(403, "Unsupported media MIME type: ${file.mimeType}")
        // This check runs before parsing, so any non-HTTPS scheme is rejected as unsupported media
        // (403).
        if (!file.url.startsWith("https://", ignoreCase = true)) {
            return vastFailure(403, "Media URL must be HTTPS: ${file.url}")
        }
        val url = file.url.toHttpUrlOrNull()
            ?: return vastFailure(403, "Invalid media URL: ${file.url}")

        return withIOContext {
            // The cache key is the raw URL string, not the parsed URL.
            val target = cache.fileFor(file.url, extension)
            // A zero-length file counts as a miss and is downloaded again.
            if (target.exists() && target.length() > 0) {
                logger.d("Media cache hit: ${target.name}")
                cache.touch(target) // LRU: a cache hit is a use
                target.toSuccess()
            } else {
                try {
                    fetchToFile(url, target)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: InterruptedIOException) {
                    vastFailure(402, "Media download timed out: ${file.url}", e)
                } catch (e: IOException) {
                    vastFailure(401, "Media download failed: ${e.message}", e)
                }
            }
        }
    }

    private fun fetchToFile(url: HttpUrl, file: File): CXResult<File> {
        httpClient.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) {
                return vastFailure(401, "Media download returned HTTP ${response.code}.")
            }
            val body = response.body ?: return vastFailure(401, "Media download returned an empty body.")
            // An unknown length is reported as -1 and passes this check; the streaming cap still
            // applies.
            if (body.contentLength() > maxMediaBytes) {
                return vastFailure(
                    403,
                    "Media file declares ${body.contentLength()} bytes, exceeding the $maxMediaBytes cap.",
                )
            }
            // Make room for the largest allowed file immediately before writing.
            if (!cache.ensureCapacity(maxMediaBytes)) {
                return vastFailure(403, "Media cache cannot make room for the download.")
            }
            /* Streams to a unique temporary sibling, so a concurrent download of the same URL cannot write
            * into the same file. */
            val part = cache.partFileFor(file)
            try {
                if (!copyCappedTo(body.byteStream(), part)) {
                    cache.delete(part)
                    return vastFailure(403, "Media file exceeds the $maxMediaBytes byte cap.")
                }
                if (part.length() == 0L) {
                    cache.delete(part)
                    return vastFailure(401, "Media download returned 0 bytes.")
                }
                // Publish the complete file under its final name; a leased existing entry is not deleted.
                if (!part.renameTo(file)) {
                    cache.delete(file)
                    if (!part.renameTo(file)) {
                        cache.delete(part)
                        return vastFailure(401, "Could not move completed download into place.")
                    }
                }
            } catch (e: Throwable) {
                // Any cancellation, IOException, or failure removes the temporary file.
                cache.delete(part)
                // The exception is rethrown so that download maps IOExceptions to VAST errors.
                throw e
            }
            logger.d("Media downloaded: ${file.name} (${file.length()} bytes)")
            return file.toSuccess()
        }
    }

    /** Copies [input] to [output], stopping and returning false if the byte cap is exceeded. */
    private fun copyCappedTo(input: InputStream, output: File): Boolean {
        // use closes the stream even on an early false return, so the caller can delete the part
        // file.
        FileOutputStream(output).use { out ->
            val buffer = ByteArray(COPY_BUFFER_BYTES)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                total += read
                // The cap is checked before writing, so the file never holds more than
                // maxMediaBytes bytes.
                if (total > maxMediaBytes) return false
                out.write(buffer, 0, read)
            }
        }
        return true
    }

    companion object {
        private val logger: CloudXLogger = CXLogger.forComponent("VastMediaDownloader")

        /**
         * 52,428,800 bytes, which is also the amount reserved by ensureCapacity.
         */
        const val MAX_MEDIA_FILE_BYTES = 50 * 1024 * 1024L

        private const val COPY_BUFFER_BYTES = 64 * 1024

        /** Default bound on the whole download call, redirects included. */
        val DOWNLOAD_TIMEOUT = 30.toDuration(DurationUnit.SECONDS)

        val EXTENSION_BY_MIME: Map<String, String> = mapOf(
            "video/mp4" to "mp4",
            "video/webm" to "webm",
            "video/3gpp" to "3gp",
        )
    }
}
