/*
 * Represents an SDK failure as a throwable exception carrying type and status details.
 */
package com.quamelio.android

/**
 * SDK error.
 */
data class QuamelioError(
    val type: String,
    val code: String?,
    override val message: String,
    val statusCode: Int?,
) : Exception(message) {

    /**
     * A null statusCode matches neither 502 nor 503, so then only the type can make it retryable.
     */
    val isRetryable: Boolean
        get() = type == "network_error" || type == "timeout_error" || statusCode == 502 || statusCode == 503
}
