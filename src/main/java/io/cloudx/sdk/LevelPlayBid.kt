package io.cloudx.sdk

/**
 * Typed [CloudXArbiterBid] for a LevelPlay waterfall. Carries the winning network's [networkName],
 * [revenue] and [precision]. Additional params travel in [extras].
 */
class LevelPlayBid(
    val networkName: String,
    val revenue: Double,
    val precision: String,
    extras: Map<String, String>,
) : CloudXArbiterBid(
    platform = CloudXArbiterPlatform.LEVELPLAY,
    extras = extras,
)
