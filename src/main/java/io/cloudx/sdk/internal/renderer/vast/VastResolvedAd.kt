package io.cloudx.sdk.internal.renderer.vast

/** The playable ad after the wrapper chain is followed, plus how many wrappers were traversed. */
internal data class VastResolvedAd(val ad: VastAd, val wrapperDepth: Int)
