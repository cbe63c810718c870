/*
 * Turns SDK, app, device and privacy values into the JSON objects a request carries.
 * SDKBlockProvider combines the version, account and mediation settings it was built with and the
 * current app, device and carrier info into an SDKBlock, whose toJson writes the sdk object.
 * PrivacyBlock is filled by its caller and writes its own object. Optional fields go through
 * JSONObject.putOpt, so a null value leaves its key out instead of writing a JSON null.
 */
package io.cloudx.sdk.internal.wire.v2

import android.content.Context
import io.cloudx.sdk.internal.adapter.SDK_VERSION
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfo
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.deviceinfo.MobileCarrierProvider
import org.json.JSONArray
import org.json.JSONObject

/** The `sdk` block every request carries: SDK version, app, device. */
internal data class SDKBlock(
    val sdkVersion: String,
    val accountId: String?,
    val mediationProvider: String?,
    val app: AppInfo,
    val device: DeviceInfo,
    val carrier: String,
) {
    /**
     * platform is always the literal android. The carrier is put inside the device object rather
     * than beside it, so a reader finds it at device.carrier.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("version", sdkVersion)
        .put("platform", "android")
        .putOpt("accountId", accountId)
        .putOpt("mediationProvider", mediationProvider)
        .put("app", app.toJson())
        .put("device", device.toJson().put("carrier", carrier))
}

internal class SDKBlockProvider(
    private val context: Context,
    private val accountId: String? = null,
    private val sdkVersion: String = SDK_VERSION,
    private val mediationProvider: String? = null,
) {
    /**
     * Nothing is held here: each call asks the three providers again, so a block made later
     * carries whatever they return at that moment.
     */
    fun create(): SDKBlock = SDKBlock(
        sdkVersion,
        accountId,
        mediationProvider,
        AppInfoProvider.instance(context).appInfo,
        DeviceInfoProvider.instance(context).deviceInfo,
        MobileCarrierProvider.instance(context).getCarrier(),
    )
}

/** The `privacy` block of the config request. */
internal data class PrivacyBlock(
    val advertisingId: String?,
    val appSetId: String?,
    val installId: String?,
    val androidId: String?,
    val deviceRestrictsAdTracking: Boolean,
    val appRestrictsAdTracking: Boolean,
    val gdprApplies: Boolean?,
    val tcf: String?,
    val usPrivacy: String?,
    val gppString: String?,
    val gppSid: List<Int>?,
) {
    /**
     * The two tracking flags are always written, while each nullable field is dropped when null.
     * So gdprApplies null omits the key, but false writes false. For gppSid, listOf(7, 8) becomes
     * [7, 8], an empty list becomes [], and null omits the key.
     */
    fun toJson(): JSONObject = JSONObject()
        .putOpt("advertisingId", advertisingId)
        .putOpt("appSetId", appSetId)
        .putOpt("installId", installId)
        .putOpt("androidId", androidId)
        .put("deviceRestrictsAdTracking", deviceRestrictsAdTracking)
        .put("appRestrictsAdTracking", appRestrictsAdTracking)
        .putOpt("gdprApplies", gdprApplies)
        .putOpt("tcf", tcf)
        .putOpt("usPrivacy", usPrivacy)
        .putOpt("gppString", gppString)
        .putOpt("gppSid", gppSid?.let { JSONArray(it) })
}
