/*
 * Tests B2BPaymentConfiguration against a MockWebServer. Each test queues canned responses with
 * reply and runs an SDK call through runBlocking. It then checks the returned value or the thrown
 * QuamelioError, and reads the request the SDK sent with takeRequest. Responses are served one per
 * request in the order they were queued, so the reply calls must match the order of the SDK's
 * requests. The shared client polls every millisecond with a five-second deadline, and tests that
 * need other settings build their own client.
 */
package com.quamelio.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class B2BPaymentConfigurationTest {
    private val server = MockWebServer()
    private val api = client(server.url("/v1").toString(), pollTimeoutMs = 5_000)

    @After fun stop() = server.shutdown()

    private fun client(apiBase: String, pollTimeoutMs: Long) =
        B2BPaymentConfiguration("pk_test_1", QuamelioConfiguration(apiBase = apiBase, pollIntervalMs = 1, pollTimeoutMs = pollTimeoutMs))

    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    private fun posted() = JSONObject(server.takeRequest().body.readUtf8())

    /**
     * Runs a suspend call to completion and returns the QuamelioError it must throw; assertThrows
     * fails the test if the call returns or throws any other type.
     */
    private fun failure(call: suspend () -> Any): QuamelioError =
        assertThrows(QuamelioError::class.java) { runBlocking { call() } }

    /**
     * Confirms with one fixed card that passes the Luhn check; country defaults to null so a test
     * can check that billing_address is left out.
     */
    private fun card(country: String? = null) = runBlocking {
        api.confirmCardPayment("pi_1", "pi_1_secret_x", "4242424242424242", "12/27", "123", billingCountry = country)
    }

    @Test fun initGivesTheInstanceAndRefusesAKeyThatIsNotPublishable() {
        val context: Context = ApplicationProvider.getApplicationContext()
        // Clears the private static field instance by reflection so that no instance from an
        // earlier init, in whatever order tests run, hides the IllegalStateException checked next.
        B2BPaymentConfiguration::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        assertThrows(IllegalStateException::class.java) { B2BPaymentConfiguration.getInstance(context) }

        B2BPaymentConfiguration.init(context, "pk_live_a")
        val first = B2BPaymentConfiguration.getInstance(context)
        assertEquals("pk_live_a", first.publishableKey)
        // A key starting sk_ is refused with IllegalArgumentException, and the instance set by the
        // earlier valid init stays, as assertSame checks.
        assertThrows(IllegalArgumentException::class.java) { B2BPaymentConfiguration.init(context, "sk_test_a") }
        assertSame(first, B2BPaymentConfiguration.getInstance(context))
    }

    @Test fun cardPaymentPostsTheCardAndReadsTheResult() {
        reply(200, """{"status":"succeeded"}""")
        assertEquals(ConfirmPaymentResult.Succeeded, card(country = "KE"))
        val request = server.takeRequest()
        // The "12/27" expiry is sent split into exp_month "12" and exp_year "27", two digits and
        // not 2027.
        assertEquals("/v1/CONFIRM_PAYMENT_METHOD_NATIVE", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals("CARD", body.getString("mode"))
        assertEquals("12", body.getJSONObject("card").getString("exp_month"))
        assertEquals("27", body.getJSONObject("card").getString("exp_year"))
        assertEquals("KE", body.getJSONObject("billing_address").getString("country"))

        // The action URL is read from next_action.redirect_to_url.url and returned, not thrown.
        reply(200, """{"status":"requires_action","next_action":{"redirect_to_url":{"url":"https://verify/pi_1"}}}""")
        assertEquals(ConfirmPaymentResult.RequiresAction("https://verify/pi_1"), card())
        // With no billing country the body has no billing_address key at all, not an empty one.
        assertFalse(posted().has("billing_address"))
    }

    @Test fun confirmRefusesARequiresActionWithoutUrlAndAnUnknownStatus() {
        reply(200, """{"status":"requires_action","next_action":{}}""")
        // A requires_action without a URL throws requires_action_error, and a status the SDK does
        // not know, such as refunded, throws parse_error.
        assertEquals("requires_action_error", failure { card() }.type)
        reply(200, """{"status":"refunded"}""")
        assertEquals("parse_error", failure { card() }.type)
    }

    @Test fun failedRequestsBecomeQuamelioErrors() {
        reply(402, """{"error":{"type":"card_error","code":"expired_card","message":"Your card has expired."}}""")
        // The error object's type, code and message become the QuamelioError's fields, with the
        // HTTP status as statusCode.
        assertEquals(QuamelioError("card_error", "expired_card", "Your card has expired.", 402), failure { card() })
        reply(500, """{}""")
        // With no error object in the body, the SDK falls back to api_error with a message built
        // from the status, here 500.
        assertEquals(QuamelioError("api_error", null, "Request failed with status 500", 500), failure { card() })
        reply(200, "<html>")
        val notJson = failure { card() }
        // A 200 whose body is not JSON throws parse_error and keeps status 200.
        assertEquals("parse_error" to 200, notJson.type to notJson.statusCode)

        // The URL is taken before shutdown, so the new client points at a port where nothing
        // listens; the refused connection surfaces as network_error.
        val closedPort = server.url("/v1").toString()
        server.shutdown()
        val offline = client(closedPort, pollTimeoutMs = 0)
        assertEquals("network_error", failure { offline.retrievePaymentStatus("pi_1", "pi_1_secret_x") }.type)
    }

    @Test fun mobileMoneyPostsTheMethodAndReadsThePendingResult() {
        // trimMargin strips the indent and the "|" from the second line, leaving valid JSON with a
        // newline inside it.
        reply(200, """{"status":"pending","checkout_request_id":"ws_1","amount_eur":10.5,"amount_local":1500,
            |"currency_local":"KES","phone":"254712345678","message":"Sent"}""".trimMargin())
        val result = runBlocking { api.confirmMobileMoneyPayment("pi_1", "pi_1_secret_x", "mpesa", "254712345678", "KE") }
        // The integer amount_local 1500 is read as the Double 1500.0.
        assertEquals(ConfirmPaymentResult.Pending("ws_1", 10.5, 1500.0, "KES", "254712345678", "Sent"), result)
        val body = posted()
        assertEquals("MOBILE_MONEY", body.getString("mode"))
        // The chosen provider, mpesa, is sent as a true flag under paymentMethods.MOBILE_MONEY.
        assertEquals(true, body.getJSONObject("paymentMethods").getJSONObject("MOBILE_MONEY").getBoolean("mpesa"))
        assertEquals("254712345678", body.getString("phone"))
    }

    @Test fun paymentStatusReadsTheLastErrorAndMobileStatus() {
        reply(200, """{"id":"pi_1","status":"failed","amount":20,"last_payment_error":{"code":"declined"},
            |"mobile":{"checkout_request_id":"ws_1","local_amount":2600,"local_currency":"KES"}}""".trimMargin())
        val status = runBlocking { api.retrievePaymentStatus("pi_1", "pi_1 secret") }
        // Query values are URL-encoded, so the space in "pi_1 secret" goes out as "+".
        assertEquals("/v1/getPublicPaymentStatus?id=pi_1&client_secret=pi_1+secret", server.takeRequest().path)
        // amount 20 becomes 20.0, a last_payment_error with only a code gets the message "Payment
        // failed", and a mobile object without receipt gives a null receipt.
        assertEquals(PaymentStatus("pi_1", "failed", 20.0, null, null, LastPaymentError("Payment failed", "declined"),
            MobileStatus("ws_1", 2600.0, "KES", null)), status)
    }

    /**
     * The 503 between the two 200s is retried without reaching the callback, so the callback sees
     * only the processing and succeeded statuses.
     */
    @Test fun pollingReturnsOnSuccessAndRetriesOnlyRetryableErrors() {
        reply(200, """{"id":"pi_1","status":"processing"}""")
        reply(503, """{}""")
        reply(200, """{"id":"pi_1","status":"succeeded"}""")
        val seen = mutableListOf<String>()
        val status = runBlocking { api.pollPaymentStatus("pi_1", "pi_1_secret_x") { seen += it.status } }
        assertEquals("succeeded", status.status)
        assertEquals(listOf("processing", "succeeded"), seen)

        // A 500 is thrown at once and not retried: three requests from the first poll plus this
        // one make four.
        reply(500, """{}""")
        assertEquals(500, failure { api.pollPaymentStatus("pi_1", "pi_1_secret_x") }.statusCode)
        assertEquals(4, server.requestCount)
    }

    @Test fun pollingThrowsOnFailureAndPastTheDeadline() {
        // A failed status is thrown as card_error, with the status as code,
        // last_payment_error.message as message, and no HTTP status.
        reply(200, """{"id":"pi_1","status":"failed","last_payment_error":{"message":"Declined by bank"}}""")
        assertEquals(QuamelioError("card_error", "failed", "Declined by bank", null),
            failure { api.pollPaymentStatus("pi_1", "pi_1_secret_x") })

        reply(200, """{"id":"pi_1","status":"processing"}""")
        // With a zero deadline a processing intent is not waited on, and the poll ends with
        // timeout_error.
        val impatient = client(server.url("/v1").toString(), pollTimeoutMs = 0)
        assertEquals("timeout_error", failure { impatient.pollPaymentStatus("pi_1", "pi_1_secret_x") }.type)
    }
}
