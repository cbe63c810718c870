package io.cloudx.sdk.internal.privacy

import android.content.Context

import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Reads GPP consent data kept in SharedPreferences and decodes the EU TCF, US National and US
 * California sections.
 */
internal interface GPPProvider {
    /**
     * Returns the full GPP string from SharedPreferences, or null if not present/blank.
     * The GPP string may contain multiple sections separated by '~'.
     */
    fun gppString(): String?

    /**
     * Returns the list of section IDs (SIDs) parsed from the GPP SID SharedPreferences key,
     * or null if blank/malformed/absent.
     */
    fun gppSid(): List<Int>?

    /**
     * Decodes consent from GPP data based on the target framework.
     *
     * When [target] is specified, only the corresponding section is decoded
     * (e.g. [GppTarget.US_NATIONAL] decodes SID 7, [GppTarget.US_CA] decodes SID 8).
     * When null, both sections are decoded; a [GppConsent] that requires PII removal
     * is preferred for SDK privacy enforcement, otherwise the first non-null result is returned.
     *
     * @return [GppConsent] if consent data is found, null otherwise.
     */
    fun decodeGpp(target: GppTarget? = null): GppConsent?

    /**
     * Decodes a standalone TCF v2 consent string and returns [GppConsent].
     *
     * Accepts a TCF string that may include an optional range section (indicated by '.').
     * The range section is automatically stripped before decoding.
     *
     * @param tcString The TC string (Base64-URL encoded, WITHOUT GPP wrapper).
     * @return [GppConsent] containing decoded consent information, or null if decoding fails.
     */
    fun decodeTcString(tcString: String): GppConsent?

    /**
     * Extracts the raw TC string from the TCF v2 section payload of the GPP string.
     * Returns null if the GPP string does not contain a valid TCF v2 section.
     * The range section (after '.') is automatically stripped.
     *
     * @return The TC string (Base64-URL encoded) if TCF section exists, null otherwise.
     */
    fun extractTcStringFromGpp(): String?

    companion object {
        // Holds the shared instance. It is always built through GPPProviderImpl.create, so it
        // reads the IAB shared preferences with the default vendor ID.
        private val singleton: ContextSingleton<GPPProviderImpl> =
            ContextSingleton { context -> GPPProviderImpl.create(context) }

        /**
         * Returns the shared [GPPProvider] instance for the given context.
         */
        fun instance(context: Context): GPPProvider = singleton.get(context)
    }
}
