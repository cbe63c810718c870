package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.internal.CXLogger

/**
 * Decodes IAB TCF v2 consent data to determine GDPR compliance decisions.
 *
 * The TCF string uses a bit-packed binary format; this decoder reads the purpose consent
 * bits and the vendor consent section (bit field or range encoding).
 *
 * @property vendorId The vendor ID whose consent is looked up in the vendor consent section.
 */
internal class EuTcfDecoder(private val vendorId: Int) {
    private val logger = CXLogger.forComponent("EuTcfDecoder")

    /**
     * Bit offsets within the TCF v2 core string. Purpose consents start at 152. MaxVendorId spans
     * 16 bits from 213, so the encoding flag sits at 213 + 16 = 229 and the vendor section starts
     * at 230.
     */
    companion object {
        private const val PURPOSE_CONSENT_OFFSET = 152

        private const val MAX_VENDOR_ID_OFFSET = 213
        private const val MAX_VENDOR_ID_LENGTH = 16
        private const val ENCODING_TYPE_OFFSET = 229
        private const val VENDOR_CONSENT_OFFSET = 230
    }

    /**
     * Decodes a TCF v2 consent string and extracts GDPR-relevant consent information.
     *
     * @param tcString The TCF v2 consent string (Base64-URL encoded, WITHOUT GPP wrapper).
     * @return [GppConsent] containing decoded consent information, or null if decoding fails
     */
    fun decode(tcString: String): GppConsent? {
        // Any exception from Base64 decoding or parsing yields null instead of propagating, so a
        // malformed string reads as no consent data.
        return try {
            val bitString = BitStringUtils.base64UrlToBits(tcString)
            logger.d("Decoded TCF bit string length: ${bitString.length} bits")

            // Purpose consent bits for purposes 1 and 2
            val hasUserConsent = BitStringUtils.readBit(
                bitString,
                PURPOSE_CONSENT_OFFSET
            )
            // Bit 153 is purpose 2. A string shorter than the offset reads as false rather than
            // failing.
            val hasPersonalization = BitStringUtils.readBit(
                bitString,
                PURPOSE_CONSENT_OFFSET + 1
            )
            // Vendor parsing returns false on its own errors, so a result is still produced when
            // only the vendor section is unreadable.
            val hasVendorConsent = parseVendorConsent(bitString)

            GppConsent(
                purpose1 = hasUserConsent,
                purpose2 = hasPersonalization,
                vendorConsent = hasVendorConsent,
            )
        } catch (e: Exception) {
            logger.e("TC string decode failed", e)
            null
        }
    }

    private fun parseVendorConsent(bitString: String): Boolean {
        return try {
            // Minimum length check (varies based on MaxVendorId)
            if (bitString.length < VENDOR_CONSENT_OFFSET) {
                logger.e("TCF string too short (${bitString.length} bits), missing vendor consent section")
                return false
            }

            // Read MaxVendorId to validate vendor ID is in range
            val maxVendorId = BitStringUtils.readInt(
                bitString,
                MAX_VENDOR_ID_OFFSET,
                MAX_VENDOR_ID_LENGTH
            )

            // readInt returns 0 when bits are missing, so an unreadable MaxVendorId rejects every
            // positive vendor ID here.
            if (vendorId > maxVendorId) {
                logger.d("Vendor $vendorId is beyond MaxVendorId ($maxVendorId), no consent")
                return false
            }

            // Read encoding type
            val isRangeEncoding = BitStringUtils.readBit(bitString, ENCODING_TYPE_OFFSET)

            // A 0 at bit 229 selects the bit field, and a 1 selects range entries.
            if (!isRangeEncoding) {
                // BitField encoding
                parseVendorConsentBitField(bitString)
            } else {
                // Range encoding
                parseVendorConsentRange(bitString)
            }
        } catch (e: Exception) {
            logger.e("Failed to parse vendor consent", e)
            false
        }
    }

    /**
     * In the bit field, vendor 1510 maps to bit 230 + 1509 = 1739. The caller has already rejected
     * IDs above MaxVendorId.
     */
    private fun parseVendorConsentBitField(bitString: String): Boolean {
        // Vendor IDs are 1-based, so vendor N is stored at bit N - 1 of the field
        val consentBit = vendorId - 1
        val bitStartOffset = VENDOR_CONSENT_OFFSET

        return if (bitStartOffset + consentBit < bitString.length) {
            BitStringUtils.readBit(bitString, bitStartOffset + consentBit)
        } else {
            logger.e("BitField too short for vendor $vendorId")
            false
        }
    }

    /**
     * Entries are scanned in order until one covers vendorId. A single-ID entry uses 17 bits and a
     * range entry uses 33. Running out of bits before a match returns false.
     */
    private fun parseVendorConsentRange(bitString: String): Boolean {
        var offset = VENDOR_CONSENT_OFFSET

        // Read NumEntries (12 bits)
        if (offset + 12 > bitString.length) {
            logger.e("Range encoding too short, missing NumEntries")
            return false
        }
        // NumEntries is 12 bits, so at most 4095 entries are scanned.
        val numEntries = BitStringUtils.readInt(bitString, offset, 12)
        offset += 12

        // Process each entry
        repeat(times = numEntries) { entryIndex ->
            if (offset + 1 > bitString.length) {
                logger.e("Range encoding too short at entry $entryIndex")
                return false
            }

            // Read IsRange bit (1 bit)
            val isRange = BitStringUtils.readBit(bitString, offset)
            offset += 1

            if (!isRange) {
                // Single vendor ID (16 bits)
                if (offset + 16 > bitString.length) {
                    logger.e("Range encoding too short for single vendor ID")
                    return false
                }
                val vId = BitStringUtils.readInt(bitString, offset, MAX_VENDOR_ID_LENGTH)
                offset += 16
                if (vId == vendorId) {
                    return true
                }
            } else {
                // Vendor ID range (32 bits: StartVendorId + EndVendorId)
                if (offset + 32 > bitString.length) {
                    logger.e("Range encoding too short for vendor range")
                    return false
                }
                val startVendorId = BitStringUtils.readInt(bitString, offset, MAX_VENDOR_ID_LENGTH)
                offset += 16
                val endVendorId = BitStringUtils.readInt(bitString, offset, MAX_VENDOR_ID_LENGTH)
                offset += 16
                // Both bounds are inclusive. If start exceeds end, the range is empty and never
                // matches.
                if (vendorId in startVendorId..endVendorId) {
                    return true
                }
            }
        }

        return false
    }
}
