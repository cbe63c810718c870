/*
 * Maps each explicit resolution choice to the TokenStrategy it selects.
 */
package io.cloudx.sdk.internal.config

internal enum class StrategyResolution(val strategy: TokenStrategy) {
    EXPLICIT_ON_INIT_START(TokenStrategy.ON_INIT_START),
    EXPLICIT_AFTER_INIT(TokenStrategy.AFTER_INIT),
}
