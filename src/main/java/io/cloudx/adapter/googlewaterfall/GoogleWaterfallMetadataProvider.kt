package io.cloudx.adapter.googlewaterfall

/** CloudX Google waterfall adapter version. */
internal const val AdapterVersion = "25.4.0.0"

/** Google Mobile Ads SDK version of this adapter. */
internal const val GoogleAdsSdkVersion = "25.4.0"
