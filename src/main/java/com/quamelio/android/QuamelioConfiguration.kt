package com.quamelio.android

/**
 * Configuration for the Quamelio client.
 */
data class QuamelioConfiguration(
    val apiBase: String = "https://payments.example/api",
    val timeoutSeconds: Long = 30,
    val pollIntervalMs: Long = 3000,
    val pollTimeoutMs: Long = 120000
)
