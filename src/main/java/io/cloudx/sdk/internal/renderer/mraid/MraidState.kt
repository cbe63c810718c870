/*
 * MRAID states loading, default and hidden, each carrying its string value.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal enum class MraidState(val value: String) {
    LOADING("loading"),
    DEFAULT("default"),
    HIDDEN("hidden")
}
