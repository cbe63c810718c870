/*
 * Builds a ConfigRequest for one session from the SDK block, device identifiers, privacy strings
 * and adapter metadata. The SDK block, advertising ID, app set ID and install ID each start as a
 * child coroutine of one coroutineScope. The function returns only after all four finish, and a
 * failure in any of them cancels the others. The Android ID, the privacy values and the adapter
 * metadata are read on the calling coroutine while the ConfigRequest is built.
 */
@file:JvmName("ConfigRequestKt")

package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.deviceinfo.AndroidIdProvider
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.wire.v2.PrivacyBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * privacyService has no default and follows parameters that do, so callers pass it by name. The
 * default sdkBlockProvider is built from the sdkVersion and mediationProvider given in the same
 * call.
 */
internal suspend fun createConfigRequest(
    context: Context,
    sessionId: String,
    forceTestMode: Boolean? = null,
    mediationProvider: String? = null,
    sdkVersion: String = "4.7.0",
    sdkBlockProvider: SDKBlockProvider = SDKBlockProvider(
        context = context,
        sdkVersion = sdkVersion,
        mediationProvider = mediationProvider,
    ),
    advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    androidIdProvider: AndroidIdProvider = AndroidIdProvider.instance(context),
    appSetIdProvider: AppSetIdProvider = AppSetIdProvider.instance(context),
    installIdProvider: InstallIdProvider = InstallIdProvider.instance(context),
    privacyService: PrivacyService,
    adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.instance,
): ConfigRequest = coroutineScope {
    // Identifiers are fetched concurrently, then awaited in order.
    val sdk = async { sdkBlockProvider.create() }
    val adId = async { advertisingIdProvider.getAdvertisingId() }
    // peekAppSetId may return null. A blank value is also turned into null below, so the request
    // never carries an empty app set ID.
    val appSetId = async { appSetIdProvider.peekAppSetId() }
    val installId = async { installIdProvider.getInstallId() }

    // Each await runs as its argument is evaluated, so the ad ID is awaited before the app set and
    // install IDs. Both ad-tracking flags take the same isLimitAdTrackingEnabled value and become
    // false when no ad ID data comes back.
    ConfigRequest(
        id = sessionId,
        sdk = sdk.await(),
        privacy = adId.await().let { adIdData ->
            PrivacyBlock(
                advertisingId = adIdData?.advertisingId,
                appSetId = appSetId.await()?.takeIf { it.isNotBlank() },
                installId = installId.await(),
                androidId = androidIdProvider.getAndroidId().takeIf { it.isNotBlank() },
                deviceRestrictsAdTracking = adIdData?.isLimitAdTrackingEnabled ?: false,
                appRestrictsAdTracking = adIdData?.isLimitAdTrackingEnabled ?: false,
                gdprApplies = privacyService.gdprApplies(),
                tcf = privacyService.tcString(),
                usPrivacy = privacyService.resolveUsPrivacyString(),
                gppString = privacyService.gppString(),
                gppSid = privacyService.gppSid(),
            )
        },
        adapterMetadata = adapterMetadataResolver.resolve(),
        forceTestMode = forceTestMode
    )
}
