@file:JvmName("DnsHealthProbeKt")

package io.cloudx.sdk.internal.httpclient

/** Whether the [DnsHealthProbe] verdict warrants a hedge. */
internal val ResolverVerdict.warrantsHedge: Boolean
    get() = this == ResolverVerdict.SUSPECT_DISJOINT || this == ResolverVerdict.SUSPECT_SLOW

/** True for the suspect verdicts; [ResolverVerdict.HEALTHY] and [ResolverVerdict.UNKNOWN] are not suspect. */
internal val ResolverVerdict.isSuspect: Boolean
    get() = this == ResolverVerdict.SUSPECT_DISJOINT ||
        this == ResolverVerdict.SUSPECT_SLOW ||
        this == ResolverVerdict.SUSPECT_FAILED
