/*
 * Three possible outcomes of confirming a payment; as a sealed class, a when covering all three
 * needs no else branch.
 */
package com.quamelio.android

sealed class ConfirmPaymentResult {
    object Succeeded : ConfirmPaymentResult()
    data class RequiresAction(val redirectUrl: String) : ConfirmPaymentResult()
    data class Pending(
        val checkoutRequestId: String,
        val amountEur: Double?,
        val amountLocal: Double?,
        val currencyLocal: String?,
        val phone: String?,
        val message: String?
    ) : ConfirmPaymentResult()
}
