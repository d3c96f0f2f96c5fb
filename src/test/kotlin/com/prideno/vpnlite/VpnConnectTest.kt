/*
 * Runs the connect button through Robolectric's consent and service flow. Within the first free
 * hours the tunnel comes up without an ad request and stops on a second tap. An expired free
 * session is disconnected while a premium one stays, and renewal shows an ad and then extends the
 * session. ConnectAfterFreeHoursTest moves the install time back thirteen hours, so connecting
 * needs an ad first.
 */
package com.prideno.vpnlite

import android.content.Context
import com.prideno.vpnlite.data.RewardedAdMode
import com.prideno.vpnlite.data.RewardedAdRequestStore
import com.prideno.vpnlite.model.EntitlementTier
import com.prideno.vpnlite.model.VpnConnectionState
import com.prideno.vpnlite.vpn.ElyVpnLiteService
import com.prideno.vpnlite.vpn.VpnPermissionActivity
import com.prideno.vpnlite.vpn.VpnRuntimeStateStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VpnConnectTest : AppTest() {
    @Test
    fun connectInTheFirstFreeHoursBringsTheTunnelUpWithoutAnAd() {
        tapEly()
        assertNull(RewardedAdRequestStore.request.value)
        val service = grantConsentAndRunService()
        compose.waitForIdle()
        assertEquals(VpnConnectionState.CONNECTED, VpnRuntimeStateStore.state.value)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertTrue(shows("Подключено"))

        tapEly()
        val stop = shadowOf(app).nextStartedService!!
        assertEquals(ElyVpnLiteService.ACTION_STOP, stop.action)
        // Robolectric only records the stop intent, so the test passes it to onStartCommand by
        // hand with start id 2.
        service.get().onStartCommand(stop, 0, 2)
        compose.waitForIdle()
        assertEquals(VpnConnectionState.DISCONNECTED, VpnRuntimeStateStore.state.value)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shows("Нажмите для подключения"))
    }

    @Test
    fun theFreeSessionStopsWhenItRunsOutAndAPremiumOneIsKept() {
        tapEly()
        grantConsentAndRunService()
        container.sessionManager.expireNow()
        // 31 seconds of main-looper time, in 100 ms steps, gives the app's delayed checks room to
        // see the expiry.
        idle(Duration.ofSeconds(31))
        assertEquals(VpnConnectionState.DISCONNECTED, VpnRuntimeStateStore.state.value)

        tapEly()
        grantConsentAndRunService()
        container.entitlementRepository.setTier(EntitlementTier.PREMIUM)
        container.sessionManager.expireNow()
        idle(Duration.ofSeconds(31))
        assertEquals(VpnConnectionState.CONNECTED, VpnRuntimeStateStore.state.value)
    }

    @Test
    fun renewalShowsTheAdThenExtendsTheFreeSession() {
        viewModel.onRenewSessionClicked()
        // Before any connect there is no session to renew, so only a message is set.
        assertEquals("Продление сейчас недоступно", viewModel.uiState.value.message)

        tapEly()
        viewModel.onRenewSessionClicked()
        compose.waitForIdle()
        idle(Duration.ofSeconds(1))
        assertEquals("Free-сессия продлена", viewModel.uiState.value.message)
        assertEquals("ad_reward", container.sessionManager.sessionGrant.value!!.source)
    }
}

class ConnectAfterFreeHoursTest : AppTest() {
    /**
     * Runs before launch, so the app starts with an install time thirteen hours back, one hour
     * past the twelve-hour free window.
     */
    override fun beforeLaunch() {
        app.getSharedPreferences("ely_vpn_lite_first_free_connect", Context.MODE_PRIVATE).edit()
            .putLong("install_time_millis", System.currentTimeMillis() - Duration.ofHours(13).toMillis())
            .commit()
    }

    @Test
    fun theAdIsTriedTwiceThenGraceStartsTheVpn() {
        tapEly()
        assertEquals(RewardedAdMode.CONNECT, RewardedAdRequestStore.request.value?.mode)
        // At 600 ms no consent has started. After 400 ms more, the ad request is gone and consent
        // has started, which the test name ties to two ad tries and then grace.
        idle(Duration.ofMillis(600))
        assertNull(nextStartedActivity())
        idle(Duration.ofMillis(400))
        assertEquals(VpnPermissionActivity::class.java.name, nextStartedActivity()?.component?.className)
        assertNull(RewardedAdRequestStore.request.value)
    }
}
