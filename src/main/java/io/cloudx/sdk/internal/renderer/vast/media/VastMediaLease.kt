/*
 * Pairs a media file with a release callback that runs at most once, however many times or from
 * however many threads close is called.
 */
package io.cloudx.sdk.internal.renderer.vast.media

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

internal class VastMediaLease(
    val file: File,
    private val release: () -> Unit,
) : AutoCloseable {

    private val closed = AtomicBoolean(false)

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            release()
        }
    }
}
