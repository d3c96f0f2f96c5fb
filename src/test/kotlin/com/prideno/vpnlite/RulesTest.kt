/*
 * Unit tests for rules that need no activity: the free session grant and its minutes, plan price
 * text, the two request stores, and AccountApiStubRepository's plans and referral codes. It also
 * checks which exception message each HTTP client throws for a bad backend answer. The failures
 * helper starts its own local HTTP server on each call and runs both clients against it.
 */
package com.prideno.vpnlite

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prideno.vpnlite.data.AccountApiStubRepository
import com.prideno.vpnlite.data.EntitlementRepository
import com.prideno.vpnlite.data.RewardedAdMode
import com.prideno.vpnlite.data.RewardedAdRequestStore
import com.prideno.vpnlite.data.SessionManager
import com.prideno.vpnlite.data.VpnStartRequestStore
import com.prideno.vpnlite.data.VpnliteBackendAccountApiRepository
import com.prideno.vpnlite.data.VpnlitePaymentRepository
import com.prideno.vpnlite.model.EntitlementTier
import com.prideno.vpnlite.model.PlanCatalog
import com.prideno.vpnlite.model.PlanType
import com.prideno.vpnlite.model.UserSessionState
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Under Robolectric too: kotlinx-coroutines probes android.os.Build, which only the sandbox can load. */
@RunWith(AndroidJUnit4::class)
class RulesTest {
    @Test
    fun sessionGrantsAndRemainingMinutes() {
        val entitlements = EntitlementRepository()
        val sessions = SessionManager(entitlements)
        // A new SessionManager has no grant yet, so it reports EXPIRED and zero minutes.
        assertEquals(UserSessionState.EXPIRED, sessions.getSessionState())
        assertEquals(0, sessions.getRemainingMinutes())

        sessions.ensureInitialGrant()
        val free = sessions.sessionGrant.value!!
        assertEquals("free_default", free.source)
        // A range rather than exactly 120, because time passes between the grant and the read, so
        // the whole minutes left can drop to 119.
        assertTrue(sessions.getRemainingMinutes() in 119..120)
        // Calling ensureInitialGrant again and refreshing for FREE both leave an equal grant, so
        // neither restarts the free clock.
        sessions.ensureInitialGrant()
        sessions.refreshForTier(EntitlementTier.FREE)
        assertEquals(free, sessions.sessionGrant.value)

        sessions.refreshForTier(EntitlementTier.PREMIUM)
        assertEquals(Long.MAX_VALUE, sessions.getRemainingMinutes())
        sessions.refreshForTier(EntitlementTier.FREE)
        assertEquals("free_default", sessions.sessionGrant.value!!.source)

        sessions.expireNow()
        assertEquals(UserSessionState.EXPIRED, sessions.getSessionState())
        assertEquals(0, sessions.getRemainingMinutes())
    }

    @Test
    fun planPrices() {
        assertEquals("0 ₽", PlanCatalog.priceText(PlanType.FREE_1))
        assertEquals("299 ₽ / месяц", PlanCatalog.priceText(PlanType.PREMIUM_1))
        assertEquals(PlanCatalog.priceText(PlanType.PREMIUM_2), PlanCatalog.priceText(PlanType.PREMIUM_3))
    }

    @Test
    fun requestStoresConsumeOnlyTheirOwnId() {
        // The store holds one pending request, and a newer request replaces the older one.
        // Consuming the older connect id therefore leaves the renew request in place.
        RewardedAdRequestStore.requestConnectAd()
        val connect = RewardedAdRequestStore.request.value!!
        RewardedAdRequestStore.requestRenewAd()
        RewardedAdRequestStore.consume(connect.id)
        assertEquals(RewardedAdMode.RENEW, RewardedAdRequestStore.request.value!!.mode)
        RewardedAdRequestStore.consume(RewardedAdRequestStore.request.value!!.id)
        assertNull(RewardedAdRequestStore.request.value)

        // requestId rises by one per request. Consuming an id that is no longer current changes
        // nothing, and consuming the current one resets it to 0.
        VpnStartRequestStore.requestStart()
        val first = VpnStartRequestStore.requestId.value
        VpnStartRequestStore.requestStart()
        VpnStartRequestStore.consume(first)
        assertEquals(first + 1, VpnStartRequestStore.requestId.value)
        VpnStartRequestStore.consume(first + 1)
        assertEquals(0L, VpnStartRequestStore.requestId.value)
    }

    @Test
    fun localAccountPlansAndReferralCodes() {
        val local = AccountApiStubRepository()
        // Going by the expected values, a code is ELY plus the first six letters of the part
        // before the @, upper-cased, with ELY000 when that part has no letters.
        val free = local.fetchAccountStatus("Anna.Petrova@mail.example")
        assertEquals(EntitlementTier.FREE, free.entitlementTier)
        assertEquals("ELYANNAPE", free.referralStats.referralCode)
        assertEquals("https://vpn-app.example/r/ELYANNAPE", free.referralStats.referralLink)
        assertEquals("ELY000", local.fetchAccountStatus("@.").referralStats.referralCode)

        val premium = local.startPremiumPurchase("a@b.example", PlanType.PREMIUM_2)
        assertEquals(EntitlementTier.PREMIUM, premium.entitlementTier)
        assertEquals(2, premium.devicesLimit)
        assertEquals(2, premium.activeSessionsLimit)
        assertTrue(!premium.adPolicy.enabled && premium.sessionPolicy.unlimited)
    }

    /** What each client throws for an answer from a server that replies [status] with [body]. */
    private fun failures(status: Int, body: String): Pair<String?, String?> {
        // Port 0 lets the OS choose a free port, which is read back for the URL; backlog 0 takes
        // the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = body.toByteArray()
            // A length of -1 tells com.sun.net.httpserver there is no response body, which is how
            // the empty-body case is sent.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}"
            // The pair holds the payment client's message first and the account client's message
            // second, each null if that call did not throw.
            return runBlocking {
                runCatching { VpnlitePaymentRepository(url).createYookassaPayment("a@b.example", PlanType.PREMIUM_1) }
                    .exceptionOrNull()?.message to
                    runCatching { VpnliteBackendAccountApiRepository(url).fetchAccountStatus("a@b.example") }
                        .exceptionOrNull()?.message
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun backendAnswersThatTheClientsRefuse() {
        // An empty JSON object and an empty body are refused with different codes. A 409 with an
        // error field passes that code through, and a non-2xx answer without one becomes http_
        // plus the status.
        assertEquals("payment_backend_error" to "backend_error", failures(200, "{}"))
        assertEquals("empty_payment_backend_response" to "empty_backend_response", failures(200, ""))
        assertEquals("device_limit_reached" to "device_limit_reached", failures(409, """{"ok":false,"error":"device_limit_reached"}"""))
        assertEquals("http_502" to "http_502", failures(502, """{"ok":false}"""))
        assertEquals("payment_backend_error", runCatching {
            // parsePaymentResult also refuses, on its own, a result that holds only an order id.
            VpnlitePaymentRepository().parsePaymentResult(JSONObject().put("order_id", 1))
        }.exceptionOrNull()?.message)
    }
}
