/*
 * One provider's settings; pinLabel defaults to the label plus " PIN".
 */
package com.quamelio.android

data class MobileMoneyEntry(
    val label: String,
    val prefix: String,
    val currency: String,
    val method: String,
    val placeholder: String,
    val pinLabel: String = "$label PIN"
)
