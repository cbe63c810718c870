package io.cloudx.sdk.internal.renderer.omid

/** What an OMID session reports about the creative: its id and the advertiser's content URL. */
internal data class OmidCreativeInfo(
    val creativeId: String? = null,
    val contentUrl: String? = null,
    val languages: String? = null,
)
