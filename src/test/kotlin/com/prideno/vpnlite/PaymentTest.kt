/*
 * Covers buying Premium from the account screen. A created payment opens the backend's payment
 * page in a view intent while the account stays free. A refused payment shows the backend's error
 * code. A premium plan set on the backend appears after the activity resumes, replacing the
 * purchase offers.
 */
package com.prideno.vpnlite

import android.content.Intent
import androidx.lifecycle.Lifecycle
import com.prideno.vpnlite.model.PlanType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PaymentTest : AppTest() {
    @Test
    fun buyingPremiumOpensTheConfirmationPageAndTheAccountStaysFree() {
        signIn("dina@mail.example")
        tap("Premium Android — 299")
        var opened: Intent? = null
        waitFor { nextStartedActivity()?.also { opened = it } != null }
        assertEquals(Intent.ACTION_VIEW, opened!!.action)
        assertTrue(opened!!.dataString!!.startsWith("${backend.url}/pay/"))
        assertTrue(shows("Статус: FREE"))
        assertEquals(PlanType.FREE_1, container.accountRepository.getCurrentAccountState().planType)
    }

    @Test
    fun aRefusedPaymentShowsTheBackendsCode() {
        // An email with no domain is refused by the test backend with invalid_email, so the screen
        // shows that code and no page is opened.
        signIn("dina-without-domain")
        tap("Premium Android — 299")
        waitForText("Не удалось создать платёж: invalid_email")
        assertNull(nextStartedActivity())
    }

    @Test
    fun aPremiumAccountAfterTheResumeRefresh() {
        signIn("egor@mail.example")
        backend.makePremium("egor@mail.example", PlanType.PREMIUM_1, "2027-01-31")
        // Stepping down to STARTED and back to RESUMED sends the activity through onResume again,
        // which is when this test expects the account refresh.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Реклама отключена")
        assertTrue(shows("Текущий тариф: Premium Android"))
        assertTrue(shows("Premium Android\nАктивен до: 31.01.2027"))
        assertFalse(shows("Выберите Premium:"))
        assertFalse(shows("— 299 ₽"))
    }
}
