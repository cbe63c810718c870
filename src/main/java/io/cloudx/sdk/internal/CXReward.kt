package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXReward

/** The reward an ad unit's config names: [amount] of [currency]. */
internal data class CXReward(
    override val amount: Int,
    val currency: String,
) : CloudXReward {
    override val label: String get() = currency
}
