package io.cloudx.sdk.internal.renderer

/** How a click destination URL should be launched. */
enum class ExternalLaunchMode { IntentScheme, Activity, CustomTabs }
