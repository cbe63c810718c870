/*
 * Sends messages to CXLogger under a fixed component tag. When an ad unit id is set, each message
 * gets that id as a bracketed prefix, so logs from different ad units can be told apart within one
 * component.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogger

/**
 * Scoped logger that logs under the component tag and prefixes messages with adUnitId
 */
internal class ScopedLogger(
    private val component: String,
    private val adUnitId: String? = null
) : CloudXLogger {

    /**
     * With adUnitId "u1", the message "loaded" becomes "[u1] loaded". A null id leaves the message
     * as it is.
     */
    private fun format(message: String): String =
        if (adUnitId != null) "[$adUnitId] $message" else message

    /**
     * Every level method sends the component as the tag and passes the throwable through
     * unchanged.
     */
    override fun v(message: String, throwable: Throwable?) =
        CXLogger.v(component, format(message), throwable)

    override fun d(message: String, throwable: Throwable?) =
        CXLogger.d(component, format(message), throwable)

    override fun i(message: String, throwable: Throwable?) =
        CXLogger.i(component, format(message), throwable)

    override fun w(message: String, throwable: Throwable?) =
        CXLogger.w(component, format(message), throwable)

    override fun e(message: String, throwable: Throwable?) =
        CXLogger.e(component, format(message), throwable)
}
