package io.cloudx.sdk

import android.os.Looper
import io.cloudx.sdk.internal.testing.CXDebugConfig
import java.io.File
import java.nio.file.Files
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stub.backend.BackendStub

/** A backend stand-in serving a copy of stubs/backend; the SDK is pointed at its /config. */
fun startBackend(): Pair<BackendStub, File> {
    val dir = Files.createTempDirectory("backend").toFile()
    File("stubs/backend").copyRecursively(dir, overwrite = true)
    val backend = BackendStub(dir.toPath(), 0)
    CXDebugConfig.initServer.url = backend.baseUrl() + "/config"
    return backend to dir
}

/** One backend for the SDK singleton's whole life in the test JVM (its config names this server). */
object SharedBackend {
    private val started by lazy { startBackend() }
    val backend: BackendStub get() = started.first
    val dir: File get() = started.second
}

/** Runs the main looper until [condition] holds. */
fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > end) fail("condition not met in ${timeoutMs}ms")
        Thread.sleep(10)
    }
}

class RecordingInitListener : CloudXInitializationListener {
    @Volatile var result: String? = null
    override fun onInitialized() { result = "initialized" }
    override fun onInitializationFailed(error: CloudXError) { result = "failed:${error.code.name}" }
}
