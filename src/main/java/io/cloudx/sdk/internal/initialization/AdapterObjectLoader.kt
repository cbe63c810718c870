/*
 * Loads a Kotlin object singleton by class name through reflection. loadInstance sorts the outcome
 * into three cases: null when the class is absent, Success with the instance, or Failure with a
 * short message. load flattens these into a nullable result. An absent class is logged at debug
 * level, and failures are logged as errors and optionally reported as an AdapterDiscoveryFailure
 * metric.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

internal object AdapterObjectLoader {

    fun load(
        className: String,
        logger: CloudXLogger,
        tracker: MetricsTelemetryTracker? = null,
    ): Any? {
        when (val loaded = loadInstance(className)) {
            null -> {
                logger.d("Adapter object not found: $className")
                return null
            }

            is CXResult.Success -> return loaded.value

            is CXResult.Failure -> {
                val error = loaded.error
                // The message reads as a phrase, e.g. "Adapter object missing INSTANCE field:
                // <className>".
                logger.e("Adapter object ${error.message}: $className", error.cause)
                // The metric's description is the cause's toString(), or null when there is no
                // cause.
                tracker?.track(discoveryFailure(className, error.message, error.cause?.toString()))
                return null
            }
        }
    }

    // Adapters are Kotlin objects; the singleton is read from the static INSTANCE field.
    // A missing class means the adapter isn't bundled and yields null.
    private fun loadInstance(className: String): CXResult<Any>? = try {
        val field = Class.forName(className).getField("INSTANCE")
        // INSTANCE is static, so it is read with a null receiver.
        val instance = field.get(null)
        instance?.toSuccess() ?: CloudXErrorCode.INTERNAL_ERROR.toFailure("null INSTANCE")
    } catch (e: ClassNotFoundException) {
        null
    } catch (e: NoSuchFieldException) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure("missing INSTANCE field", e)
    } catch (e: LinkageError) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure("link failure", e)
    } catch (e: Exception) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure("unexpected failure", e)
    }

    /**
     * Always reports the INTERNAL_ERROR code, whatever the underlying failure.
     */
    private fun discoveryFailure(className: String, message: String, cause: String?) =
        TelemetryMetric.AdapterDiscoveryFailure(
            adapterClass = className,
            error = TelemetryError(
                code = CloudXErrorCode.INTERNAL_ERROR.code,
                message = message,
                description = cause
            )
        )
}
