/*
 * Checks what the SharedPreferences-backed stores keep across new instances on the same context.
 * This covers the account state with its fallbacks, the twelve-hour first free connect window, the
 * session activation with its blank-field fallbacks, and that refused VPN consent starts no
 * service. A new repository object is made for each read, so values come from storage.
 */
package com.prideno.vpnlite

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.prideno.vpnlite.data.AccountApiStubRepository
import com.prideno.vpnlite.data.AccountRepository
import com.prideno.vpnlite.data.FirstFreeConnectRepository
import com.prideno.vpnlite.data.SessionActivationStore
import com.prideno.vpnlite.data.VpnSessionActivation
import com.prideno.vpnlite.model.AdPolicy
import com.prideno.vpnlite.model.PlanType
import com.prideno.vpnlite.model.ReferralStats
import com.prideno.vpnlite.vpn.VpnPermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class StorageRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Opens the same preference files the repositories use, by name, so tests can write raw values
     * into them.
     */
    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun accountSavedAndRestored() {
        val premium = AccountApiStubRepository().startPremiumPurchase("ivan@mail.example", PlanType.PREMIUM_2)
        AccountRepository(context).updateFromAccountStatus(premium.copy(premiumUntil = "2027-03-01"))
        val restored = AccountRepository(context).getCurrentAccountState()
        assertTrue(restored.isLoggedIn)
        assertEquals(PlanType.PREMIUM_2, restored.planType)
        assertEquals(2, restored.devicesLimit)
        assertEquals("2027-03-01", restored.premiumUntil)
        assertEquals(AdPolicy(false, false, false, 0), restored.adPolicy)
        assertEquals(ReferralStats.empty(), restored.referralStats)

        // An unknown stored plan name falls back to FREE_1 with the free ad policy instead of
        // failing the read.
        prefs("ely_account_session").edit().putString("planType", "GOLD").commit()
        val unknownPlan = AccountRepository(context).getCurrentAccountState()
        assertEquals(PlanType.FREE_1, unknownPlan.planType)
        assertEquals(AdPolicy(true, true, true, 120), unknownPlan.adPolicy)

        AccountRepository(context).signOut()
        val signedOut = AccountRepository(context).getCurrentAccountState()
        assertFalse(signedOut.isLoggedIn)
        assertNull(signedOut.email)
    }

    @Test
    fun firstFreeConnectLastsTwelveHours() {
        val repository = FirstFreeConnectRepository(context)
        assertTrue(repository.isFirstFreeConnectAvailable())
        // Twelve hours is 43,200,000 ms. An install time one minute inside that still allows the
        // free connect, and exactly twelve hours back no longer does, so the boundary is
        // exclusive.
        val twelveHours = 12L * 60 * 60 * 1000
        prefs("ely_vpn_lite_first_free_connect").edit()
            .putLong("install_time_millis", System.currentTimeMillis() - twelveHours + 60_000).commit()
        assertTrue(repository.isFirstFreeConnectAvailable())
        prefs("ely_vpn_lite_first_free_connect").edit()
            .putLong("install_time_millis", System.currentTimeMillis() - twelveHours).commit()
        assertFalse(repository.isFirstFreeConnectAvailable())
    }

    @Test
    fun sessionActivationFallsBackOnBlankFields() {
        val store = SessionActivationStore(context)
        // Blank fields fall back. SNI falls back to the server host and Host falls back to SNI, so
        // with both blank each becomes the server host.
        store.save(VpnSessionActivation("uuid", "edge.example", 443, "/ws", " ", ""))
        assertEquals(VpnSessionActivation("uuid", "edge.example", 443, "/ws", "edge.example", "edge.example"), store.get())
        store.save(VpnSessionActivation("uuid", "edge.example", 443, "/ws", "sni.example", ""))
        assertEquals("sni.example", store.get()!!.hostHeader)
        // Port 0 or an empty id makes get return null instead of an activation.
        store.save(VpnSessionActivation("uuid", "edge.example", 0, "/ws", "sni.example", "host.example"))
        assertNull(store.get())
        store.save(VpnSessionActivation("", "edge.example", 443, "/ws", "sni.example", "host.example"))
        assertNull(store.get())
    }

    @Test
    fun refusedVpnConsentStartsNothing() {
        // setup launches the activity, which starts the consent screen for a result. Answering
        // RESULT_CANCELED must leave no started service and finish the activity.
        val controller = Robolectric.buildActivity(VpnPermissionActivity::class.java).setup()
        val consent: Intent = shadowOf(controller.get()).nextStartedActivityForResult.intent
        shadowOf(controller.get()).receiveResult(consent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(controller.get().application).nextStartedService)
        assertTrue(controller.get().isFinishing)
    }
}
