package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.createIabSharedPreferences

/** TCF signals from the IAB keys in the default shared preferences. */
internal class TCFProviderImpl(private val prefs: SharedPreferences) : TCFProvider {

    /** IABTCF_gdprApplies: 1 → true, 0 → false, absent → null. */
    override fun gdprApplies(): Boolean? = when (readInt(prefs, KEY_GDPR_APPLIES)) {
        1 -> true
        0 -> false
        else -> null
    }

    override fun tcString(): String? = prefs.getString(KEY_TC_STRING, null)?.takeIf { it.isNotBlank() }

    companion object {
        const val KEY_GDPR_APPLIES = "IABTCF_gdprApplies"
        const val KEY_TC_STRING = "IABTCF_TCString"

        fun create(context: Context) = TCFProviderImpl(createIabSharedPreferences(context))
    }
}

/** The IAB US Privacy string (IABUSPrivacy_String), e.g. "1YYN". */
internal class USPrivacyProviderImpl(private val prefs: SharedPreferences) : USPrivacyProvider {

    override fun usPrivacyString(): String? = prefs.getString(KEY_US_PRIVACY, null)?.takeIf { it.isNotBlank() }

    companion object {
        const val KEY_US_PRIVACY = "IABUSPrivacy_String"

        fun create(context: Context) = USPrivacyProviderImpl(createIabSharedPreferences(context))
    }
}

/** The IAB keys may be stored as int or as string by different CMPs. */
private fun readInt(prefs: SharedPreferences, key: String): Int? = when (val v = prefs.all[key]) {
    is Int -> v
    is String -> v.toIntOrNull()
    is Long -> v.toInt()
    else -> null
}

/**
 * Consent from the IAB TCF signals: null when GDPR does not apply or is unknown; otherwise the
 * decoded TC string (from the TCF keys, else from the GPP string) decides.
 */
internal fun resolveIabGdprConsent(tcf: TCFProvider, gpp: GPPProvider): Boolean? {
    if (tcf.gdprApplies() != true) return null
    val tcString = tcf.tcString() ?: gpp.extractTcStringFromGpp() ?: return null
    val consent = gpp.decodeTcString(tcString) ?: return null
    return !consent.requiresPiiRemoval()
}

/**
 * Do-not-sell from the US Privacy string "1" + notice + opt-out + LSPA: the third character
 * 'Y' means the user opted out of sale; '-' or a malformed string gives null.
 */
internal fun resolveIabUsPrivacyDoNotSell(usp: USPrivacyProvider): Boolean? {
    val s = usp.usPrivacyString() ?: return null
    if (s.length != 4 || s[0] != '1') return null
    return when (s[2].uppercaseChar()) {
        'Y' -> true
        'N' -> false
        else -> null
    }
}
