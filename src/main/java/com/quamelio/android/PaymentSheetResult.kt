package com.quamelio.android

/**
 * Payment sheet result.
 */
sealed class PaymentSheetResult {
    /** Payment completed. */
    object Completed : PaymentSheetResult()

    /** User canceled. */
    object Canceled : PaymentSheetResult()

    /** Payment failed. */
    data class Failed(val error: QuamelioError) : PaymentSheetResult()
}
