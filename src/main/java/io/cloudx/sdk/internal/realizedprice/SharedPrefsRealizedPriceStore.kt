/*
 * Persists one CPM string and one precision string per ad unit in a private SharedPreferences
 * file, and rebuilds RealizedPrice values from them. Writes ignore blank ids and non-finite or
 * non-positive CPMs. Reads apply the same checks, so a malformed or foreign value comes back as
 * null rather than throwing. entries lists every key, skips the precision companions and reuses
 * get, so only entries that parse are returned. A later store for the same id overwrites both
 * keys.
 */
package io.cloudx.sdk.internal.realizedprice

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.CXLogger

/**
 * `SharedPreferences`-backed [RealizedPriceStore].
 *
 * Each realized-price entry writes:
 *  * `<adUnitId>` = CPM in USD (fractional, as a `Double` string).
 *  * `<adUnitId>.precision` = precision name, or `"undefined"` if absent.
 */
class SharedPrefsRealizedPriceStore(
    private val prefs: SharedPreferences,
) : RealizedPriceStore {
    private val logger = CXLogger.forComponent("RealizedPriceStore")

    override fun store(adUnitId: String, cpm: Double, precision: String?) {
        if (adUnitId.isBlank() || !cpm.isFinite() || cpm <= 0) return

        // Both keys go through one editor and one apply, so they are committed together. The disk
        // write happens asynchronously.
        prefs.edit()
            .putString(adUnitId, cpm.toString())
            .putString(precisionKey(adUnitId), precision?.takeIf { it.isNotBlank() } ?: UNDEFINED)
            .apply()
    }

    override fun get(adUnitId: String): RealizedPrice? {
        if (adUnitId.isBlank()) return null
        // A missing key, a non-string value (its exception is caught in readString) or unparsable
        // text all yield null.
        val cpm = readString(adUnitId)?.toDoubleOrNull() ?: return null
        if (!cpm.isFinite() || cpm <= 0) return null
        return RealizedPrice(
            cpm = cpm,
            precision = readString(precisionKey(adUnitId))?.takeIf { it.isNotBlank() } ?: UNDEFINED,
        )
    }

    override fun entries(): Map<String, RealizedPrice> {
        val snapshot = try {
            prefs.all
        } catch (e: Exception) {
            logger.w("Failed to enumerate realized prices", e)
            return emptyMap()
        }

        return buildMap {
            snapshot.keys.forEach { key ->
                if (key.endsWith(PRECISION_SUFFIX)) return@forEach
                val value = this@SharedPrefsRealizedPriceStore.get(key) ?: return@forEach
                put(key, value)
            }
        }
    }

    private fun readString(key: String): String? = try {
        prefs.getString(key, null)
    } catch (e: Exception) {
        logger.w("Ignoring unreadable realized-price entry for $key", e)
        null
    }

    private fun precisionKey(key: String) = "$key$PRECISION_SUFFIX"

    companion object {
        private const val PREFS_NAME = "cloudx_gw_realized"
        private const val PRECISION_SUFFIX = ".precision"
        private const val UNDEFINED = "undefined"

        /**
         * Using the application context keeps the store from holding on to a shorter-lived Context
         * such as an Activity.
         */
        fun from(context: Context): SharedPrefsRealizedPriceStore =
            SharedPrefsRealizedPriceStore(
                context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            )
    }
}
