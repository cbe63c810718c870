package io.cloudx.sdk

/** The arbiter's winner: its bid id, platform and extras. */
interface CloudXArbiterResult {
    val bidId: String?
    val id: String
    val platform: CloudXArbiterPlatform
    val platformName: String
    val extras: Map<String, String>
}
