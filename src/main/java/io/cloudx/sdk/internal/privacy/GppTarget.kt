/*
 * Names three GPP consent targets: EU TCF, California and US national.
 */
package io.cloudx.sdk.internal.privacy

internal enum class GppTarget { EU_TCF, US_CA, US_NATIONAL }
