package io.cloudx.sdk.internal.privacy

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

internal class UsPrivacyDecoder {
    private val logger: CloudXLogger = CXLogger.forComponent("UsPrivacyDecoder")

    /**
     * Decodes the US-CA section.
     * Sale offset: 12, Sale length: 2
     * Sharing offset: 14, Sharing length: 2
     */
    fun decodeUsCa(payload: String): GppConsent? = try {
        // Field offsets count from the first bit of this decoded string.
        val bits = BitStringUtils.base64UrlToBits(payload)
        val saleOptOut = readOptOut(bits, US_CA_SALE_OPT_OUT_OFFSET, US_CA_SALE_OPT_OUT_LENGTH)
        val sharingOptOut = readOptOut(bits, US_CA_SHARING_OPT_OUT_OFFSET, US_CA_SHARING_OPT_OUT_LENGTH)
        GppConsent(saleOptOut = saleOptOut, sharingOptOut = sharingOptOut)
    } catch (e: Exception) {
        // A thrown error nulls the whole consent, while a short bit string only nulls the affected
        // fields.
        logger.e("US-CA decode failed", e)
        null
    }

    /**
     * Decodes the US-National section.
     * Sale offset: 18, Sale length: 2
     * Sharing offset: 20, Sharing length: 2
     * Targeted Advertising offset: 22, Targeted Advertising length: 2
     * Sharing falls back to Targeted Advertising when absent; Sale defaults to 0.
     */
    fun decodeUsNational(payload: String): GppConsent? = try {
        val bits = BitStringUtils.base64UrlToBits(payload)
        val saleOptOut = readOptOut(bits, US_NATIONAL_SALE_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
        val sharingOptOut = readOptOut(bits, US_NATIONAL_SHARING_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
        val targetedOptOut = readOptOut(bits, US_NATIONAL_TARGETED_OPT_OUT_OFFSET, US_PRIVACY_OPT_OUT_LENGTH)
        // If sharing and targeted are both missing, sharing stays null.
        GppConsent(
            saleOptOut = saleOptOut ?: 0,
            sharingOptOut = sharingOptOut ?: targetedOptOut,
        )
    } catch (e: Exception) {
        logger.e("US-National decode failed", e)
        null
    }

    /**
     * Reads a binary field of the given length at the given offset as an int.
     * Returns null when the field lies beyond the end of the bit string.
     */
    private fun readOptOut(bits: String, offset: Int, length: Int): Int? {
        // A field past the end of the bits gives null, not an exception; offset 12 with length 2
        // needs at least 14 bits.
        if (offset + length > bits.length) return null
        // Parsed in base 2, so "10" gives 2; non-binary characters give null.
        return bits.substring(offset, offset + length).toIntOrNull(2)
    }

    companion object {
        private const val US_CA_SALE_OPT_OUT_OFFSET = 12
        private const val US_CA_SALE_OPT_OUT_LENGTH = 2
        private const val US_CA_SHARING_OPT_OUT_OFFSET = 14
        private const val US_CA_SHARING_OPT_OUT_LENGTH = 2
        private const val US_NATIONAL_SALE_OPT_OUT_OFFSET = 18
        private const val US_NATIONAL_SHARING_OPT_OUT_OFFSET = 20
        private const val US_NATIONAL_TARGETED_OPT_OUT_OFFSET = 22
        private const val US_PRIVACY_OPT_OUT_LENGTH = 2
    }
}
