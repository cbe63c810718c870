/*
 * Bridges AppLovin's communicator revenue messages into a shared flow of IlrdProviderEvent.
 * subscribe first confirms by reflection that the AppLovin classes load, then resolves the
 * communicator lazily and registers one subscriber on the max_revenue_events topic. unsubscribe
 * removes that subscriber and clears the stored callback, so a later subscribe registers again.
 * Each message received is mapped by createModel into an event, stamped with the current time and
 * given an AdType derived from the raw format name, then emitted to events inside the coroutine
 * scope.
 */
package io.cloudx.sdk.internal.ilrd.provider

import android.content.Context
import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.sdk.AppLovinSdk

import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Implementation of events provider for AppLovin
 * Communicate with Applovin SDK directly.
 */
internal class ApplovinIlrd(
    private val context: Context,
    accountName: String,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("ApplovinIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) :
    IlrdProvider {

    companion object {
        private const val MAX_REVENUE_EVENTS = "max_revenue_events"
        private const val SDK_VERSION_13_2 = 13020000

        private val logger = CXLogger.forComponent("ApplovinIlrd")

        /**
         * Matching is by case-insensitive prefix, checked top to bottom: "interstitial" and
         * "INTER" both give Interstitial, and "REWARDED_INTER" gives Rewarded because the reward
         * check comes first. An unknown name logs a warning and gives null, so the event keeps
         * rawAdFormat but has a null adFormat.
         */
        @VisibleForTesting
        internal fun String.toAdType(): AdType? = when {
            startsWithIgnoreCase("app_open")
                    || startsWithIgnoreCase("appopen")
                -> AdType.AppOpen

            startsWithIgnoreCase("inter") ->
                AdType.Interstitial

            startsWithIgnoreCase("reward") ->
                AdType.Rewarded


            startsWithIgnoreCase("banner") ->
                AdType.AdView.Banner

            startsWithIgnoreCase("mrec") ->
                AdType.AdView.MREC

            startsWithIgnoreCase("native") ->
                AdType.Native

            else -> {
                logger.w("Unknown AppLovin ad format: ${this}")
                null
            }
        }

        private fun String.startsWithIgnoreCase(prefix: String): Boolean =
            startsWith(prefix, ignoreCase = true)
    }

    override val platform: IlrdProvider.Platform = IlrdProvider.Platform.AppLovin

    /**
     * With the default zero replay and zero buffer, emit suspends until every active collector
     * takes the event, and events emitted while nothing collects are dropped.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()
    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }

    // Use lowercase snake case for communicator ID
    @VisibleForTesting
    val accountNameAsSnakeCase by lazy {
        // For example, "My AccountName" becomes "My Account_Name" after the camel-case split, then
        // "My_Account_Name" after the whitespace step, and finally "my_account_name".
        accountName
            .replace("([a-z])([A-Z])".toRegex(), "$1_$2")
            .replace("\\s+".toRegex(), "_")
            .lowercase()
    }

    /**
     * Holds the registered subscriber; being non-null is what makes a repeated subscribe a no-op.
     */
    private var _callback: AppLovinCommunicatorSubscriber? = null

    private val communicator by lazy {
        when {
            // At or above the version constant the no-argument getInstance is used; older SDKs get
            // the overload that takes the context.
            AppLovinSdk.VERSION_CODE >= SDK_VERSION_13_2 -> AppLovinCommunicator.getInstance()
            else -> AppLovinCommunicator.getInstance(context)
        }
    }

    override fun subscribe(): CXResult<Unit> {
        // The class checks and the first access to the lazy communicator sit inside the try, so a
        // missing or incompatible AppLovin SDK becomes a Failure result instead of an exception.
        val communicator = try {
            verifyClassesAvailable()
            communicator
        } catch (e: Throwable) {
            return CXResult.Failure(e.toCloudXError())
        }

        communicator.apply {
            // Already subscribed, so success is returned without registering a second subscriber.
            if (_callback != null) {
                return@apply
            }
            val callback = createCallback()
            _callback = callback
            subscribe(callback, MAX_REVENUE_EVENTS)
        }
        return Unit.toSuccess()
    }

    override fun unsubscribe(): CXResult<Unit> = try {
        verifyClassesAvailable()
        _callback?.let {
            communicator.unsubscribe(it, MAX_REVENUE_EVENTS)
        }
        // Cleared even when nothing was registered, so the call also succeeds when subscribe never
        // ran.
        _callback = null
        Unit.toSuccess()
    } catch (e: Throwable) {
        CXResult.Failure(e.toCloudXError())
    }

    private fun verifyClassesAvailable() {
        // here we are verifying that AppLovin SDK is really integrated as third-party.
        Class.forName("com.applovin.sdk.AppLovinSdk")
        Class.forName("com.applovin.communicator.AppLovinCommunicator")
        Class.forName("com.applovin.communicator.AppLovinCommunicatorMessage")
        Class.forName("com.applovin.communicator.AppLovinCommunicatorSubscriber")
    }

    private fun createCallback() = object : AppLovinCommunicatorSubscriber {
        override fun getCommunicatorId() = accountNameAsSnakeCase
        override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
            // Once the scope is cancelled, messages are ignored and no work is launched on it.
            if (!scope.isActive) {
                return
            }
            // Runs the suspending emit in a new coroutine, because the AppLovin callback itself
            // cannot suspend.
            scope.launch {
                val event = createModel(message.messageData)
                _events.emit(event)
            }
        }
    }

    /**
     * Creates [IlrdProviderEvent] from [AppLovinCommunicatorMessage.getMessageData]
     */
    private fun createModel(payload: Bundle): IlrdProviderEvent {
        // Bundle.getDouble returns 0.0 for a missing key, so containsKey keeps an absent revenue
        // as null rather than a reported zero.
        fun Bundle.getNullableDouble(key: String) = when {
            containsKey(key) -> getDouble(key)
            else -> null
        }

        val rawAdFormat = payload.getString("ad_format")

        // currencyCode is always null from this provider, and platform carries the enum name
        // "AppLovin".
        return IlrdProviderEvent(
            timestamp = timeProvider.currentTime(),
            platform = platform.name,
            revenue = payload.getNullableDouble("revenue"),
            currencyCode = null,
            precision = payload.getString("precision"),
            countryCode = payload.getString("country_code"),
            networkName = payload.getString("network_name"),
            adUnitId = payload.getString("max_ad_unit_id"),
            thirdPartyAdPlacementId = payload.getString("third_party_ad_placement_id"),
            rawAdFormat = rawAdFormat,
            adFormat = rawAdFormat?.toAdType(),
            creativeId = payload.getString("creative_id"),
            networkPlacement = payload.getString("network_placement"),
            userSegment = payload.getString("user_segment"),
            id = payload.getString("id"),
        )
    }
}
