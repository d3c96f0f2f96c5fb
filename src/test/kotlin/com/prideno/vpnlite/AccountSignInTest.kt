/*
 * Covers the email sign-in form. A signed-in free account shows its plan, price, status, payment
 * provider, both paid offers and the referral block. Pressing continue with no email sends no
 * account request.
 */
package com.prideno.vpnlite

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountSignInTest : AppTest() {
    @Test
    fun signInShowsTheFreePlan() {
        signIn("anna@mail.example")
        for (text in listOf(
            "Текущий тариф: Free", "Стоимость: 0 ₽", "Статус: FREE", "Платёжный контур: yookassa",
            "Premium Android — 299 ₽ / месяц", "Premium Android + Windows — 399 ₽ / месяц",
            "Реферальная программа", "${backend.url}/r/ELY",
        )) {
            assertTrue(text, shows(text))
        }
    }

    @Test
    fun anEmptyEmailIsNotSent() {
        openAccount()
        // Account requests are counted before the tap, so the later comparison still holds when
        // earlier screens have already called the backend.
        val requests = backend.requests.count { "account" in it }
        tap("Продолжить")
        waitForText("Введите email")
        assertEquals(requests, backend.requests.count { "account" in it })
        assertTrue(shows("Продолжить"))
    }
}
