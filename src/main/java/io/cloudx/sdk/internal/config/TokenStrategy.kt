/*
 * Two timing values, used by StrategyResolution entries as their strategy.
 */
package io.cloudx.sdk.internal.config

internal enum class TokenStrategy {
    ON_INIT_START,

    AFTER_INIT,
}
