/*
 * Sends a plan purchase request to the payment backend as JSON and turns the reply into a
 * YookassaPaymentResult. createYookassaPayment builds the body and hands it to postJson, whose
 * connection reads the reply through readJsonResponse, and parsePaymentResult then checks the ok
 * flag and maps fields with defaults. Non-2xx statuses, blank bodies, a backend reply without
 * ok=true and unparseable success bodies all end in an exception, so callers must catch them.
 */
package com.prideno.vpnlite.data

import com.prideno.vpnlite.model.PlanType
import com.prideno.vpnlite.model.YookassaPaymentResult
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class VpnlitePaymentRepository(
    private val baseUrl: String = System.getProperty("vpnlite.backend.url", "https://api.backend.example"),
) {
    suspend fun createYookassaPayment(
        email: String,
        planType: PlanType,
    ): YookassaPaymentResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("email", email.trim())
            .put("plan_type", planType.name)
            .toString()
        val response = postJson(
            url = "$baseUrl/api/vpnlite/payments/yookassa/create",
            body = body,
        )
        parsePaymentResult(response)
    }

    /**
     * Missing numbers become 0 and an unrecognised plan_type falls back to FREE_1 instead of
     * throwing, so {"ok":true,"plan_type":"X"} yields planType FREE_1 and orderId 0.
     */
    internal fun parsePaymentResult(root: JSONObject): YookassaPaymentResult {
        if (!root.optBoolean("ok", false)) {
            val error = root.optString("error", "payment_backend_error")
            throw IllegalStateException(error)
        }
        return YookassaPaymentResult(
            orderId = root.optInt("order_id", 0),
            amountRub = root.optInt("amount_rub", 0),
            currency = root.optString("currency", "RUB"),
            email = root.optString("email", ""),
            planType = runCatching {
                PlanType.valueOf(root.optString("plan_type", PlanType.FREE_1.name))
            }.getOrDefault(PlanType.FREE_1),
            planCode = root.optString("plan_code", ""),
            yookassaPaymentId = root.optNullableString("yookassa_payment_id"),
            paymentStatus = root.optNullableString("payment_status"),
            confirmationUrl = root.optNullableString("confirmation_url"),
            testMode = root.optBoolean("test_mode", false),
        )
    }

    private fun postJson(
        url: String,
        body: String,
    ): JSONObject {
        // The connection is disconnected in finally even when writing or reading throws.
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            // Timeouts are in milliseconds: 15 s to connect, 20 s to read.
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("User-Agent", "ElyVpnLiteAndroid/1.0")
            // Closing the writer closes the request stream, which completes the body before the
            // response code is read.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
                writer.flush()
            }
            connection.readJsonResponse()
        } finally {
            connection.disconnect()
        }
    }

    private fun HttpURLConnection.readJsonResponse(): JSONObject {
        val code = responseCode
        // For non-2xx codes HttpURLConnection throws on inputStream, so errorStream is used; when
        // it is null, inputStream is tried and that call throws an IOException.
        val stream = if (code in 200..299) inputStream else errorStream ?: inputStream
        val raw = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        // A blank body is rejected for every status.
        if (raw.isBlank()) throw IllegalStateException("empty_payment_backend_response")
        // A non-2xx body that is not JSON (an HTML error page) reports the status as well.
        val json = runCatching { JSONObject(raw) }.getOrElse { if (code in 200..299) throw it else JSONObject() }
        // A 500 with body {} throws http_500, while {"error":"x"} throws x.
        if (code !in 200..299) {
            val error = json.optString("error", "http_$code")
            throw IllegalStateException(error)
        }
        return json
    }

    /**
     * Absent keys, JSON null and values blank after trimming all give null, so "  " becomes null.
     */
    private fun JSONObject.optNullableString(name: String): String? {
        if (!has(name) || isNull(name)) return null
        return optString(name, "").trim().takeIf { it.isNotBlank() }
    }
}
