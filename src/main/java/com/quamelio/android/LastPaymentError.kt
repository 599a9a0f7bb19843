/*
 * Pairs a required error message with a code that may be null.
 */
package com.quamelio.android

data class LastPaymentError(
    val message: String,
    val code: String?
)
