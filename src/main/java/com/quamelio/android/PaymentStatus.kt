/*
 * Holds a payment intent's status with optional amounts, error and mobile details.
 */
package com.quamelio.android

/**
 * Payment intent status.
 */
data class PaymentStatus(
    val id: String,
    val status: String,
    val amount: Double?,
    val currency: String?,
    val amountReceived: Double?,
    val lastPaymentError: LastPaymentError?,
    val mobile: MobileStatus?,
) {
    /** Terminal status. */
    fun isTerminal(): Boolean {
        // Matching is exact and case-sensitive, so every other status string counts as
        // non-terminal.
        return status in setOf("succeeded", "canceled", "failed")
    }
}
