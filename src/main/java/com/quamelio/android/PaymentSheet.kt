/*
 * Shows a Compose modal bottom sheet that takes card details or, when the customer country has a
 * mobile money entry, a phone number, then confirms the payment through a B2BPaymentConfiguration
 * and reports the result through onResult. Form fields, the chosen tab, the loading flag and the
 * messages all live in remembered Compose state. The Pay button reads that state and launches a
 * coroutine that calls the card or mobile money confirm method. Any result other than immediate
 * success goes on to waitForCompletion, which polls the intent. Results reach the caller through
 * dismissWith, which hides the sheet before calling onResult.
 */
package com.quamelio.android

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * A modal payment sheet (Bottom Sheet) for accepting payments on Android.
 *
 * Tabs depend on [PaymentSheetConfiguration.customerCountry]:
 *
 * - **Mobile money available for the country** — "CARD / MOBILE" tabs. User chooses.
 * - **No mobile money entry, unknown or null country** — card form only, no tab selector.
 *
 * Present it behind a simple state flag:
 *
 *     if (showSheet) {
 *         QuamelioPaymentSheet(
 *             paymentIntentId = intent.paymentIntentId,
 *             clientSecret = intent.clientSecret,
 *             configuration = config,
 *             onDismiss = { showSheet = false },
 *             onResult = { result ->
 *                 // handle result
 *                 showSheet = false
 *             }
 *         )
 *     }
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun QuamelioPaymentSheet(
    paymentIntentId: String,
    clientSecret: String,
    configuration: PaymentSheetConfiguration,
    onDismiss: () -> Unit,
    onResult: (PaymentSheetResult) -> Unit,
    api: B2BPaymentConfiguration? = null
) {
    // With skipPartiallyExpanded false the sheet may rest half open, and hide() in dismissWith
    // animates it away from either position.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    // Coroutines launched here, polling included, belong to this composition and are cancelled
    // when the sheet leaves it, for example when the caller clears its flag in onResult.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Falls back to the shared instance for this context when no api is passed.
    val resolvedApi = api ?: B2BPaymentConfiguration.getInstance(context)

    // Upper-casing with Locale.ROOT makes the lookup independent of the device locale, so "ci"
    // always becomes "CI". A null country, or one with no entry, gives null, and that hides both
    // the tab row and the mobile form.
    val mobileMoney = configuration.customerCountry?.uppercase(Locale.ROOT)?.let { MobileMoneyDirectory.entries[it] }

    // Only 0 and 1 are ever assigned, and without a mobile money entry no tab row exists, so the
    // value stays 0.
    var selectedTab by remember { mutableStateOf(0) } // 0 = card, 1 = mobile money

    // Holds digits only, because onValueChange strips everything else; spacing on screen comes
    // from the visual transformation.
    var cardNumber by remember { mutableStateOf("") }
    var cardExpiry by remember { mutableStateOf("") }
    var cardCvc by remember { mutableStateOf("") }
    var phoneNumber by remember { mutableStateOf("") }

    // Set to true when Pay is tapped and back to false only on failure, so after a success it
    // stays true while the sheet hides. It disables Pay and changes what a dismiss does.
    var isLoading by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Recomputed on every recomposition from lengths alone: for example "4242424242424" (13
    // digits), "12/27" and "123" enable Pay for a card.
    val canSubmit = if (selectedTab == 0) {
        cardNumber.length >= 13 && cardExpiry.length == 5 && cardCvc.length >= 3
    } else {
        phoneNumber.isNotBlank()
    }

    // Returns without waiting, so it can be called from the non-suspending dismiss callback.
    // Inside the coroutine the sheet's hide animation finishes before onResult runs, so the
    // caller's state change happens once the sheet is off screen.
    fun dismissWith(result: PaymentSheetResult) {
        scope.launch {
            sheetState.hide()
            onResult(result)
        }
    }

    // Polls the intent until it settles, reporting progress through onUpdateMessage.
    suspend fun waitForCompletion(onUpdateMessage: (String) -> Unit) {
        try {
            // Suspends until polling ends. Each status update maps "processing" and
            // "requires_action" to their own text, and every other status to a generic waiting
            // line.
            resolvedApi.pollPaymentStatus(
                paymentIntentId = paymentIntentId,
                clientSecret = clientSecret,
                onUpdate = { status ->
                    onUpdateMessage(
                        when (status.status) {
                            "processing" -> "⏳ Processing…"
                            "requires_action" -> "🔒 Waiting for verification…"
                            else -> "⏳ Waiting for confirmation…"
                        }
                    )
                }
            )
            // pollPaymentStatus returning normally counts as success. A failure is expected to
            // arrive as a thrown QuamelioError.
            dismissWith(PaymentSheetResult.Completed)
        } catch (e: QuamelioError) {
            // The message shows only briefly, because dismissWith right after it starts hiding the
            // sheet. Clearing isLoading re-enables Pay during the animation.
            errorMessage = e.message
            isLoading = false
            dismissWith(PaymentSheetResult.Failed(e))
        }
    }

    // While a submitted payment is in flight it may still succeed, so dismissing reports no
    // Canceled then and only calls onDismiss.
    ModalBottomSheet(
        onDismissRequest = { if (isLoading) onDismiss() else dismissWith(PaymentSheetResult.Canceled) },
        sheetState = sheetState
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp)
        ) {
            // The merchant name is the centred title above the form.
            Text(
                text = configuration.merchantDisplayName,
                modifier = Modifier.align(Alignment.CenterHorizontally),
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.height(16.dp))

            // The tab row is built only when a mobile money entry exists; otherwise the card form
            // appears alone.
            if (mobileMoney != null) {
                TabRow(selectedTabIndex = selectedTab) {
                    Tab(
                        selected = selectedTab == 0,
                        onClick = { selectedTab = 0 },
                        text = { Text("CARD") }
                    )
                    Tab(
                        selected = selectedTab == 1,
                        onClick = { selectedTab = 1 },
                        text = { Text("MOBILE") }
                    )
                }
                Spacer(Modifier.height(16.dp))
            }

            // Tab 1 shows the mobile form only when an entry exists, and the non-null check there
            // smart-casts mobileMoney for the fields inside.
            if (selectedTab == 0) {
                // Filtering keeps digits and caps them at 19, so a pasted "4242 4242 4242 4242" is
                // stored as 16 digits.
                OutlinedTextField(
                    value = cardNumber,
                    onValueChange = { 
                        cardNumber = it.filter { ch -> ch.isDigit() }.take(19)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Card number") },
                    visualTransformation = CardNumberVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The slash is added only when the text grows from one digit to two: typing
                    // "1" then "2" gives "12/". Deleting from "12/" back to "12" is kept as typed,
                    // because the previous length was 3, so backspace can remove the slash. A
                    // pasted "1227" stays "1227", which is 4 characters and fails the 5-character
                    // check in canSubmit.
                    OutlinedTextField(
                        // The cursor is kept at the end, so digits typed after the auto slash follow it.
                        value = TextFieldValue(cardExpiry, TextRange(cardExpiry.length)),
                        onValueChange = { 
                            val filtered = it.text.filter { ch -> ch.isDigit() || ch == '/' }.take(5)
                            cardExpiry = if (filtered.length == 2 && cardExpiry.length == 1 && !filtered.contains("/")) {
                                "$filtered/"
                            } else {
                                filtered
                            }
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text("MM/YY") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                    
                    // Up to 4 digits are kept, while canSubmit needs at least 3.
                    OutlinedTextField(
                        value = cardCvc,
                        onValueChange = { 
                            cardCvc = it.filter { ch -> ch.isDigit() }.take(4)
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text("CVC") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }
            } else if (mobileMoney != null) {
                Text("${mobileMoney.label}  •  +${mobileMoney.prefix}")
                Spacer(Modifier.height(8.dp))
                // The phone text is neither filtered nor prefixed here; it goes to
                // confirmMobileMoneyPayment exactly as typed, and the prefix appears only in the
                // label and the line above.
                OutlinedTextField(
                    value = phoneNumber,
                    onValueChange = { phoneNumber = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Phone Number (${mobileMoney.prefix})") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                )
            }

            // The status line shows progress from submission and polling, just below the form.
            statusMessage?.let {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Errors get a warning sign and the theme error colour, and each new tap of Pay clears
            // them.
            errorMessage?.let {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "⚠ $it",
                    color = MaterialTheme.colorScheme.error
                )
            }

            Spacer(Modifier.height(20.dp))
            // The state is set before the coroutine launches, so on the next recomposition the
            // button is already disabled and shows the spinner.
            Button(
                onClick = {
                    errorMessage = null
                    statusMessage = "⏳ Submitting…"
                    isLoading = true

                    scope.launch {
                        try {
                            if (selectedTab == 0) {
                                val response = resolvedApi.confirmCardPayment(
                                    paymentIntentId, clientSecret, cardNumber, cardExpiry, cardCvc,
                                    billingCountry = configuration.customerCountry,
                                    returnUrl = configuration.returnUrl
                                )

                                // Succeeded ends the flow without polling. Any other result goes
                                // on to the redirect, if any, and then to waitForCompletion.
                                if (response is ConfirmPaymentResult.Succeeded) {
                                    dismissWith(PaymentSheetResult.Completed)
                                    return@launch
                                }
                                // requires_action: the verification step opens in a Custom Tab
                                if (response is ConfirmPaymentResult.RequiresAction) {
                                    // The flow does not wait for the Custom Tab to close; it falls
                                    // through to polling, so status updates arrive while the user
                                    // verifies.
                                    openCustomTab(context = context, url = response.redirectUrl, accentColor = configuration.accentColor)
                                }
                            } else {
                                // The non-null assertion holds because tab 1 can only be selected
                                // from the tab row, which exists only when mobileMoney is
                                // non-null. The returned value is not used; the flow goes straight
                                // to polling.
                                resolvedApi.confirmMobileMoneyPayment(
                                    paymentIntentId, clientSecret, mobileMoney!!.method, phoneNumber,
                                    billingCountry = configuration.customerCountry
                                )

                                // Replaces "Submitting…" until the first poll update overwrites
                                // it.
                                statusMessage = "📱 Check your phone and enter your ${mobileMoney.pinLabel}"
                            }
                            // Reached after any card result other than Succeeded and after every
                            // mobile money confirm. Errors of the library's type are handled
                            // inside waitForCompletion, so the catches below see errors from the
                            // confirm calls, from opening the Custom Tab, or exceptions of other
                            // types raised while polling.
                            waitForCompletion { statusMessage = it }
                        } catch (e: QuamelioError) {
                            errorMessage = e.localizedMessage
                            isLoading = false
                            dismissWith(PaymentSheetResult.Failed(e))
                        } catch (e: Exception) {
                            // Exceptions of other types are wrapped with type "unknown_error", so
                            // onResult always gets a Failed carrying the library's error type. Its
                            // message falls back to toString() when localizedMessage is null.
                            val err = QuamelioError(
                                type = "unknown_error",
                                code = null,
                                message = e.localizedMessage ?: e.toString(),
                                statusCode = null
                            )
                            errorMessage = e.localizedMessage
                            isLoading = false
                            dismissWith(PaymentSheetResult.Failed(err))
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = !isLoading && canSubmit,
                colors = ButtonDefaults.buttonColors(containerColor = configuration.accentColor)
            ) {
                // A 16dp white spinner replaces the label while loading, and the button stays the
                // accent colour.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text("Pay")
                }
            }

            Spacer(Modifier.height(12.dp))
            // A fixed footer line below the button.
            Text(
                text = "🔒 Secured by Quamelio",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/** Opens [url] in a Custom Tab whose toolbar uses the accent color. */
private fun openCustomTab(context: Context, url: String, accentColor: Color) {
    // Only the default colour scheme is set, so the toolbar takes the accent colour whatever the
    // system theme.
    val customTabsIntent = CustomTabsIntent.Builder()
        .setDefaultColorSchemeParams(
            CustomTabColorSchemeParams.Builder()
                .setToolbarColor(accentColor.toArgb())
                .build()
        )
        .build()
    // Starts the browser activity from the composition's context, with the redirect URL parsed as
    // is.
    customTabsIntent.launchUrl(context, Uri.parse(url))
}

/**
 * Turns Compose's 0 to 1 float channels into 0 to 255 integers by truncation, so a red of 0.5
 * becomes 127, then packs them into the ARGB int that setToolbarColor expects.
 */
private fun Color.toArgb(): Int {
    return android.graphics.Color.argb((alpha * 255).toInt(), (red * 255).toInt(), (green * 255).toInt(), (blue * 255).toInt())
}
