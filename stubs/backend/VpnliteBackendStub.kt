// Replacement for the app's backend and its telemetry collector, which can't be had here: a small
// HTTP server on 127.0.0.1 that speaks the contract the app's clients already fix (account status,
// YooKassa payment, devices and sessions, app update, telemetry). Accounts, devices and sessions
// live in memory and follow the plans of the app's PlanCatalog. Payments are a billing stand-in:
// an order is created and stays unpaid. The release's APK is the app's own linked package
// (target/android/resources.ap_). Start it and point the app at it with the JVM properties
// vpnlite.backend.url and vpnlite.telemetry.url (see README).
package stubs.backend

import com.prideno.vpnlite.model.PlanCatalog
import com.prideno.vpnlite.model.PlanType
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

class VpnliteBackendStub(
    /** The release that the app update call answers; tests and the start choose it. */
    @Volatile var release: Release = Release(1, "1.1.1", ""),
) {
    data class Release(
        val latestVersionCode: Long,
        val versionName: String,
        val changelog: String,
        val forceUpdate: Boolean = false,
        val apkUrl: String? = null,
    )

    private class Account(val email: String, val referralCode: String) {
        var plan = PlanType.FREE_1
        var premiumUntil: String? = null
        val devices = linkedSetOf<String>()
        val sessions = linkedSetOf<String>()
    }

    private class Refusal(val status: Int, val error: String) : Exception(error)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val accounts = linkedMapOf<String, Account>()
    private var lastOrderId = 0
    private val telemetry = mutableListOf<JSONObject>()
    private val handled = mutableListOf<String>()

    /** Served at the release's default apk_url: the app's own package, as the build links it. */
    private val apk = File("target/android/resources.ap_")

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Every telemetry payload received, oldest first. */
    val telemetryPayloads: List<JSONObject> get() = synchronized(this) { telemetry.toList() }

    /** Every request received, as "METHOD /path", oldest first. */
    val requests: List<String> get() = synchronized(this) { handled.toList() }

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): VpnliteBackendStub = apply { server.start() }

    fun stop() = server.stop(0)

    /** Test code alone: what a completed payment would do to the account. */
    fun makePremium(email: String, plan: PlanType, premiumUntil: String) = synchronized(this) {
        val account = account(email)
        account.plan = plan
        account.premiumUntil = premiumUntil
    }

    private fun handle(exchange: HttpExchange) {
        synchronized(this) { handled += "${exchange.requestMethod} ${exchange.requestURI.path}" }
        if (exchange.requestURI.path.startsWith("/downloads/") && apk.isFile) {
            return send(exchange, 200, "application/vnd.android.package-archive", apk.readBytes())
        }
        val (status, body) = synchronized(this) {
            try {
                200 to route(exchange)
            } catch (refusal: Refusal) {
                refusal.status to JSONObject().put("ok", false).put("error", refusal.error)
            }
        }
        send(exchange, status, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))
    }

    private fun send(exchange: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): JSONObject {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = if (exchange.requestMethod == "POST") {
            exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } else {
            ""
        }
        return when ("${exchange.requestMethod} $path") {
            "GET /api/vpnlite/account/status" -> status(account(required(query["email"])))
            "POST /api/vpnlite/payments/yookassa/create" -> createPayment(JSONObject(body))
            "POST /api/vpnlite/devices/register" -> registerDevice(JSONObject(body))
            "POST /api/vpnlite/sessions/start" -> startSession(JSONObject(body))
            "POST /api/vpnlite/sessions/stop" -> device(JSONObject(body)) { account, deviceId ->
                account.sessions.remove(deviceId)
            }
            "POST /api/vpnlite/sessions/heartbeat" -> device(JSONObject(body)) { account, deviceId ->
                if (deviceId !in account.sessions) throw Refusal(404, "session_not_found")
            }
            "GET /api/vpnlite/app/update" -> update()
            "POST /logs" -> ok().also { telemetry += JSONObject(body) }
            else -> if (path.startsWith("/pay/")) ok().put("payment_status", "pending")
            else throw Refusal(404, "not_found")
        }
    }

    private fun ok() = JSONObject().put("ok", true)

    private fun required(value: String?): String =
        value?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: throw Refusal(400, "email_required")

    /** An email seen for the first time gets a free account. */
    private fun account(email: String): Account =
        accounts.getOrPut(email.trim().lowercase()) {
            Account(email.trim(), "ELY%04d".format(accounts.size + 1))
        }

    private fun known(email: String?): Account =
        accounts[required(email)] ?: throw Refusal(404, "account_not_found")

    private fun status(account: Account): JSONObject {
        val plan = PlanCatalog.get(account.plan)
        val ads = plan.adsEnabled
        val minutes = if (ads) 120 else 0
        return ok().put(
            "account",
            JSONObject()
                .put("email", account.email)
                .put("entitlementTier", if (account.plan == PlanType.FREE_1) "FREE" else "PREMIUM")
                .put("devicesUsed", account.devices.size)
                .put("devicesLimit", plan.devicesLimit)
                .put("activeSessions", account.sessions.size)
                .put("activeSessionsLimit", plan.activeSessionsLimit)
                .put("paymentProvider", "yookassa")
                .put("premiumSource", if (ads) JSONObject.NULL else "payment")
                .put("premiumUntil", account.premiumUntil ?: JSONObject.NULL)
                .put("planType", account.plan.name)
                .put("adsEnabled", ads)
                .put("adOnConnect", ads)
                .put("sessionDurationMinutes", minutes)
                .put(
                    "adPolicy",
                    JSONObject().put("enabled", ads).put("adOnConnect", ads)
                        .put("adOnSessionRenewal", ads).put("renewalIntervalMinutes", minutes),
                )
                .put(
                    "sessionPolicy",
                    JSONObject().put("sessionDurationMinutes", minutes).put("unlimited", !ads)
                        .put("adRequiredOnConnect", ads).put("adRequiredOnRenewal", ads),
                )
                .put(
                    "referralStats",
                    JSONObject().put("referralCode", account.referralCode)
                        .put("referralLink", "$url/r/${account.referralCode}"),
                ),
        )
    }

    /** The receipt goes to the email, so an address without '@' is refused. */
    private fun createPayment(request: JSONObject): JSONObject {
        val account = known(request.optString("email"))
        if ("@" !in account.email) throw Refusal(400, "invalid_email")
        val planType = PlanType.entries.firstOrNull { it.name == request.optString("plan_type") }
        if (planType == null || planType == PlanType.FREE_1) throw Refusal(400, "invalid_plan_type")
        val orderId = ++lastOrderId
        return ok()
            .put("order_id", orderId)
            .put("amount_rub", PlanCatalog.get(planType).priceRub)
            .put("currency", "RUB")
            .put("email", account.email)
            .put("plan_type", planType.name)
            .put("plan_code", planType.name.lowercase())
            .put("yookassa_payment_id", "stub-$orderId")
            .put("payment_status", "pending")
            .put("confirmation_url", "$url/pay/$orderId")
            .put("test_mode", true)
    }

    private fun registerDevice(request: JSONObject): JSONObject = device(request) { account, deviceId ->
        if (deviceId !in account.devices) {
            if (account.devices.size >= PlanCatalog.get(account.plan).devicesLimit) {
                throw Refusal(409, "device_limit_reached")
            }
            account.devices += deviceId
        }
    }

    private fun startSession(request: JSONObject): JSONObject = device(request) { account, deviceId ->
        if (deviceId !in account.devices) throw Refusal(409, "device_not_registered")
        if (deviceId !in account.sessions) {
            if (account.sessions.size >= PlanCatalog.get(account.plan).activeSessionsLimit) {
                throw Refusal(409, "active_session_limit_reached")
            }
            account.sessions += deviceId
        }
    }

    private fun device(request: JSONObject, action: (Account, String) -> Unit): JSONObject {
        val account = known(request.optString("email"))
        val deviceId = request.optString("device_id").ifBlank { throw Refusal(400, "device_id_required") }
        action(account, deviceId)
        return ok().put("devicesUsed", account.devices.size).put("activeSessions", account.sessions.size)
    }

    private fun update(): JSONObject {
        val release = release
        return ok()
            .put("latest_version_code", release.latestVersionCode)
            .put("version_name", release.versionName)
            .put("changelog", release.changelog)
            .put("force_update", release.forceUpdate)
            .put("apk_url", release.apkUrl ?: "$url/downloads/elyvpn-classic-${release.latestVersionCode}.apk")
    }
}
