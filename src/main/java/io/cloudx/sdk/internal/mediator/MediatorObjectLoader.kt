/*
 * Loads a Kotlin object singleton by class name through reflection. load reduces every outcome to
 * the instance or null. A missing class is logged at debug level; any other failure is logged as
 * an error with its cause.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

internal object MediatorObjectLoader {
    fun load(
        className: String,
        logger: CloudXLogger,
    ): Any? {
        return when (val load = loadInstance(className)) {
            null -> {
                logger.d("Mediator object not found: $className")
                null
            }

            is CXResult.Success -> load.value
            is CXResult.Failure -> {
                logger.e("Mediator object ${load.error.message}: $className", load.error.cause)
                null
            }
        }
    }

    // Reads the static INSTANCE field of a Kotlin object; null means the class is absent.
    private fun loadInstance(className: String): CXResult<Any>? {
        return try {
            // get(null) works because INSTANCE is a static field. A null value becomes a Failure,
            // not a "not found" null.
            Class.forName(className)
                .getField("INSTANCE")
                .get(null)
                ?.toSuccess()
                ?: CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("null INSTANCE")
        } catch (e: ClassNotFoundException) {
            // ClassNotFoundException is not a LinkageError but is an Exception, so this catch must
            // stay ahead of the generic one to keep absence distinct from failure.
            return null
        } catch (e: LinkageError) {
            CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("link failure", e)
        } catch (e: NoSuchFieldException) {
            CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("missing INSTANCE field", e)
        } catch (e: Exception) {
            CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("unexpected failure", e)
        }
    }
}
