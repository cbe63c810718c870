/*
 * Pairs a progress offset with the URLs to ping there.
 */
package io.cloudx.sdk.internal.renderer.vast

internal data class VastProgressEvent(val offset: VastSkipOffset, val urls: List<String>)
