/*
 * Fetches an account's status from the backend over HTTP and maps the JSON reply to AccountStatus.
 * login and fetchAccountStatus run on the IO dispatcher, put the trimmed, URL-encoded email in a
 * query string, call getJson, then parseAccountStatus. getJson and postJson share openConnection
 * for timeouts and headers, and readJsonResponse, which turns a non-2xx status into an
 * IllegalStateException carrying the backend's "error" string. Each request disconnects in a
 * finally block. Missing fields fall back to fixed defaults.
 */
package com.prideno.vpnlite.data

import com.prideno.vpnlite.model.AccountStatus
import com.prideno.vpnlite.model.AdPolicy
import com.prideno.vpnlite.model.EntitlementTier
import com.prideno.vpnlite.model.PlanType
import com.prideno.vpnlite.model.ReferralStats
import com.prideno.vpnlite.model.SessionPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * baseUrl comes from the vpnlite.backend.url system property, else the built-in default; paths are
 * appended after a slash, so a baseUrl ending in "/" gives a double slash.
 */
class VpnliteBackendAccountApiRepository(
    internal val baseUrl: String = System.getProperty("vpnlite.backend.url", "https://api.backend.example"),
) {

    /**
     * Sends exactly the same request as fetchAccountStatus; only the email is sent, with no
     * password or token.
     */
    suspend fun login(email: String): AccountStatus = withContext(Dispatchers.IO) {
        val encoded = URLEncoder.encode(email.trim(), "UTF-8")
        parseAccountStatus(getJson("$baseUrl/api/vpnlite/account/status?email=" + encoded))
    }

    suspend fun fetchAccountStatus(email: String): AccountStatus = withContext(Dispatchers.IO) {
        val encoded = URLEncoder.encode(email.trim(), "UTF-8")
        parseAccountStatus(getJson("$baseUrl/api/vpnlite/account/status?email=" + encoded))
    }

    private fun parseAccountStatus(root: JSONObject): AccountStatus {
        // A reply without "ok" counts as false and throws, using the "error" text or
        // "backend_error".
        if (!root.optBoolean("ok")) {
            throw IllegalStateException(root.optString("error", "backend_error"))
        }

        // Unlike the nested objects below, a missing "account" throws a JSONException.
        val account = root.getJSONObject("account")
        // These optJSONObject calls give null when a key is absent or not an object, and the ?:
        // fallbacks below then apply the same defaults as for absent fields.
        val adPolicy = account.optJSONObject("adPolicy")
        val sessionPolicy = account.optJSONObject("sessionPolicy")
        val referralStatsJson = account.optJSONObject("referralStats")

        // The top-level sessionDurationMinutes and sessionPolicy.sessionDurationMinutes are read
        // separately, so the two may differ; both default to 120.
        return AccountStatus(
            email = account.optString("email", ""),
            entitlementTier = enumValueOrDefault(
                account.optString("entitlementTier", EntitlementTier.FREE.name),
                EntitlementTier.FREE,
            ),
            devicesUsed = account.optInt("devicesUsed", 0),
            devicesLimit = account.optInt("devicesLimit", 1),
            activeSessions = account.optInt("activeSessions", 0),
            activeSessionsLimit = account.optInt("activeSessionsLimit", 1),
            paymentProvider = account.optNullableString("paymentProvider"),
            premiumSource = account.optNullableString("premiumSource"),
            premiumUntil = account.optNullableString("premiumUntil"),
            planType = enumValueOrDefault(
                account.optString("planType", PlanType.FREE_1.name),
                PlanType.FREE_1,
            ),
            adsEnabled = account.optBoolean("adsEnabled", true),
            adOnConnect = account.optBoolean("adOnConnect", true),
            sessionDurationMinutes = account.optInt("sessionDurationMinutes", 120),
            adPolicy = AdPolicy(
                enabled = adPolicy?.optBoolean("enabled", true) ?: true,
                adOnConnect = adPolicy?.optBoolean("adOnConnect", true) ?: true,
                adOnSessionRenewal = adPolicy?.optBoolean("adOnSessionRenewal", true) ?: true,
                renewalIntervalMinutes = adPolicy?.optInt("renewalIntervalMinutes", 120) ?: 120,
            ),
            sessionPolicy = SessionPolicy(
                sessionDurationMinutes = sessionPolicy?.optInt("sessionDurationMinutes", 120) ?: 120,
                unlimited = sessionPolicy?.optBoolean("unlimited", false) ?: false,
                adRequiredOnConnect = sessionPolicy?.optBoolean("adRequiredOnConnect", true) ?: true,
                adRequiredOnRenewal = sessionPolicy?.optBoolean("adRequiredOnRenewal", true) ?: true,
            ),
            referralStats = ReferralStats(
                referralCode = referralStatsJson?.optString("referralCode", "") ?: "",
                referralLink = referralStatsJson?.optString("referralLink", "") ?: "",
                referralsTotal = referralStatsJson?.optInt("referralsTotal", 0) ?: 0,
                referralsFree = referralStatsJson?.optInt("referralsFree", 0) ?: 0,
                referralsPaid = referralStatsJson?.optInt("referralsPaid", 0) ?: 0,
                referralPercent = referralStatsJson?.optInt("referralPercent", 10) ?: 10,
                totalEarnedRub = referralStatsJson?.optInt("totalEarnedRub", 0) ?: 0,
                balanceRub = referralStatsJson?.optInt("balanceRub", 0) ?: 0,
                pendingRub = referralStatsJson?.optInt("pendingRub", 0) ?: 0,
                availableForPlanRub = referralStatsJson?.optInt("availableForPlanRub", 0) ?: 0,
                availableForWithdrawRub = referralStatsJson?.optInt("availableForWithdrawRub", 0) ?: 0,
                withdrawEnabled = referralStatsJson?.optBoolean("withdrawEnabled", false) ?: false
            ),
        )
    }

    /**
     * The connection is disconnected even when reading or parsing throws.
     */
    internal fun getJson(url: String): JSONObject {
        val connection = openConnection(url, "GET")
        try {
            return readJsonResponse(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The writer is closed by use before readJsonResponse asks for the response code.
     */
    internal fun postJson(url: String, body: String): JSONObject {
        val connection = openConnection(url, "POST").apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        try {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
                writer.flush()
            }
            return readJsonResponse(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * No network traffic happens here; the connection is made on the first access to responseCode
     * or outputStream. Timeouts are 15 s to connect and 20 s per read.
     */
    private fun openConnection(url: String, method: String): HttpURLConnection {
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15000
            readTimeout = 20000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "ElyVpnLiteAndroid/1.0")
        }
    }

    private fun readJsonResponse(connection: HttpURLConnection): JSONObject {
        val code = connection.responseCode
        // For a non-2xx code, errorStream may be null; the fallback inputStream then throws an
        // IOException for 4xx/5xx codes.
        val stream = if (code in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream ?: connection.inputStream
        }
        val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        // This check runs before the status check, so an error reply with an empty body reports
        // "empty_backend_response" rather than "http_<code>".
        if (text.isBlank()) {
            throw IllegalStateException("empty_backend_response")
        }
        // Invalid JSON rethrows the JSONException on 2xx, but on an error status becomes an empty
        // object. A 502 HTML page thus yields "http_502".
        val json = runCatching { JSONObject(text) }.getOrElse { if (code in 200..299) throw it else JSONObject() }
        if (code !in 200..299) {
            throw IllegalStateException(json.optString("error", "http_$code"))
        }
        return json
    }

    /**
     * enumValueOf is case-sensitive and throws for unknown names; runCatching maps any such
     * failure to the default.
     */
    private inline fun <reified T : Enum<T>> enumValueOrDefault(value: String, default: T): T {
        return runCatching { enumValueOf<T>(value) }.getOrDefault(default)
    }

    /**
     * Returns null for an absent key, a JSON null, or a blank value; otherwise it returns the
     * trimmed value, so " card " becomes "card".
     */
    private fun JSONObject.optNullableString(name: String): String? {
        if (!has(name) || isNull(name)) {
            return null
        }

        val value = optString(name, "").trim()
        return value.takeIf { it.isNotBlank() }
    }
}
