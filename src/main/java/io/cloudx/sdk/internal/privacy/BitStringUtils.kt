package io.cloudx.sdk.internal.privacy

import android.util.Base64

/**
 * Utility for reading binary bit-level data from Base64-encoded TCF strings.
 *
 * Used by [EuTcfDecoder] to manually parse IAB TCF v2 binary consent data.
 */
object BitStringUtils {
    /**
     * Converts a Base64-URL encoded string into a string of binary "0" and "1" characters.
     * Each byte is represented as an 8-character binary string.
     */
    fun base64UrlToBits(encoded: String): String {
        // Restores the '=' padding that URL-safe strings often omit: length 6 needs (4 - 2) % 4 =
        // 2 pad characters, and length 8 needs none.
        val padding = (4 - (encoded.length % 4)) % 4
        val base64 = encoded + "=".repeat(padding)
        val decoded = Base64.decode(base64, Base64.URL_SAFE or Base64.NO_WRAP)
        // Masking with 0xFF maps signed bytes to 0..255, so byte -1 becomes "11111111" instead of
        // a negative binary string.
        return decoded.joinToString("") { byte ->
            byte.toInt().and(0xFF).toString(2).padStart(8, '0')
        }
    }

    /**
     * Reads a single bit at the given [index]. Returns false if out of bounds.
     */
    fun readBit(bits: String, index: Int): Boolean {
        if (index >= bits.length) return false
        return bits[index] == '1'
    }

    /**
     * Reads an integer from a bit string starting at [start] for [length] bits.
     * Returns 0 if there are not enough bits remaining.
     */
    fun readInt(bits: String, start: Int, length: Int): Int {
        // A short read returns 0, which callers cannot tell apart from a field that really holds
        // zero.
        if (start + length > bits.length) return 0
        return bits.substring(start, start + length).toIntOrNull(2) ?: 0
    }
}
