/*
 * Holds one process-wide payment client built from a publishable key and a configuration, and
 * sends payment calls to a JSON HTTP API. init builds the instance and stores it in a volatile
 * companion field, so getInstance throws until init has run. The card and mobile money confirm
 * methods build a JSON body, send it through post and execute on the IO dispatcher, and map the
 * reply's status to a ConfirmPaymentResult. retrievePaymentStatus goes through get and
 * parseStatusResponse, and pollPaymentStatus repeats it on a fixed interval until it sees a
 * terminal status or passes a deadline. execute turns HTTP, parse and network failures into
 * QuamelioError.
 */
package com.quamelio.android

import android.content.Context
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Main entry point for the Quamelio Android SDK.
 *
 * Call [init] once (e.g. in your Application.onCreate()):
 * ```kotlin
 * B2BPaymentConfiguration.init(this, "pk_live_...")
 * ```
 *
 * Then retrieve and use in your payment screens:
 * ```kotlin
 * val quamelio = B2BPaymentConfiguration.getInstance(context)
 * val result = quamelio.confirmCardPayment(piId, clientSecret, number, expiry, cvc)
 * ```
 */
class B2BPaymentConfiguration(
    val publishableKey: String,
    val configuration: QuamelioConfiguration = QuamelioConfiguration(),
) {
    companion object {
        /**
         * Sent in the User-Agent header of every request built by post and get.
         */
        private const val SDK_VERSION = "0.4.0"

        /**
         * Volatile makes an instance written by init on one thread visible to getInstance on
         * another. A later init replaces the stored instance, but callers that already hold the
         * old one keep using it.
         */
        @Volatile private var instance: B2BPaymentConfiguration? = null

        @JvmStatic
        @JvmOverloads
        fun init(
            context: Context,
            publishableKey: String,
            configuration: QuamelioConfiguration = QuamelioConfiguration(),
        ) {
            // Each call builds a new instance with its own OkHttpClient. The key prefix check in
            // the constructor can throw IllegalArgumentException from here, and then the stored
            // instance is left unchanged.
            instance = B2BPaymentConfiguration(publishableKey, configuration)
        }

        /**
         * Returns the stored instance, or throws IllegalStateException if init has not stored one
         * yet.
         */
        @JvmStatic
        fun getInstance(context: Context): B2BPaymentConfiguration =
            instance ?: throw IllegalStateException(
                "B2BPaymentConfiguration was not initialized. " +
                "Call B2BPaymentConfiguration.init(context, publishableKey) once — " +
                "e.g. in your Application.onCreate() or MainActivity.onCreate(), " +
                "the same place you call PaymentConfiguration.init(...) for Stripe."
            )
    }

    /**
     * Built once in init, with connect and read timeouts both set to configuration.timeoutSeconds,
     * and shared by every request this instance sends.
     */
    private val client: OkHttpClient
    /**
     * Content type for the JSON bodies that post sends.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    init {
        // require throws IllegalArgumentException before the client is built, so a key with any
        // other prefix never produces an instance.
        require(publishableKey.startsWith("pk_live_") || publishableKey.startsWith("pk_test_")) {
            "[Quamelio] publishableKey must start with pk_live_ or pk_test_"
        }
        client = OkHttpClient.Builder()
            .connectTimeout(configuration.timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(configuration.timeoutSeconds, TimeUnit.SECONDS)
            .build()
    }

    // ── Card payment ──────────────────────────────────────────────────────────

    /**
     * Confirm a card payment. [expiry] (e.g. "12/25") is split on "/" into
     * month and year.
     */
    suspend fun confirmCardPayment(
        paymentIntentId: String,
        clientSecret: String,
        number: String,
        expiry: String,
        cvc: String,
        billingCountry: String? = null,
        returnUrl: String? = null,
    ): ConfirmPaymentResult {
        val body = JSONObject().apply {
            put("payment_intent", paymentIntentId)
            put("client_secret", clientSecret)
            put("mode", "CARD")
            put("paymentMethods", JSONObject().put("CARD", true))

            // Splits the expiry on "/" and trims each piece. "12/25" gives exp_month "12" and
            // exp_year "25", and " 12 / 25 " gives the same. "1225" has no slash, so it gives
            // exp_month "1225" and exp_year "", because getOrElse fills a missing piece with an
            // empty string. The raw expiry string is also sent unchanged under "expiry".
            val expiryParts = expiry.split("/").map { it.trim() }
            put("card", JSONObject().apply {
                put("number", number)
                put("expiry", expiry)
                put("exp_month", expiryParts.getOrElse(0) { "" })
                put("exp_year", expiryParts.getOrElse(1) { "" })
                put("cvc", cvc)
            })
            put("publishable_key", publishableKey)
            // Optional fields are left out of the body when null, not sent as JSON null.
            billingCountry?.let { put("billing_address", JSONObject().put("country", it)) }
            returnUrl?.let { put("return_url", it) }
        }

        // Both confirm methods post to the same endpoint. Only the mode and paymentMethods fields
        // tell the two kinds of payment apart.
        val response = post("CONFIRM_PAYMENT_METHOD_NATIVE", body)
        return parseConfirmResponse(response)
    }

    // ── Mobile money payment ──────────────────────────────────────────────────

    /**
     * Initiate a mobile money payment with the given [method] and [phone].
     */
    suspend fun confirmMobileMoneyPayment(
        paymentIntentId: String,
        clientSecret: String,
        method: String,
        phone: String,
        billingCountry: String? = null,
    ): ConfirmPaymentResult {
        val body = JSONObject().apply {
            put("payment_intent", paymentIntentId)
            put("client_secret", clientSecret)
            put("mode", "MOBILE_MONEY")
            // Nests the method name under MOBILE_MONEY. A method "M" gives
            // {"MOBILE_MONEY":{"M":true}}.
            put("paymentMethods", JSONObject().put("MOBILE_MONEY",
                JSONObject().put(method, true)))
            put("phone", phone)
            put("publishable_key", publishableKey)
            billingCountry?.let { put("billing_address", JSONObject().put("country", it)) }
        }

        val response = post("CONFIRM_PAYMENT_METHOD_NATIVE", body)
        return parseConfirmResponse(response)
    }

    // ── Status check ──────────────────────────────────────────────────────────

    /**
     * Retrieve the current status of a payment.
     */
    suspend fun retrievePaymentStatus(
        paymentIntentId: String,
        clientSecret: String,
    ): PaymentStatus {
        // get URL-encodes these values in the query string; the keys are sent as they are.
        val json = get("getPublicPaymentStatus",
            mapOf("id" to paymentIntentId, "client_secret" to clientSecret))
        return parseStatusResponse(json)
    }

    /**
     * Poll until the payment reaches a terminal status
     * or [QuamelioConfiguration.pollTimeoutMs] is exceeded.
     *
     * @param onUpdate optional callback invoked after each successful poll.
     * @throws [QuamelioError] with type "timeout_error" if the deadline is exceeded.
     */
    suspend fun pollPaymentStatus(
        paymentIntentId: String,
        clientSecret: String,
        onUpdate: ((PaymentStatus) -> Unit)? = null,
    ): PaymentStatus {
        // The deadline is taken once from the wall clock. With pollTimeoutMs 60000 and
        // pollIntervalMs 2000 there are at most about 30 fetches, and fewer when the requests
        // themselves take time.
        val deadline = System.currentTimeMillis() + configuration.pollTimeoutMs
        while (true) {
            val status = try {
                retrievePaymentStatus(paymentIntentId, clientSecret)
            } catch (e: QuamelioError) {
                // A retryable error before the deadline sleeps and tries again without calling
                // onUpdate. A non-retryable error, or any error after the deadline, rethrows the
                // original error, so it keeps its own type rather than becoming timeout_error.
                if (e.isRetryable && System.currentTimeMillis() < deadline) {
                    delay(configuration.pollIntervalMs)
                    continue
                }
                throw e
            }

            // Called for each successful fetch, including the terminal one, before success or
            // failure is decided.
            onUpdate?.invoke(status)

            if (status.isTerminal()) {
                // Only "succeeded" returns. Any other terminal status is thrown as card_error with
                // the status as the code, and the message comes from lastPaymentError or falls
                // back to "Payment <status>".
                if (status.status == "succeeded") return status
                throw QuamelioError(
                    type = "card_error",
                    code = status.status,
                    message = status.lastPaymentError?.message ?: "Payment ${status.status}",
                    statusCode = null,
                )
            }

            // The deadline is checked only after a non-terminal status, so a terminal status that
            // arrives after the deadline still decides the result.
            if (System.currentTimeMillis() >= deadline) {
                throw QuamelioError(type = "timeout_error", code = null, message = "Payment timed out.", statusCode = null)
            }
            delay(configuration.pollIntervalMs)
        }
    }

    // ── Internal ──────────────────────────────────────────────────────────────

    private fun parseConfirmResponse(json: JSONObject): ConfirmPaymentResult =
        when (val status = json.optString("status", null)) {
            "succeeded" -> ConfirmPaymentResult.Succeeded
            "pending" -> ConfirmPaymentResult.Pending(
                checkoutRequestId = json.optString("checkout_request_id", ""),
                amountEur = json.optDouble("amount_eur").takeIf { !it.isNaN() },
                amountLocal = json.optDouble("amount_local").takeIf { !it.isNaN() },
                currencyLocal = json.optString("currency_local", null),
                phone = json.optString("phone", null),
                message = json.optString("message", null),
            )
            "requires_action" -> {
                // requires_action needs next_action.redirect_to_url.url. If any level is missing,
                // the safe calls yield null and the elvis throws requires_action_error. Any status
                // outside the three handled ones, including an absent status, which shows as null,
                // becomes parse_error.
                val next = json.optJSONObject("next_action")
                val redirectUrl = next?.optJSONObject("redirect_to_url")?.optString("url", null)
                    ?: throw QuamelioError(
                        type = "requires_action_error",
                        code = null,
                        message = "3D Secure is required but no redirect URL was returned. " +
                            "This can happen in test mode — use a live key to test the full 3DS flow.",
                        statusCode = null,
                    )
                ConfirmPaymentResult.RequiresAction(redirectUrl)
            }
            else -> throw QuamelioError(
                type = "parse_error",
                code = null,
                message = "Unrecognised status: $status",
                statusCode = null,
            )
        }

    /**
     * id and status are read with getString, which throws JSONException when either is missing.
     * The other fields are optional: optDouble yields NaN when a number is absent or unparsable,
     * and takeIf turns that into null.
     */
    private fun parseStatusResponse(json: JSONObject): PaymentStatus {
        val lastErrorJson = json.optJSONObject("last_payment_error")
        val mobileJson = json.optJSONObject("mobile")
        return PaymentStatus(
            id = json.getString("id"),
            status = json.getString("status"),
            amount = json.optDouble("amount").takeIf { !it.isNaN() },
            currency = json.optString("currency", null),
            amountReceived = json.optDouble("amount_received").takeIf { !it.isNaN() },
            lastPaymentError = lastErrorJson?.let {
                // The message falls back to "Payment failed" when the error object has none, so
                // lastPaymentError always carries a message.
                LastPaymentError(
                    message = it.optString("message", "Payment failed"),
                    code = it.optString("code", null),
                )
            },
            mobile = mobileJson?.let {
                MobileStatus(
                    checkoutRequestId = it.optString("checkout_request_id", null),
                    localAmount = it.optDouble("local_amount").takeIf { v -> !v.isNaN() },
                    localCurrency = it.optString("local_currency", null),
                    receipt = it.optString("receipt", null),
                )
            },
        )
    }

    // ── Internal HTTP ─────────────────────────────────────────────────────────

    private suspend fun post(endpoint: String, body: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            // The endpoint is joined to apiBase with one slash and is not encoded.
            val url = "${configuration.apiBase}/$endpoint"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "quamelio-android/$SDK_VERSION")
                .post(body.toString().toRequestBody(jsonMedia))
                .build()
            execute(request)
        }

    private suspend fun get(endpoint: String, params: Map<String, String>): JSONObject =
        withContext(Dispatchers.IO) {
            // Encodes each value but not the keys, in the map's insertion order. id "pi 1" and
            // client_secret "a&b" give "id=pi+1&client_secret=a%26b", since URLEncoder turns a
            // space into "+".
            val query = params.entries.joinToString("&") { (k, v) ->
                "$k=${URLEncoder.encode(v, "UTF-8")}"
            }
            val url = "${configuration.apiBase}/$endpoint?$query"
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "quamelio-android/$SDK_VERSION")
                .get()
                .build()
            execute(request)
        }

    private fun execute(request: Request): JSONObject {
        return try {
            // use closes the response even when parsing or the status check throws.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string() ?: "{}"

                // A missing body is read as "{}". A body that is not a JSON object becomes
                // parse_error carrying the HTTP code, and this happens before the status is
                // checked, so it applies to error responses too.
                val json = try {
                    JSONObject(responseBody)
                } catch (e: Exception) {
                    throw QuamelioError(
                        type = "parse_error",
                        code = null,
                        statusCode = response.code,
                        message = "Could not parse server response.",
                    )
                }

                // Any code outside 200–299 throws, taking type, code and message from the "error"
                // object when present. A 502 with body {} gives type api_error and the message
                // "Request failed with status 502".
                if (!response.isSuccessful) {
                    val errorObj = json.optJSONObject("error")
                    throw QuamelioError(
                        type = errorObj?.optString("type", "api_error") ?: "api_error",
                        code = errorObj?.optString("code", null),
                        statusCode = response.code,
                        message = errorObj?.optString("message", null)
                            ?: "Request failed with status ${response.code}",
                    )
                }
                json
            }
        } catch (e: QuamelioError) {
            // A QuamelioError raised inside the block passes through unchanged, ahead of the
            // IOException branch.
            throw e
        } catch (e: IOException) {
            // SocketTimeoutException, which the connect and read timeouts raise, becomes
            // timeout_error. Any other IOException becomes network_error, and its message falls
            // back to "Network error".
            val type = if (e is SocketTimeoutException) "timeout_error" else "network_error"
            throw QuamelioError(type = type, code = null, message = e.message ?: "Network error", statusCode = null)
        }
    }
}
