/*
 * The example host app: one Activity that does an app's part of taking a payment with the SDK.
 * It is started with the API base (the payment API stand-in on this machine), the payment intent id
 * and its client secret in its Intent, shows the payment sheet, then shows the result.
 */
package com.quamelio.android.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quamelio.android.B2BPaymentConfiguration
import com.quamelio.android.PaymentSheetConfiguration
import com.quamelio.android.PaymentSheetResult
import com.quamelio.android.QuamelioConfiguration
import com.quamelio.android.QuamelioPaymentSheet

class ExampleActivity : ComponentActivity() {
    /**
     * getStringExtra returns null for an absent extra, so the !! reads in onCreate throw
     * NullPointerException before any UI appears if any of these three is missing.
     */
    companion object {
        const val EXTRA_API_BASE = "api_base"
        const val EXTRA_PAYMENT_INTENT = "payment_intent"
        const val EXTRA_CLIENT_SECRET = "client_secret"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK can only be used after this call: until init has run,
        // B2BPaymentConfiguration.getInstance throws IllegalStateException.
        B2BPaymentConfiguration.init(this, "pk_test_example",
            QuamelioConfiguration(apiBase = intent.getStringExtra(EXTRA_API_BASE)!!))
        val paymentIntentId = intent.getStringExtra(EXTRA_PAYMENT_INTENT)!!
        val clientSecret = intent.getStringExtra(EXTRA_CLIENT_SECRET)!!

        setContent {
            MaterialTheme {
                // rememberSaveable keeps both values across activity recreation, such as rotation,
                // so a finished payment does not reopen the sheet.
                var showSheet by rememberSaveable { mutableStateOf(true) }
                var outcome by rememberSaveable { mutableStateOf("Paying…") }
                if (showSheet) {
                    // outcome changes only in onResult; onDismiss just hides the sheet, so a close
                    // that produces no result leaves "Paying…" on screen.
                    QuamelioPaymentSheet(
                        paymentIntentId = paymentIntentId,
                        clientSecret = clientSecret,
                        configuration = PaymentSheetConfiguration("Example Shop", customerCountry = "KE"),
                        onDismiss = { showSheet = false },
                        onResult = { result ->
                            outcome = when (result) {
                                // The when covers all three result kinds; Failed shows its error's
                                // message.
                                PaymentSheetResult.Completed -> "Payment completed"
                                PaymentSheetResult.Canceled -> "Payment canceled"
                                is PaymentSheetResult.Failed -> "Payment failed: ${result.error.message}"
                            }
                            showSheet = false
                        }
                    )
                }
                // Shown with the sheet and after it, reading "Paying…" until a result arrives.
                Text(outcome, Modifier.padding(24.dp))
            }
        }
    }
}
