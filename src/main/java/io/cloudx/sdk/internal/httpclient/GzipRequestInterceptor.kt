/*
 * Compresses outgoing request bodies with gzip in an OkHttp interceptor, skipping requests that
 * have no body or already declare a Content-Encoding. The body is compressed fully into memory
 * first, so the exact compressed length can be sent as Content-Length. The replacement body
 * replays that buffer.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

internal class GzipRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val body = original.body ?: return chain.proceed(original)

        // Leave a body that already has a Content-Encoding.
        if (original.header("Content-Encoding") != null) return chain.proceed(original)

        val gzipped = gzip(body)
        val request = original.newBuilder()
            .header("Content-Encoding", "gzip")
            .header("Content-Length", gzipped.contentLength().toString())
            .method(original.method, gzipped)
            .build()
        return chain.proceed(request)
    }

    private fun gzip(body: RequestBody): RequestBody {
        val bytes = Buffer()
        // Closing the GzipSink writes the gzip trailer, so the size is read only after the use
        // block.
        GzipSink(bytes).buffer().use { body.writeTo(it) }
        val size = bytes.size
        return object : RequestBody() {
            override fun contentType(): MediaType? = body.contentType()
            override fun contentLength(): Long = size
            override fun writeTo(sink: BufferedSink) {
                // Writing a clone leaves the buffer intact, so every writeTo call, for example on
                // a retry, sends the full bytes.
                sink.writeAll(bytes.clone())
            }
        }
    }
}
