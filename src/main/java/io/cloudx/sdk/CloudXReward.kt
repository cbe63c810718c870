package io.cloudx.sdk

/** The reward a rewarded ad grants. */
interface CloudXReward {
    val amount: Int
    val label: String
}
