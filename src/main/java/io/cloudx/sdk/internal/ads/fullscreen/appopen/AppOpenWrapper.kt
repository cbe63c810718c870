package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper

/** A loaded app-open ad as the manager drives it. */
internal interface AppOpenWrapper : FullscreenAdWrapper<AppOpenWrapperEvent>
