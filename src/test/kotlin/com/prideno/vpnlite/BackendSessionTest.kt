/*
 * Drives connect and disconnect as a signed-in user and checks what the saved account state and
 * the screens report. Connecting registers the device and starts a session. Another device already
 * registered brings the device-limit message. Disconnecting stops the session, and sign-out
 * returns to the email form.
 */
package com.prideno.vpnlite

import com.prideno.vpnlite.data.VpnliteDeviceSessionRepository
import com.prideno.vpnlite.vpn.VpnPermissionActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BackendSessionTest : AppTest() {
    @Test
    fun connectWhileSignedInRegistersAndStartsASession() {
        signIn("boris@mail.example")
        back()
        tapEly()
        // Waiting for the consent activity means the connect flow has got past its backend calls
        // before the device and session counts are read.
        waitFor { nextStartedActivity()?.component?.className == VpnPermissionActivity::class.java.name }
        val account = container.accountRepository.getCurrentAccountState()
        assertEquals(1, account.devicesUsed)
        assertEquals(1, account.devicesLimit)
        assertEquals(1, account.activeSessions)
        assertTrue(backend.requests.containsAll(listOf("POST /api/vpnlite/devices/register", "POST /api/vpnlite/sessions/start")))
    }

    @Test
    fun aSecondDeviceOnAFreeAccountIsRefused() {
        signIn("vera@mail.example")
        // Registers a second device directly through the repository, outside the UI, so the free
        // account's single device slot is already taken when the app connects.
        runBlocking {
            VpnliteDeviceSessionRepository().registerDevice("vera@mail.example", "other-phone", "Phone", "android", "1.0")
        }
        back()
        tapEly()
        openAccount()
        waitForText("Превышен лимит устройств")
        assertNull(nextStartedActivity())
    }

    @Test
    fun disconnectStopsTheSessionAndSignOutShowsTheSignedOutState() {
        signIn("gleb@mail.example")
        back()
        tapEly()
        waitFor { container.accountRepository.getCurrentAccountState().activeSessions == 1 }
        tapEly()
        waitFor { backend.requests.contains("POST /api/vpnlite/sessions/stop") }
        waitFor { container.accountRepository.getCurrentAccountState().activeSessions == 0 }
        openAccount()
        tap("Выйти")
        waitForText("Вы вышли из аккаунта")
        assertTrue(shows("Продолжить"))
        assertTrue(!container.accountRepository.getCurrentAccountState().isLoggedIn)
    }
}
