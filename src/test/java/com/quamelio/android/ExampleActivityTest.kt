/*
 * Drives ExampleActivity end to end under Robolectric against a PaymentApiStandIn server. Each
 * test launches the activity with that server's apiBase and a per-test intent id, then acts
 * through the Compose test rule. It plays the customer's step by posting result=succeeded or
 * result=failed to the server itself. JUnit builds a new instance for each test, so each test gets
 * a new server, which is closed in stop. Results arrive only after HTTP calls, so the checks wait
 * on the semantics tree for up to ten seconds.
 */
package com.quamelio.android

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.quamelio.android.example.ExampleActivity
import com.quamelio.android.stubs.PaymentApiStandIn
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ExampleActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val api = PaymentApiStandIn()

    @After fun stop() = api.close()

    /**
     * The secret "${id}_secret_test" passes PaymentApiStandIn's check that the secret starts with
     * the id plus "_secret_"; any other form gets a 401 on every call.
     */
    private fun launch(id: String) = ActivityScenario.launch<ExampleActivity>(
        Intent(ApplicationProvider.getApplicationContext(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.EXTRA_API_BASE, api.apiBase)
            .putExtra(ExampleActivity.EXTRA_PAYMENT_INTENT, id)
            .putExtra(ExampleActivity.EXTRA_CLIENT_SECRET, "${id}_secret_test")
    )

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** The customer's own step at the stand-in. */
    private fun answer(url: String, result: String) = (URL(url).openConnection() as HttpURLConnection).run {
        requestMethod = "POST"
        doOutput = true
        outputStream.use { it.write("result=$result".toByteArray()) }
        // The server answers 200 only when an intent is waiting for this step, so this also
        // confirms that the SDK reached that state first.
        assertEquals(200, responseCode)
    }

    /** Types a good card number and, one key at a time as a user would, the expiry 12/30. */
    private fun enterCardNumberAndExpiry() {
        compose.onNodeWithText("Card number").performTextInput("4242424242424242")
        compose.onNodeWithText("MM/YY").performTextInput("1")
        compose.onNodeWithText("MM/YY").performTextInput("2")
        compose.onNodeWithText("MM/YY").performTextInput("30")
    }

    /** The Intent that opened the card verification page in a Custom Tab. */
    private fun verificationPageOpened(): Intent {
        val app = ApplicationProvider.getApplicationContext<Application>()
        var opened: Intent? = null
        // nextStartedActivity removes and returns the next Intent started through the application,
        // or null if there is none yet, so the loop waits until the SDK launches the verification
        // page.
        compose.waitUntil(10_000) { opened = shadowOf(app).nextStartedActivity; opened != null }
        return opened!!
    }

    @Test fun paysByCardThroughTheVerificationPage() {
        launch("pi_card")
        enterCardNumberAndExpiry()
        // The card field shows the sixteen digits grouped by fours.
        compose.onNodeWithText("4242 4242 4242 4242").assertExists()
        // With the number and expiry filled but no CVC, Pay stays disabled.
        compose.onNodeWithText("Pay").assertIsNotEnabled()
        compose.onNodeWithText("CVC").performTextInput("123")
        compose.onNodeWithText("Pay").assertIsEnabled().performClick()

        // The started Intent's data is the verification URL the server gave; posting succeeded
        // there settles the intent, and the activity then shows the completed outcome.
        answer(verificationPageOpened().dataString!!, "succeeded")
        waitForText("Payment completed")
    }

    @Test fun mobileMoneyDeclinedOnThePhoneFails() {
        launch("pi_mobile")
        compose.onNodeWithText("MOBILE").performClick()
        compose.onNodeWithText("M-Pesa  •  +254").assertExists()
        // The number is typed with "+" and spaces; the server accepts only digits, spaces and "+",
        // with 9 to 15 digits.
        compose.onNodeWithText("Phone Number (254)").performTextInput("+254 712 345 678")
        compose.onNodeWithText("Pay").performClick()
        waitForText("Check your phone and enter your M-Pesa PIN")

        // The customer declines the prompt of the checkout request that the intent's status names.
        val status = runBlocking {
            B2BPaymentConfiguration.getInstance(ApplicationProvider.getApplicationContext())
                .retrievePaymentStatus("pi_mobile", "pi_mobile_secret_test")
        }
        answer("${api.apiBase}/checkout/" + status.mobile!!.checkoutRequestId, "failed")
        // The shown text ends with the message the server stores when a checkout is declined.
        waitForText("Payment failed: The customer declined the payment on the phone.")
    }

    @Test fun dismissingTheSheetCancels() {
        launch("pi_cancel")
        // Closing before any payment makes the sheet report Canceled.
        compose.onNodeWithContentDescription("Close sheet").performSemanticsAction(SemanticsActions.OnClick)
        waitForText("Payment canceled")
    }

    @Test fun dismissingTheSheetWhilePayingReportsNoCancel() {
        launch("pi_inflight")
        enterCardNumberAndExpiry()
        compose.onNodeWithText("CVC").performTextInput("123")
        compose.onNodeWithText("Pay").performClick()
        verificationPageOpened()

        // Closing after the verification page has opened removes the sheet, since the Card number
        // field disappears, but "Paying…" stays, so no Canceled result was delivered.
        compose.onNodeWithContentDescription("Close sheet").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Card number").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Paying…").assertExists()
    }
}
