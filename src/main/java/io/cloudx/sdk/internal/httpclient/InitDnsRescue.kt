package io.cloudx.sdk.internal.httpclient

import android.os.Build

import okhttp3.OkHttpClient

internal object InitDnsRescue {
    /**
     * Returns a clone of [base] whose DNS ladder wraps a cache-bypassing resolver, or `null`
     * below API 29. [base] is never mutated.
     */
    fun rescueClientFor(base: OkHttpClient): OkHttpClient? {
        // Callers get null below API 29 (Q) and must keep using base.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val ladder = CloudXResilientDns(
            listOf(ResolverRung("cacheBypass", CacheBypassHostResolver())),
        )
        // newBuilder keeps base's settings and swaps only the DNS.
        return base.newBuilder()
            .dns(ladder)
            .build()
    }
}
