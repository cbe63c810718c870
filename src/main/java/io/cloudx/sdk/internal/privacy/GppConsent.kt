/*
 * Holds optional CCPA/USP opt-out codes and TCF consent flags, and decides from them whether
 * personal data must be removed.
 */
package io.cloudx.sdk.internal.privacy

internal data class GppConsent(
    val saleOptOut: Int? = null,       // CCPA/USP sale decision (1=opt-out)
    val sharingOptOut: Int? = null,    // CCPA/USP sharing decision (1=opt-out)
    val purpose1: Boolean? = null,     // TCF
    val purpose2: Boolean? = null,     // TCF
    val vendorConsent: Boolean? = null,// TCF
) {
    fun requiresPiiRemoval(): Boolean {
        val optedOutSwitches = (saleOptOut == 1) || (sharingOptOut == 1)
        val tcfNo = (purpose1 == false) || (purpose2 == false) || (vendorConsent == false)
        val allNull = purpose1 == null && purpose2 == null && vendorConsent == null && saleOptOut == null &&
            sharingOptOut == null
        // Any opt-out equal to 1, any explicit false TCF flag, or all five fields null gives true;
        // e.g. saleOptOut=0 with purpose1=true and the rest null gives false.
        return optedOutSwitches || tcfNo || allNull
    }
}
