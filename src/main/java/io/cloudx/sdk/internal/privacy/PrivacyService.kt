/*
 * Merges three privacy providers into one object by delegation and derives GPP values, falling
 * back to the TC string when no GPP value is stored.
 */
package io.cloudx.sdk.internal.privacy

import android.content.Context

internal class PrivacyService(
    context: Context,
    tcfProvider: TCFProvider = TCFProvider.instance(context),
    usPrivacyProvider: USPrivacyProvider = USPrivacyProvider.instance(context),
    val gppProvider: GPPProvider = GPPProvider.instance(context),
) : TCFProvider by tcfProvider,
    USPrivacyProvider by usPrivacyProvider,
    GPPProvider by gppProvider {

    /**
     * A stored GPP string wins; otherwise a non-blank TC string gets the prefix; a null or blank
     * one gives null. resolveGppSid follows the same order.
     */
    fun resolveGppString(): String? = gppString() ?: tcString()?.takeIf { it.isNotBlank() }?.let { "DBABMA~$it" }

    fun resolveGppSid(): List<Int>? = gppSid() ?: tcString()?.takeIf { it.isNotBlank() }?.let { listOf(2) }

    fun resolveUsPrivacyString(): String? = usPrivacyString()
}
