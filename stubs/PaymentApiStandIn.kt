/*
 * Stand-in for the payment API, which is a billing service that cannot be had here. A small HTTP
 * server on loopback that answers the two endpoints the SDK calls, plus the customer's own step.
 * It answers unpaid: an intent becomes "succeeded" or "failed" only through that step (a POST to
 * the card verification page, or to the approval of a mobile money checkout request).
 */
package com.quamelio.android.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.YearMonth
import java.util.UUID
import org.json.JSONObject

class PaymentApiStandIn : AutoCloseable {
    private class Intent(val id: String) {
        var status = "requires_payment_method"
        var lastError: JSONObject? = null
        var checkoutRequestId: String? = null
        var receipt: String? = null
    }

    private val intents = mutableMapOf<String, Intent>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The `apiBase` to hand to the SDK. */
    val apiBase = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}/api"

    init {
        server.createContext("/api/") { exchange ->
            val reply = try {
                synchronized(intents) { route(exchange) }
            } catch (e: Exception) {
                error(400, "invalid_request_error", null, "Bad request: ${e.message}")
            }
            val bytes = reply.second.toByteArray()
            val html = reply.second.startsWith("<")
            exchange.responseHeaders.add("Content-Type", if (html) "text/html" else "application/json")
            exchange.sendResponseHeaders(reply.first, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun route(exchange: HttpExchange): Pair<Int, String> {
        val path = exchange.requestURI.path.removePrefix("/api/")
        val body = exchange.requestBody.readBytes().decodeToString()
        val query = form(exchange.requestURI.rawQuery ?: "")
        return when {
            exchange.requestMethod == "POST" && path == "CONFIRM_PAYMENT_METHOD_NATIVE" -> confirm(JSONObject(body))
            exchange.requestMethod == "GET" && path == "getPublicPaymentStatus" ->
                authorized(query["id"], query["client_secret"]) { 200 to statusJson(it).toString() }
            path.startsWith("verify/") -> verify(exchange.requestMethod, path.removePrefix("verify/"), body)
            exchange.requestMethod == "POST" && path.startsWith("checkout/") -> approve(path.removePrefix("checkout/"), body)
            else -> error(404, "invalid_request_error", null, "No such endpoint: $path")
        }
    }

    private fun authorized(id: String?, secret: String?, then: (Intent) -> Pair<Int, String>): Pair<Int, String> {
        if (id.isNullOrEmpty() || secret?.startsWith("${id}_secret_") != true) {
            return error(401, "authentication_error", "invalid_client_secret", "The client secret does not match the payment intent.")
        }
        return then(intents.getOrPut(id) { Intent(id) })
    }

    private fun confirm(request: JSONObject) =
        authorized(request.optString("payment_intent"), request.optString("client_secret")) { intent ->
            if (intent.status == "succeeded") {
                return@authorized error(400, "invalid_request_error", "payment_intent_unexpected_state", "This payment has already succeeded.")
            }
            when (request.optString("mode")) {
                "CARD" -> {
                    val card = request.getJSONObject("card")
                    cardDecline(card)?.let { return@authorized error(402, "card_error", it.first, it.second) }
                    intent.status = "requires_action"
                    val url = apiBase + "/verify/" + intent.id
                    200 to JSONObject().put("status", "requires_action")
                        .put("next_action", JSONObject().put("redirect_to_url", JSONObject().put("url", url))).toString()
                }
                "MOBILE_MONEY" -> {
                    val phone = request.optString("phone")
                    val digits = phone.filter { it.isDigit() }
                    if (!phone.all { it.isDigit() || it == ' ' || it == '+' } || digits.length !in 9..15) {
                        return@authorized error(402, "mobile_money_error", "invalid_phone", "The phone number is not valid.")
                    }
                    intent.status = "processing"
                    intent.checkoutRequestId = "ws_CO_" + UUID.randomUUID().toString().replace("-", "")
                    200 to JSONObject().put("status", "pending").put("checkout_request_id", intent.checkoutRequestId)
                        .put("phone", phone).put("message", "A payment prompt was sent to $phone.").toString()
                }
                else -> error(400, "invalid_request_error", "invalid_mode", "Unknown mode: ${request.optString("mode")}")
            }
        }

    /** The decline code and message for a card that fails the checks, or null for a good one. */
    private fun cardDecline(card: JSONObject): Pair<String, String>? {
        val number = card.optString("number")
        val month = card.optString("exp_month").toIntOrNull()
        val year = card.optString("exp_year").toIntOrNull()
        return when {
            number.length !in 13..19 || !number.all { it.isDigit() } || !luhn(number) ->
                "incorrect_number" to "Your card number is incorrect."
            month == null || month !in 1..12 || year == null -> "invalid_expiry" to "Your card's expiry date is invalid."
            YearMonth.of(if (year < 100) 2000 + year else year, month) < YearMonth.now() ->
                "expired_card" to "Your card has expired."
            !card.optString("cvc").matches(Regex("\\d{3,4}")) -> "invalid_cvc" to "Your card's security code is invalid."
            else -> null
        }
    }

    private fun luhn(number: String) = number.reversed().mapIndexed { i, ch ->
        val d = ch - '0'
        if (i % 2 == 1) (if (d * 2 > 9) d * 2 - 9 else d * 2) else d
    }.sum() % 10 == 0

    /** The card verification page: GET shows it, a POST of result=succeeded|failed is the customer's answer. */
    private fun verify(method: String, id: String, body: String): Pair<Int, String> {
        val intent = intents[id]?.takeIf { it.status == "requires_action" }
            ?: return error(404, "invalid_request_error", "no_pending_verification", "Nothing to verify for $id.")
        if (method == "GET") {
            return 200 to "<form method=post><p>Verify the payment $id</p>" +
                "<button name=result value=succeeded>Approve</button><button name=result value=failed>Decline</button></form>"
        }
        return settle(intent, form(body)["result"], "authentication_failed", "The card verification failed.")
    }

    /** The customer's answer to the phone prompt of a checkout request: result=succeeded|failed. */
    private fun approve(checkoutRequestId: String, body: String): Pair<Int, String> {
        val intent = intents.values.firstOrNull { it.checkoutRequestId == checkoutRequestId && it.status == "processing" }
            ?: return error(404, "invalid_request_error", "no_pending_checkout", "No pending checkout request $checkoutRequestId.")
        val result = form(body)["result"]
        if (result == "succeeded") intent.receipt = "R" + checkoutRequestId.takeLast(8).uppercase()
        return settle(intent, result, "declined", "The customer declined the payment on the phone.")
    }

    private fun settle(intent: Intent, result: String?, code: String, message: String): Pair<Int, String> {
        when (result) {
            "succeeded" -> intent.status = "succeeded"
            "failed" -> {
                intent.status = "failed"
                intent.lastError = JSONObject().put("message", message).put("code", code)
            }
            else -> return error(400, "invalid_request_error", "invalid_result", "result must be succeeded or failed.")
        }
        return 200 to statusJson(intent).toString()
    }

    private fun statusJson(intent: Intent) = JSONObject().put("id", intent.id).put("status", intent.status).apply {
        intent.lastError?.let { put("last_payment_error", it) }
        intent.checkoutRequestId?.let { put("mobile", JSONObject().put("checkout_request_id", it).putOpt("receipt", intent.receipt)) }
    }

    private fun error(status: Int, type: String, code: String?, message: String) =
        status to JSONObject().put("error", JSONObject().put("type", type).putOpt("code", code).put("message", message)).toString()

    private fun form(text: String) = text.split("&").filter { it.contains("=") }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
}
