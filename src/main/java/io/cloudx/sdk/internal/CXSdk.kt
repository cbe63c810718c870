/*
 * Holds the process-wide SDK instance and its initialization state machine. initialize moves the
 * state through a StateFlow that ad handles collect to wait for Initialized, and sdkContext reads
 * the context straight out of that state.
 */
package io.cloudx.sdk.internal

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.initialization.InitializationService
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The SDK's one instance: its init state and, once initialized, its [CXSdkContext]. */
internal class CXSdk private constructor() {

    private val logger = CXLogger.forComponent("CXSdk")

    private val _initState = MutableStateFlow<InitializationState>(InitializationState.Uninitialized)
    val initState: StateFlow<InitializationState> = _initState

    val sdkContext: CXSdkContext?
        get() = (_initState.value as? InitializationState.Initialized)?.sdkContext

    /**
     * Uninitialized → Initializing → Initialized, or back to Uninitialized on failure. A call while
     * initializing or initialized returns the current outcome without starting again.
     */
    suspend fun initialize(
        context: Context,
        appKey: String,
        initializationService: InitializationService = InitializationService(),
    ): CXResult<CXSdkContext> {
        when (val state = _initState.value) {
            is InitializationState.Initialized -> return CXResult.Success(state.sdkContext)
            // A second caller during initialization gets an INTERNAL_ERROR failure instead of
            // waiting for the first one.
            InitializationState.Initializing ->
                return CXResult.Failure(CloudXErrorCode.INTERNAL_ERROR.toCloudXError("Initialization already in progress"))
            InitializationState.Uninitialized -> Unit
        }
        // The state is switched before the suspending call, so callers arriving while the service
        // runs see Initializing.
        _initState.value = InitializationState.Initializing
        val result = try {
            initializationService.initialize(context, appKey)
        } catch (e: CancellationException) {
            _initState.value = InitializationState.Uninitialized
            throw e
        } catch (e: Exception) {
            logger.e("Initialization failed", e)
            CXResult.Failure(e.toCloudXError())
        }
        _initState.value = when (result) {
            is CXResult.Success -> InitializationState.Initialized(result.value)
            is CXResult.Failure -> InitializationState.Uninitialized
        }
        return result
    }

    companion object {
        /**
         * Kotlin callers use instance; Java sees its getter as instanceRef, which leaves the
         * getInstance name free for the explicit function below.
         */
        @get:JvmName("instanceRef")
        val instance: CXSdk by lazy { CXSdk() }

        fun getInstance(): CXSdk = instance

        fun getInstanceOrNull(): CXSdk? = instance
    }
}
