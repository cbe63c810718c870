/*
 * Builds interstitial and rewarded ad wrappers for one mediator attempt. Each public method first
 * checks the readiness registry for the attempt's mediator. It then looks up that mediator's
 * factory by name, builds params from the application context and the attempt's server extras, and
 * wraps the created ad with the lifecycle tracker. The shared create helper turns thrown
 * exceptions and LinkageErrors into MEDIATOR_INTERNAL_ERROR failures. A mediator that is not
 * ready, or has no factory, gives a MEDIATOR_INITIALIZATION_ERROR failure. Cancellation and other
 * Errors still propagate.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapper
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import java.util.concurrent.CancellationException

internal class MediatorFullscreenWrapperFactory(
    context: Context,
    private val factories: MediatorFactories,
    private val readiness: MediatorReadinessRegistry,
) {
    /**
     * Only the application context is kept and handed to mediator params, so the factory does not
     * hold on to the caller's context.
     */
    private val appContext = context.applicationContext

    fun createInterstitial(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        adLifecycleTracker: MediatorAdLifecycleTracker,
    ): CXResult<InterstitialWrapper> = create(attempt) {
        // Readiness is checked before the factory lookup, so an uninitialized mediator reports
        // "has not initialized" even if it also has no factory.
        if (!readiness.isReady(attempt.mediatorName)) return unavailable(attempt, "has not initialized")
        val factory = factories.interstitials[attempt.mediatorName]
            ?: return unavailable(attempt, "has no interstitial factory")
        // The component is the mediator name plus a suffix; for example, mediator name Foo gives
        // FooInterstitialMediator.
        val mediatorAd = factory.create(
            MediatorParamsFactory.createInterstitialParams(
                context = appContext,
                adUnitId = adUnitId,
                serverExtras = attempt.mediatorExtras,
                component = "${attempt.mediatorName}InterstitialMediator",
            )
        )
        InterstitialMediatorWrapper(adUnitId, mediatorAd, adLifecycleTracker).toSuccess()
    }

    fun createRewarded(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        adLifecycleTracker: MediatorAdLifecycleTracker,
    ): CXResult<RewardedWrapper> = create(attempt) {
        if (!readiness.isReady(attempt.mediatorName)) return unavailable(attempt, "has not initialized")
        val factory = factories.rewardedAds[attempt.mediatorName]
            ?: return unavailable(attempt, "has no rewarded factory")
        val mediatorAd = factory.create(
            MediatorParamsFactory.createRewardedParams(
                context = appContext,
                adUnitId = adUnitId,
                serverExtras = attempt.mediatorExtras,
                component = "${attempt.mediatorName}RewardedMediator",
            )
        )
        RewardedMediatorWrapper(adUnitId, mediatorAd, adLifecycleTracker).toSuccess()
    }

    // Turns creation failures (including missing mediator classes) into a Failure result; cancellation is rethrown.
    private inline fun <T> create(
        attempt: Config.MediatorAttempt,
        block: () -> CXResult<T>,
    ): CXResult<T> = try {
        // Because create is inline, the return statements inside the callers' blocks exit
        // createInterstitial or createRewarded directly with their Failure.
        block()
    } catch (t: CancellationException) {
        // This catch must come before the Exception catch: CancellationException is an Exception
        // and would otherwise be turned into a Failure.
        throw t
    } catch (t: LinkageError) {
        // LinkageError is an Error, not an Exception, so it needs its own catch, for example
        // NoClassDefFoundError thrown while creating a mediator ad.
        t.failedCreation(attempt)
    } catch (t: Exception) {
        t.failedCreation(attempt)
    }

    private fun unavailable(attempt: Config.MediatorAttempt, reason: String): CXResult.Failure =
        CloudXErrorCode.MEDIATOR_INITIALIZATION_ERROR.toFailure(
            "${attempt.mediatorName} mediator $reason"
        )

    /**
     * When the throwable has no message, its simple class name is used instead, e.g. "Failed to
     * create Foo mediator: NullPointerException".
     */
    private fun Throwable.failedCreation(attempt: Config.MediatorAttempt): CXResult.Failure =
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure(
            message = "Failed to create ${attempt.mediatorName} mediator: ${message ?: javaClass.simpleName}",
            cause = this,
        )
}
