/*
 * Mobile payment status; any of its four fields may be null.
 */
package com.quamelio.android

data class MobileStatus(
    val checkoutRequestId: String?,
    val localAmount: Double?,
    val localCurrency: String?,
    val receipt: String?
)
