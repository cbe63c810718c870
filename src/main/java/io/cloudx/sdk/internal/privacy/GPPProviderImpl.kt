/*
 * Reads Global Privacy Platform data from the IAB shared preferences and turns one section into a
 * GppConsent. Every decode path needs both the stored string and the SID list.
 * selectSectionPayload then pairs each SID with a '~'-separated payload by position and hands that
 * payload to the EU TCF or US decoder. Read errors and malformed layouts are logged and yield null
 * rather than throwing.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context
import android.content.SharedPreferences

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.createIabSharedPreferences

internal class GPPProviderImpl(
    private val sharedPrefs: SharedPreferences,
    private val vendorId: Int = CLOUDX_VENDOR_ID
) : GPPProvider {

    companion object {
        private const val CLOUDX_VENDOR_ID = 1510

        fun create(context: Context): GPPProviderImpl =
            GPPProviderImpl(createIabSharedPreferences(context))
    }

    private val logger = CXLogger.forComponent("GPPProvider")

    /**
     * Created once with vendorId, so every TCF decode looks up consent for that same vendor.
     */
    private val euTcfDecoder = EuTcfDecoder(vendorId)

    private val usPrivacyDecoder = UsPrivacyDecoder()

    override fun gppString(): String? {
        return try {
            // A blank stored value counts as absent, so callers get null rather than an empty
            // string.
            val gpp = sharedPrefs.getString("IABGPP_HDR_GppString", null)?.takeIf { it.isNotBlank() }
            gpp
        } catch (e: Exception) {
            logger.e("Failed to read GPP string", e)
            null
        }
    }

    override fun gppSid(): List<Int>? {
        return try {
            // Example: "8_7,7" splits into 8, 7, 7, then distinct and sorted give [7, 8];
            // non-integer parts are dropped, and if none remain the result is null.
            sharedPrefs.getString("IABGPP_GppSID", null)?.takeIf { it.isNotBlank() }?.let {
                it.trim()
                    .split(Regex("[_,]"))
                    .mapNotNull { section -> section.trim().toIntOrNull() }
                    .distinct()
                    .sorted()
                    .takeIf { list -> list.isNotEmpty() }
            }
        } catch (e: Exception) {
            logger.e("Failed to read or parse GPP SID", e)
            null
        }
    }

    // Section IDs: 2 = EU TCF v2, 7 = US National, 8 = US California
    override fun decodeGpp(target: GppTarget?): GppConsent? {
        val gpp = gppString() ?: return null
        val sids = gppSid() ?: return null
        // With no target only the two US sections are tried; the EU TCF section is decoded only
        // when asked for explicitly.
        if (target == null) {
            val results = listOfNotNull(
                decodeSection(gpp, sids, 8) { payload -> usPrivacyDecoder.decodeUsCa(payload) },
                decodeSection(gpp, sids, 7) { payload -> usPrivacyDecoder.decodeUsNational(payload) },
            )
            // A result needing PII removal wins; otherwise California is listed first, so it is
            // returned when both sections decode and neither is restrictive.
            return results.firstOrNull { it.requiresPiiRemoval() } ?: results.firstOrNull()
        }
        return when (target) {
            GppTarget.EU_TCF -> decodeSection(gpp, sids, 2) { payload -> euTcfDecoder.decode(payload) }
            GppTarget.US_CA -> decodeSection(gpp, sids, 8) { payload -> usPrivacyDecoder.decodeUsCa(payload) }
            GppTarget.US_NATIONAL -> decodeSection(gpp, sids, 7) { payload -> usPrivacyDecoder.decodeUsNational(payload) }
        }
    }

    override fun decodeTcString(tcString: String): GppConsent? {
        // Drops everything from the first '.' on; a string with no '.' is decoded whole.
        val consentString = tcString.substringBefore('.')
        return euTcfDecoder.decode(consentString)
    }

    override fun extractTcStringFromGpp(): String? {
        val gpp = gppString() ?: return null
        val sids = gppSid() ?: return null

        // SID 2 is the EU TCF v2 section
        if (!sids.contains(2)) return null

        val tcString = selectSectionPayload(gpp, sids, 2)
        return tcString
    }

    private fun decodeSection(
        gpp: String,
        sids: List<Int>,
        sid: Int,
        decoder: (String) -> GppConsent?,
    ): GppConsent? {
        if (!sids.contains(sid)) return null
        val payload = selectSectionPayload(gpp, sids, sid) ?: return null
        return decoder(payload)
    }

    /**
     * Selects the correct section payload by aligning SID list index with section payload index.
     * Returns the first base64 element (before any '.') or null on mismatch / not found.
     */
    private fun selectSectionPayload(gpp: String, sids: List<Int>, sid: Int): String? {
        // Example: "HDR~A~B" with SIDs [2, 7] gives payloads [A, B], so SID 7 maps to index 1 and
        // returns B; empty parts from doubled '~' are discarded before counting.
        val elements = gpp.split("~").filter { it.isNotBlank() }
        if (elements.size < 2) {
            logger.e("Malformed GPP string: expected at least 2 parts (header + sections), got ${elements.size}")
            return null
        }
        val payloads = elements.drop(1)
        // Positional pairing only holds when each SID has exactly one payload, so any count
        // mismatch returns null.
        if (payloads.size != sids.size) {
            logger.e("GPP string mismatch: ${sids.size} SIDs but ${payloads.size} section payloads")
            return null
        }
        val sectionIndex = sids.indexOf(sid)
        if (sectionIndex == -1) {
            logger.d("SID $sid not present in GPP string")
            return null
        }
        if (sectionIndex < 0 || sectionIndex >= payloads.size) {
            logger.e("SID index $sectionIndex out of bounds for ${payloads.size} payloads")
            return null
        }
        val baseBase64 = payloads[sectionIndex].substringBefore('.')
        return baseBase64
    }
}
