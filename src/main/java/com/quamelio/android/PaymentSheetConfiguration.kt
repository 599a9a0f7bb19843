package com.quamelio.android

import androidx.compose.ui.graphics.Color

/**
 * Payment sheet configuration.
 */
data class PaymentSheetConfiguration(
    val merchantDisplayName: String,
    val customerCountry: String? = null,
    val accentColor: Color = Color(0xFFC9A84C),
    val returnUrl: String? = null,
)
