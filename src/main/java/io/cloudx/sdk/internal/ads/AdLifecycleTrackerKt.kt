@file:JvmName("AdLifecycleTrackerKt")

package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.CloudXLogger

internal fun Bundle.tryExtractCreativeId(): String? {
    // The snake_case key is checked first. A blank value falls through to the next key.
    getString("creative_id")?.takeIf { it.isNotBlank() }?.let { return it }
    getString("creativeId")?.takeIf { it.isNotBlank() }?.let { return it }
    return null
}

/**
 * A missing or unknown precisionType maps to undefined, since getInt defaults to 0 here.
 */
internal fun Bundle.toPrecisionToken(): String = when (getInt("precisionType", 0)) {
    3 -> "exact"
    2 -> "publisher_defined"
    1 -> "estimated"
    else -> "undefined"
}

/**
 * Extract Google ILRD revenue in USD when present.
 * A non-USD currency is logged and the raw value is returned without conversion.
 *
 * @return USD revenue (valueMicros / 1_000_000) or null if valueMicros missing.
 */
internal fun Bundle.tryExtractIlrdRevenueUsd(logger: CloudXLogger): Double? {
    if (!containsKey("valueMicros")) return null
    val micros = getLong("valueMicros")
    val currency = getString("currencyCode")
    if (!currency.isNullOrBlank() && currency != "USD") {
        logger.w("ILRD currency $currency != USD; using raw micros without conversion")
    }
    // For example, valueMicros 2500000 gives 2.5.
    return micros / 1_000_000.0
}
