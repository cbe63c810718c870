package io.cloudx.sdk.internal.tracker.crash

/**
 * Safe wrapper over Thread.UncaughtExceptionHandler.
 * Reports the crash to listener and then calls original handler.
 */
internal class SdkCrashHandler(
    private val originalHandler: Thread.UncaughtExceptionHandler?,
    private val reportCrash: (thread: Thread, throwable: Throwable) -> Unit,
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // Reporting runs first because the original handler may end the process. A null original
        // handler means nothing runs after.
        reportCrash(thread, throwable)

        // Call original handler (e.g. system default)
        originalHandler?.uncaughtException(thread, throwable)
    }
}
