/*
 * Gathers device facts for outgoing requests. DeviceInfoProvider builds a DeviceInfo from Build
 * fields, the screen layout and the default locale on first access and keeps it, and
 * DeviceInfo.toJson writes it under the request's key names. AndroidIdProvider and
 * MobileCarrierProvider read the Android ID and the network operator name, and each turns a
 * failure into an empty string. Each provider is shared per context through ContextSingleton.
 */
package io.cloudx.sdk.internal.deviceinfo

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import io.cloudx.sdk.internal.util.ContextSingleton
import org.json.JSONObject

/** The device fields the SDK reports. */
internal data class DeviceInfo(
    val manufacturer: String,
    val model: String,
    val osVersion: String,
    val isTablet: Boolean,
    val language: String,
) {
    /**
     * os is always the literal android, and deviceType is tablet or phone according to isTablet.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("make", manufacturer)
        .put("model", model)
        .put("os", "android")
        .put("osv", osVersion)
        .put("deviceType", if (isTablet) "tablet" else "phone")
        .put("language", language)
}

/** Reads the device info once per process. */
internal class DeviceInfoProvider(private val context: Context) {
    /**
     * Built once, on first read, so later changes to the locale or configuration are not
     * reflected.
     */
    val deviceInfo: DeviceInfo by lazy {
        // The size bits of screenLayout are ordered constants, so LARGE and XLARGE count as a
        // tablet while SMALL and NORMAL count as a phone.
        DeviceInfo(
            manufacturer = Build.MANUFACTURER.orEmpty(),
            model = Build.MODEL.orEmpty(),
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            isTablet = (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE,
            language = java.util.Locale.getDefault().language,
        )
    }

    companion object {
        private val singleton = ContextSingleton { DeviceInfoProvider(it) }
        fun instance(context: Context): DeviceInfoProvider = singleton.get(context)
    }
}

/** Settings.Secure.ANDROID_ID. */
internal class AndroidIdProvider(private val context: Context) {
    /**
     * An exception from the settings lookup, or a null id, yields an empty string.
     */
    @SuppressLint("HardwareIds")
    fun getAndroidId(): String =
        runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull().orEmpty()

    companion object {
        private val singleton = ContextSingleton { AndroidIdProvider(it) }
        fun instance(context: Context): AndroidIdProvider = singleton.get(context)
    }
}

/** The mobile carrier's name, read once. */
internal class MobileCarrierProvider(private val context: Context) {
    /**
     * Volatile so that a value stored by one thread is seen by others; two threads racing can both
     * do the lookup, which only repeats the same read.
     */
    @Volatile
    private var carrier: String? = null

    /**
     * Calling this early stores the carrier, so later getCarrier calls skip the TelephonyManager
     * lookup.
     */
    fun warmUp() {
        getCarrier()
    }

    /**
     * The elvis checks only for null, so an empty result is stored and returned from then on; a
     * carrier that appears later is not picked up.
     */
    fun getCarrier(): String = carrier ?: runCatching {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName
    }.getOrNull().orEmpty().also { carrier = it }

    companion object {
        private val singleton = ContextSingleton { MobileCarrierProvider(it) }
        fun instance(context: Context): MobileCarrierProvider = singleton.get(context)
    }
}
