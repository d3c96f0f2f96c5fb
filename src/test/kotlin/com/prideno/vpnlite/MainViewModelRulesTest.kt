/*
 * Tests two rules of MainViewModel. Backend error codes become user messages, and a backend
 * refresh for the same email does not lower a local PREMIUM tier.
 */
package com.prideno.vpnlite

import com.prideno.vpnlite.model.EntitlementTier
import com.prideno.vpnlite.model.PlanType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainViewModelRulesTest : AppTest() {
    @Test
    fun backendErrorsBecomeMessages() {
        val messages = listOf(
            "device_limit_reached", "ACTIVE_SESSION_LIMIT_REACHED", "device_not_registered", "http_502",
        ).map { viewModel.humanBackendError(it).substringBefore("\n") }
        assertEquals(
            listOf(
                "Превышен лимит устройств.",
                "Превышен лимит активных подключений.",
                "Устройство не зарегистрировано для данного аккаунта.",
                "Не удалось подтвердить доступ к VPN.",
            ),
            messages,
        )
    }

    @Test
    fun aRefreshDoesNotTurnPremiumIntoFreeForTheSameEmail() {
        signIn("oleg@mail.example")
        container.entitlementRepository.setTier(EntitlementTier.PREMIUM)
        viewModel.refreshAccountStatusFromBackend()
        // Waits for the telemetry event that records the blocked downgrade. The tier and screen
        // then stay PREMIUM, while the stored plan from the backend stays FREE_1.
        waitFor { backend.telemetryPayloads.any { "PREMIUM_TO_FREE_BLOCKED" in it.toString() } }
        assertEquals(EntitlementTier.PREMIUM, container.entitlementRepository.getCurrentTier())
        assertEquals(PlanType.FREE_1, container.accountRepository.getCurrentAccountState().planType)
        assertTrue(shows("Статус: PREMIUM"))
    }
}
